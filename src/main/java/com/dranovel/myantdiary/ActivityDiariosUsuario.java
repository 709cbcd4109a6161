/*
 * Shows the diaries of the user named by the "user_id" extra as an endlessly scrolling list of
 * cards. buscarDiarios fetches pages of LIMITE items starting at offset. The adapter asks for the
 * next page when the last card is bound, and the loading, noresults and offset fields coordinate
 * this so paging stops at the end. recargar starts over and bumps generacion so replies from the
 * previous load are ignored. Back navigation opens ActivityMain when this screen is the task root.
 */
package com.dranovel.myantdiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Los diarios de un usuario (extra "user_id"). Cada diario abre ActivityDias.
 */
public class ActivityDiariosUsuario extends AppCompatActivity {

    /**
     * Page size; a reply shorter than this marks the end of the list.
     */
    private static final int LIMITE = 10;

    /**
     * Backing list for the adapter; pages append to it and recargar clears it.
     */
    ArrayList<ContenedorDiario> listaContenedor_diario = new ArrayList<>();
    RecyclerViewAdapter recyclerViewAdapter;
    RecyclerView recyclerView;
    private FirebaseAuth mAuth;
    private String user_id;
    /**
     * Number of array elements received in the current load, sent as the next page's offset. For
     * example, after two full pages it is 20.
     */
    private int offset = 0;
    /**
     * Set by the adapter before it requests a page and cleared when a reply of the current
     * generation arrives. This keeps repeated binds of the last card from sending duplicate
     * requests.
     */
    private boolean loading = false;
    /**
     * Once true, reaching the last card requests nothing more until recargar resets it.
     */
    private boolean noresults = false;
    // Cambia en cada recarga: las respuestas de una carga anterior se descartan
    private int generacion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diarios_usuario);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        setTitle(R.string.diarios_usuario_titulo);

        // Comprobar si el usuario está registrado o no
        mAuth = FirebaseAuth.getInstance();
        // Requests need the Firebase uid, so without a signed-in user the screen goes to
        // ActivityLogin on a cleared task and stops here.
        if (mAuth.getCurrentUser() == null) {
            Intent intent = new Intent(this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // The toolbar arrow takes the same path as the back key, including the return to
        // ActivityMain.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        user_id = getIntent().getStringExtra("user_id");

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAdapter = new RecyclerViewAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);

        SwipeRefreshLayout sr = findViewById(R.id.sr);
        sr.setOnRefreshListener(() -> {
            recargar();
            sr.setRefreshing(false);
        });

        recargar();
    }

    private void recargar() {
        // Order matters. The generation is bumped first so any reply still in flight from the old
        // load is dropped. Then the paging state resets, and the first page is requested at offset
        // 0.
        generacion++;
        listaContenedor_diario.clear();
        recyclerViewAdapter.notifyDataSetChanged();
        offset = 0;
        noresults = false;
        loading = false;
        findViewById(R.id.tvNoDiaries).setVisibility(View.GONE);
        buscarDiarios();
    }

    private void buscarDiarios() {
        // The captured gen ties each reply to the load that asked for it.
        final int gen = generacion;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                Constants.URL_BUSCAR_DIARIOS_USER + "?user_id=" + user_id + "&firebase_uid=" + mAuth.getUid()
                        + "&offset=" + offset + "&limit=" + LIMITE,
                response -> {
                    if (gen != generacion) {
                        return;
                    }
                    loading = false;
                    // An empty array means no more pages. The empty-state text appears only if
                    // nothing was loaded in this generation.
                    if (response.equals("[]")) {
                        noresults = true;
                        if (listaContenedor_diario.isEmpty()) {
                            findViewById(R.id.tvNoDiaries).setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // offset advances by one per array element, so a full page of 10 moves
                            // the next request from offset 0 to offset 10.
                            offset++;
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String id = jsonObject.getString("id");
                            String usuario = jsonObject.getString("usuario");
                            String title = jsonObject.getString("title");
                            String specie = jsonObject.getString("specie");
                            String created_at = jsonObject.getString("created_at");
                            String updated_at = jsonObject.getString("updated_at");
                            String thumbnail = jsonObject.getString("thumbnail");
                            String likes = jsonObject.getString("likes");
                            String visitas = jsonObject.getString("visitas");
                            String seguidores = jsonObject.getString("seguidores");
                            String dias = jsonObject.getString("dias");
                            ContenedorDiario contenedor = new ContenedorDiario(id, title, usuario, specie,
                                    created_at, updated_at, thumbnail, likes, visitas, seguidores, dias);
                            listaContenedor_diario.add(contenedor);
                        }
                        // A short page, for example 4 of 10, ends paging without another request.
                        // A full last page ends on the following reply, which is "[]".
                        if (jsonArray.length() < LIMITE) {
                            noresults = true;
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    if (gen != generacion) {
                        return;
                    }
                    // Clearing loading lets a later bind of the last card retry the same offset,
                    // since offset did not move.
                    loading = false;
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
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
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key is handled here; auto-repeat events go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // When this screen is the root of its task, finishing alone would leave the app, so
        // ActivityMain is opened first.
        if (!isTaskRoot()) {
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Counters that are not integers, including null, are drawn as 0. For example, "12" gives 12
     * and "n/a" gives 0.
     */
    private static int numero(String valor) {
        try {
            return Integer.parseInt(valor);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ****************************************************************************************
    // *************************    ADAPTADOR RECYCLER   ***************************************
    // ****************************************************************************************

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ActivityDiariosUsuario.this);
            return new RecyclerViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            final ContenedorDiario contenedor = listaContenedor_diario.get(position);
            // Al llegar al último diario se carga la página siguiente
            if (position == getItemCount() - 1 && !loading && !noresults) {
                loading = true;
                buscarDiarios();
            }
            CardView cardView = holder.mCardView;

            String titulo;
            try {
                // Titles may arrive URL-encoded: decoding turns "Mi+diario" into "Mi diario", and
                // a malformed sequence falls back to the raw text.
                titulo = URLDecoder.decode(contenedor.getTitulo(), "utf-8");
            } catch (Exception e) {
                titulo = contenedor.getTitulo();
            }
            TextView cardTitulo = cardView.findViewById(R.id.card_titulo);
            cardTitulo.setText(titulo);
            TextView cardUser = cardView.findViewById(R.id.card_user);
            cardUser.setText(contenedor.getUsuario());
            TextView cardEspecie = cardView.findViewById(R.id.card_especie);
            cardEspecie.setText(contenedor.getEspecie());

            TextView cardActualizado = cardView.findViewById(R.id.card_actualizado);
            // Shows how long ago the diary was updated, or nothing when the date cannot be parsed.
            Date date = Functions.formatearFecha(contenedor.getFecha_actualizado());
            cardActualizado.setText(date != null ? Functions.getRelativeTime(date, ActivityDiariosUsuario.this) : "");

            TextView cardLikes = cardView.findViewById(R.id.card_likes);
            // Each count goes through numero first, so a bad value reaches Functions.format as 0.
            cardLikes.setText(Functions.format(numero(contenedor.getLikes())));
            TextView cardVisitas = cardView.findViewById(R.id.card_visitas);
            cardVisitas.setText(Functions.format(numero(contenedor.getVisitas())));
            TextView cardSeguidores = cardView.findViewById(R.id.card_seguidores);
            cardSeguidores.setText(Functions.format(numero(contenedor.getSeguidores())));
            TextView cardDias = cardView.findViewById(R.id.card_dias);
            cardDias.setText(Functions.format(numero(contenedor.getDias())));

            ImageView cardImagen = cardView.findViewById(R.id.card_imagen);
            Glide.with(ActivityDiariosUsuario.this)
                    .load(contenedor.getImagen())
                    .placeholder(R.drawable.placeholder_image)
                    .into(cardImagen);

            cardView.setOnClickListener(v -> {
                Intent intent = new Intent(ActivityDiariosUsuario.this, ActivityDias.class);
                intent.putExtra("Diario", contenedor.getId_diario());
                // The title passed on is the raw, undecoded one from the server.
                intent.putExtra("Titulo", contenedor.getTitulo());
                intent.putExtra("Modo", "0");
                // REORDER_TO_FRONT brings an existing ActivityDias instance forward instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                Animatoo.animateZoom(ActivityDiariosUsuario.this);
            });
        }

        @Override
        public int getItemCount() {
            return listaContenedor_diario.size();
        }
    }

    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;

        /**
         * Inflates the shared card layout and keeps its root for binding.
         */
        private RecyclerViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.card_view, parent, false));
            mCardView = itemView.findViewById(R.id.card_container);
        }
    }
}
