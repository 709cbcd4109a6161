/*
 * Lists the days of one diary for the signed-in user and lets them add, edit or delete a day.
 * buscarDias fetches every day in one request into listaContenedor_dia, which the inner adapter
 * reads by position; it runs at creation, on pull-to-refresh, whenever a started activity returns,
 * and after a deletion. Tapping a card opens a menu: edit starts ActivityEditarDia, and delete
 * goes through popUp to eliminarDia, which posts the deletion, removes the storage files the
 * server lists, and reloads. pDialog is used only while deleting.
 */
package com.dranovel.myantdiary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Los dias de uno de mis diarios: escribir uno nuevo, editar uno o eliminarlo.
 * Extras: "Diario" (id del diario) y "Titulo" (titulo del diario).
 */
public class ActivityMisDias extends AppCompatActivity {

    /**
     * List shared between buscarDias, which clears and refills it, and the adapter, which reads it
     * by position. notifyDataSetChanged after each refill keeps the two in step.
     */
    private ArrayList<ContenedorDia> listaContenedor_dia = new ArrayList<>();
    RecyclerViewAdapter recyclerViewAdapter;
    RecyclerView recyclerView;
    private String idDiario;
    private FirebaseAuth mAuth;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_dias);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Sets idDiario and, when the "Titulo" extra is present, the toolbar title; without it the
        // default title stays.
        recibirDatos();

        mAuth = FirebaseAuth.getInstance();
        if (mAuth.getCurrentUser() == null) {
            Intent intent = new Intent(this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAdapter = new RecyclerViewAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);

        SwipeRefreshLayout sr = findViewById(R.id.sr);
        // The refresh spinner is turned off right after the request is queued, not when the
        // response arrives, because buscarDias returns before the request completes.
        sr.setOnRefreshListener(() -> {
            buscarDias();
            sr.setRefreshing(false);
        });

        //Escribir un dia nuevo
        FloatingActionButton nuevoDia = findViewById(R.id.misdias_nuevo_dia);
        // Uses request code 0. onActivityResult reloads for any code, so coming back from writing
        // a day refreshes the list.
        nuevoDia.setOnClickListener(v -> {
            Intent intent = new Intent(this, ActivityCrearDia.class);
            intent.putExtra("Diario", idDiario);
            startActivityForResult(intent, 0);
            Animatoo.animateSlideLeft(this);
        });

        buscarDias();
    }

    private void recibirDatos() {
        Intent intent = getIntent();
        idDiario = intent.getStringExtra("Diario");
        String titulo = intent.getStringExtra("Titulo");
        if (titulo != null) {
            setTitle(titulo);
        }
    }

    /**
     * Reloads after every return, whether the child activity saved or was cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Volver de escribir o editar un dia: recargar la lista
        buscarDias();
    }

    private void displayLoader(@NonNull String message) {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(message);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void buscarDias() {
        // Always asks for offset 0 with a limit of 1000, so at most 1000 days are loaded, in one
        // page.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                Constants.URL_BUSCAR_DIAS + "?diary_id=" + idDiario + "&offset=0&limit=1000&firebase_uid=" + mAuth.getUid(),
                response -> {
                    // The list is cleared before parsing, so a parse failure keeps the entries
                    // read so far: if the third object lacks "likes", only the first two appear.
                    listaContenedor_dia.clear();
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Every field is read as a string except "leido", which uses getInt,
                            // so a non-numeric value there throws and stops the loop.
                            ContenedorDia contenedor = new ContenedorDia(
                                    jsonObject.getString("id"),
                                    jsonObject.getString("titulo"),
                                    jsonObject.getString("fecha"),
                                    jsonObject.getString("dia"),
                                    jsonObject.getString("visitas"),
                                    jsonObject.getString("likes"),
                                    jsonObject.getString("comments"),
                                    jsonObject.getString("dias"),
                                    jsonObject.getInt("leido"));
                            listaContenedor_dia.add(contenedor);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recyclerViewAdapter.notifyDataSetChanged();
                    // The empty-state view appears whenever the list ends up empty, including when
                    // the very first element fails to parse.
                    findViewById(R.id.misdias_sin_dias).setVisibility(listaContenedor_dia.isEmpty() ? View.VISIBLE : View.GONE);
                }, error -> {
                    // Same mapping as the deletion errors, but without the rejected-status case.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO) {
                            Toast.makeText(this, R.string.diary_not_found, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Asks for confirmation. Only the positive button deletes; the negative one just closes the
     * dialog.
     */
    private void popUp(String dia) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme);
        builder.setMessage(R.string.misdias_confirmar_eliminar)
                .setPositiveButton(R.string.remove, (dialog, id) -> eliminarDia(dia))
                .setNegativeButton(R.string.cancelar, (dialog, id) -> {
                });
        builder.create();
        builder.show();
    }

    private void eliminarDia(String dia) {
        // The loader blocks the screen until one of the two callbacks dismisses it.
        displayLoader(getString(R.string.misdias_eliminando));

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_ELIMINAR_DIA,
                response -> {
                    pDialog.dismiss();
                    try {
                        //Eliminar de Firebase los videos del dia
                        JSONObject jsonObject = new JSONObject(response);
                        // "contenido" holds a JSON array as a string, so it is parsed a second
                        // time. Each element's "valor" is used as a path under the storage root,
                        // and the deletions are started without waiting for or checking their
                        // results.
                        JSONArray contenido = new JSONArray(jsonObject.getString("contenido"));
                        for (int i = 0; i < contenido.length(); i++) {
                            String filename = contenido.getJSONObject(i).getString("valor");
                            FirebaseStorage.getInstance().getReference().child(filename).delete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The snackbar and the reload run even when the parsing above failed, because
                    // they come after the catch.
                    Snackbar.make(findViewById(R.id.root), R.string.misdias_eliminado, Snackbar.LENGTH_LONG).show();
                    buscarDias();
                }, error -> {
                    pDialog.dismiss();
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_RECHAZADO) {
                            Toast.makeText(this, R.string.auth_diary_failed, Toast.LENGTH_LONG).show();
                        } else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO) {
                            Toast.makeText(this, R.string.dia_no_encontrado, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("day_id", dia);
                params.put("firebase_uid", mAuth.getUid());
                return params;
            }
        };
        //Sin reintentos, para que el dia no se elimine dos veces
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * The holder keeps only the card; the text views inside it are looked up again on every bind.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;

        private RecyclerViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.card_view_misdias, container, false));
            mCardView = itemView.findViewById(R.id.card_container);
        }
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ActivityMisDias.this);
            return new RecyclerViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            // Reads the entry at the same position the adapter count was taken from, so the list
            // must not change without a notify.
            final ContenedorDia contenedor = listaContenedor_dia.get(position);
            CardView cardView = holder.mCardView;

            TextView cardTitulo = cardView.findViewById(R.id.card_titulo);
            cardTitulo.setText(contenedor.getTitulo());
            TextView cardDia = cardView.findViewById(R.id.card_dia);
            cardDia.setText(String.format(getString(R.string.misdias_dia), contenedor.getDia()));
            TextView cardFecha = cardView.findViewById(R.id.card_fecha);
            // JSONObject.getString turns a JSON null into the text "null", so that string means
            // there is no creation date and the field is left blank.
            if (contenedor.getFecha_creado().equals("null")) {
                cardFecha.setText("");
            } else {
                cardFecha.setText(Functions.formatearFechaDia(contenedor.getFecha_creado()));
            }
            TextView cardVisitas = cardView.findViewById(R.id.card_visitas);
            // The counters arrive as strings and are parsed here; a non-numeric value throws
            // NumberFormatException while binding.
            cardVisitas.setText(Functions.format(Integer.parseInt(contenedor.getVisitas())));
            TextView cardLikes = cardView.findViewById(R.id.card_likes);
            cardLikes.setText(Functions.format(Integer.parseInt(contenedor.getLikes())));
            TextView cardComentarios = cardView.findViewById(R.id.card_comentarios);
            cardComentarios.setText(Functions.format(Integer.parseInt(contenedor.getComentarios())));

            // The click handler captures the contenedor from this bind, so the menu always acts on
            // the day this card was showing when it was bound.
            cardView.setOnClickListener(view -> {
                //Menu editar/eliminar
                PopupMenu popup = new PopupMenu(ActivityMisDias.this, view);
                popup.getMenuInflater().inflate(R.menu.menu_misdias, popup.getMenu());
                popup.setOnMenuItemClickListener(item -> {
                    int id = item.getItemId();
                    // Passes both the day id and the diary id, and uses request code 0, so
                    // returning from the edit reloads the list.
                    if (id == R.id.item_misdias_editardia) {
                        Intent intent = new Intent(ActivityMisDias.this, ActivityEditarDia.class);
                        intent.putExtra("Dia", contenedor.getId_dia());
                        intent.putExtra("Diario", idDiario);
                        startActivityForResult(intent, 0);
                        Animatoo.animateSlideLeft(ActivityMisDias.this);
                    } else if (id == R.id.item_misdias_eliminardia) {
                        popUp(contenedor.getId_dia());
                    }
                    // Returns true for every item, so the menu click counts as handled even when
                    // it matches neither id.
                    return true;
                });
                popup.show();
            });
        }

        @Override
        public int getItemCount() {
            return listaContenedor_dia.size();
        }
    }
}
