/*
 * Lists the offers owned by the signed-in account, opens the creation screen, and deletes offers
 * after a confirmation dialog. buscarOfertas is the single loader: it replaces
 * listaContenedor_oferta with the server's list. It runs at start, on pull-to-refresh, on return
 * from ActivityCrearOferta, after a successful delete and after a not-found delete. The inner
 * adapter draws each ContenedorOferta as a card. A card click opens ActivityOferta, and its delete
 * button leads through popUp to eliminarOferta and back to buscarOfertas.
 */
package com.dranovel.myantdiary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseAuth;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ofertas de la cuenta de empresa: listarlas, crear una (ActivityCrearOferta) y eliminarlas.
 */
public class ActivityAnuncio extends AppCompatActivity {

    /**
     * Request code that marks the return from ActivityCrearOferta in onActivityResult.
     */
    private static final int CODE_CREAR_OFERTA = 1;

    private FirebaseAuth mAuth;
    /**
     * Backing list for the adapter; only buscarOfertas changes it, and the adapter reads it by
     * position.
     */
    private final ArrayList<ContenedorOferta> listaContenedor_oferta = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerViewAdapter recyclerViewAdapter;
    private TextView tvVacio;
    /**
     * Deletion progress dialog, created anew by displayLoader for each delete and dismissed in
     * both the success and error callbacks of eliminarOferta.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anuncio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        mAuth = FirebaseAuth.getInstance();
        // Every request sends mAuth.getUid(), which is null without a signed-in user, so the
        // screen hands over to ActivityLogin on a cleared task before any view is wired.
        if (mAuth.getCurrentUser() == null) {
            Intent intent = new Intent(this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        tvVacio = findViewById(R.id.anuncio_vacio);

        MaterialButton btnCrear = findViewById(R.id.anuncio_crear);
        btnCrear.setOnClickListener(v -> {
            Intent intent = new Intent(this, ActivityCrearOferta.class);
            startActivityForResult(intent, CODE_CREAR_OFERTA);
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAdapter = new RecyclerViewAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);

        SwipeRefreshLayout sr = findViewById(R.id.sr);
        // The refresh indicator is hidden at once while buscarOfertas is still waiting; the list
        // updates whenever the reply arrives.
        sr.setOnRefreshListener(() -> {
            buscarOfertas();
            sr.setRefreshing(false);
        });

        buscarOfertas();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ActivityCrearOferta termina sin resultado: recargar siempre al volver
        if (requestCode == CODE_CREAR_OFERTA) {
            buscarOfertas();
        }
    }

    /**
     * Non-cancelable, so the user cannot touch the list while a delete is pending.
     */
    private void displayLoader() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.eliminando_oferta));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void buscarOfertas() {
        // Fetches the account's own offers (mine=1) as one page of at most 1000 items starting at
        // 0; there is no paging beyond that.
        String url = Constants.URL_BUSCAR_OFERTAS + "?mine=1&offset=0&limit=1000&firebase_uid=" + mAuth.getUid();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // The list is cleared only after the reply parses as a JSON array, so a
                        // reply that is not an array leaves the previous offers on screen.
                        listaContenedor_oferta.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String id = jsonObject.getString("id");
                            String title = jsonObject.getString("title");
                            String shop = jsonObject.getString("shop");
                            String logo = jsonObject.getString("logo");
                            String end = jsonObject.getString("end");
                            String role = jsonObject.getString("role");
                            listaContenedor_oferta.add(new ContenedorOferta(id, title, shop, logo, end, role));
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        // The empty-state text shows exactly when the parsed list has no offers.
                        tvVacio.setVisibility(listaContenedor_oferta.isEmpty() ? View.VISIBLE : View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        // An authorization failure sends the user to ActivityLogin on a new,
                        // cleared task. Other statuses show their number, and no response at all
                        // (a timeout or no connection) shows a generic error.
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(this, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void eliminarOferta(String idOferta) {
        // The dialog goes up before the request is queued, so it covers the whole round trip.
        displayLoader();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_ELIMINAR_OFERTA,
                response -> {
                    // Success reloads from the server instead of removing the row locally, so the
                    // list shows the offers the server still has.
                    pDialog.dismiss();
                    Toast.makeText(this, R.string.oferta_eliminada, Toast.LENGTH_SHORT).show();
                    buscarOfertas();
                },
                error -> {
                    pDialog.dismiss();
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(this, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_RECHAZADO) {
                            Toast.makeText(this, R.string.oferta_no_autorizada, Toast.LENGTH_LONG).show();
                        } else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO) {
                            // Not found means the offer is already gone on the server, so the list
                            // is reloaded to drop the stale row.
                            Toast.makeText(this, R.string.oferta_no_encontrada, Toast.LENGTH_LONG).show();
                            buscarOfertas();
                        } else {
                            Toast.makeText(this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The offer id comes from the card, and firebase_uid tells the server which
                // account is asking.
                params.put("offer_id", idOferta);
                params.put("firebase_uid", mAuth.getUid());
                return params;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Only the positive button deletes; cancel closes the dialog without any request.
     */
    private void popUp(String idOferta) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme);
        builder.setMessage(R.string.confirmar_eliminar_oferta)
                .setPositiveButton(R.string.remove, (dialog, id) -> eliminarOferta(idOferta))
                .setNegativeButton(R.string.cancelar, (dialog, id) -> {
                });
        builder.create();
        builder.show();
    }

    // Fecha de fin (UTC, yyyy-MM-dd HH:mm:ss) en la hora local del dispositivo
    private String formatearFin(String fin) {
        // A date that Functions.formatearFecha cannot parse is shown as received rather than
        // hidden. A parsed one uses the device locale's short date and time style.
        Date fecha = Functions.formatearFecha(fin);
        if (fecha == null) {
            return fin;
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(fecha);
    }

    /**
     * Holds the card root so binding can look up its child views.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;

        private RecyclerViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.card_view_oferta, container, false));
            mCardView = itemView.findViewById(R.id.card_oferta);
        }
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ActivityAnuncio.this);
            return new RecyclerViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            // Holders are recycled, so every field, including the role label's visibility, is set
            // again on each bind.
            final ContenedorOferta contenedor = listaContenedor_oferta.get(position);
            CardView cardView = holder.mCardView;

            TextView cardTitulo = cardView.findViewById(R.id.card_oferta_titulo);
            cardTitulo.setText(contenedor.getTitulo());
            TextView cardTienda = cardView.findViewById(R.id.card_oferta_tienda);
            cardTienda.setText(contenedor.getTienda());
            TextView cardFin = cardView.findViewById(R.id.card_oferta_fin);
            cardFin.setText(String.format(getString(R.string.oferta_fin), formatearFin(contenedor.getFecha_fin())));

            TextView cardRole = cardView.findViewById(R.id.card_oferta_role);
            // Roles basic, standard and unlimited all show the store label, and staff shows the
            // staff label. Any other role hides the label.
            switch (contenedor.getRole()) {
                case "basic":
                case "standard":
                case "unlimited":
                    cardRole.setText(R.string.store);
                    cardRole.setVisibility(View.VISIBLE);
                    break;
                case "staff":
                    cardRole.setText(R.string.staff);
                    cardRole.setVisibility(View.VISIBLE);
                    break;
                default:
                    cardRole.setVisibility(View.GONE);
                    break;
            }

            ImageView cardLogo = cardView.findViewById(R.id.card_oferta_logo);
            // Glide shows the placeholder until the logo loads.
            Glide.with(ActivityAnuncio.this).load(contenedor.getLogo())
                    .placeholder(R.drawable.placeholder_image).into(cardLogo);

            cardView.setOnClickListener(view -> {
                Intent intent = new Intent(ActivityAnuncio.this, ActivityOferta.class);
                // ActivityOferta receives the offer id under the extra "ID_oferta".
                intent.putExtra("ID_oferta", contenedor.getId_oferta());
                startActivity(intent);
            });

            MaterialButton btnEliminar = cardView.findViewById(R.id.card_oferta_eliminar);
            // Delete goes through the confirmation dialog first.
            btnEliminar.setOnClickListener(view -> popUp(contenedor.getId_oferta()));
        }

        @Override
        public int getItemCount() {
            // The item count follows the backing list, which buscarOfertas notifies after
            // replacing it.
            return listaContenedor_oferta.size();
        }
    }
}
