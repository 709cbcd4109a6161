/*
 * Shows a paged list of users: either the people the signed-in user follows or that user's
 * followers, depending on the "search" extra. From a row, the user can open a profile popup and
 * follow or unfollow that person. buscarUsuarios fetches one page from the server and appends
 * ContenedorUsuario entries to listaContenedor_usuario, then either builds the adapter or notifies
 * it. The adapter calls buscarUsuarios again when the last row is bound. offset, loading and
 * noresults are the paging state shared by the fetch callback, the adapter and the pull-to-refresh
 * handler. The popup's follow button posts a toggle and writes the result back into the matching
 * list entry.
 */
package com.dranovel.myantdiary;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySeguidoresSeguidos extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView recyclerView;
    /**
     * Created only once the first non-empty page arrives, so it stays null until then.
     */
    RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Reused for every popup, and ShowPopup resets its content view each time.
     */
    Dialog profileDialog;
    private FirebaseAuth mAuth;
    /**
     * Backs the adapter directly: the fetch callback appends to it, refresh clears it, and
     * getItemCount reads its size.
     */
    ArrayList<ContenedorUsuario> listaContenedor_usuario = new ArrayList<>();
    /**
     * Taken from the intent extra and sent unchanged as the search query parameter. "follows"
     * selects the following title, and any other value selects the followers title.
     */
    String search;
    /**
     * Number of users received so far, raised by one per JSON item. If the first page returns 20
     * users, the next request asks for offset=20.
     */
    private int offset = 0;
    /**
     * True while a next-page request started from the adapter is pending. It tells the fetch
     * callback to notify the existing adapter instead of building a new one.
     */
    private boolean loading = false;
    /**
     * Set when a page comes back as "[]", which stops the adapter from requesting further pages
     * until a refresh resets it.
     */
    private boolean noresults = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seguidores_seguidos);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        mAuth = FirebaseAuth.getInstance();

        // A signed-out user is sent to login with the task cleared. The return skips the rest of
        // setup, which needs a current user.
        if (mAuth.getCurrentUser() == null) {
            Intent intent = new Intent(ActivitySeguidoresSeguidos.this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        toolbar.setNavigationOnClickListener(view -> finish());
        profileDialog = new Dialog(this);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.sr);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Refresh does nothing unless search has already been read from the intent.
            if (getFragmentManager() != null) {
                if (search != null) {
                    if (listaContenedor_usuario != null && recyclerViewAdapter != null) {
                        listaContenedor_usuario.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                    }

                    // Paging restarts from zero. Because loading is normally false here, the
                    // callback builds a fresh adapter for the new first page.
                    offset = 0;
                    noresults = false;
                    buscarUsuarios();
                    // The spinner is stopped as soon as the request is queued, not when the
                    // response arrives.
                    swipeRefreshLayout.setRefreshing(false);
                }
            } else {
                Toast.makeText(ActivitySeguidoresSeguidos.this, "Error - GetFragmentManager", Toast.LENGTH_SHORT).show();
            }
        });

        recibirDatos();
    }

    /**
     * Sets the toolbar title from the search extra and starts the first page load. It must run
     * after the dialog and refresh listener are set up, which onCreate ensures.
     */
    private void recibirDatos() {
        search = getIntent().getStringExtra("search");
        if (search.equals("follows")) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(R.string.following);
        } else {
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(R.string.str_followers);
        }

        buscarUsuarios();
    }

    /**
     * Fills the shared profile dialog with one user's data and wires its close, follow and
     * view-profile actions. Counts arrive as strings and must parse as integers, because
     * Integer.parseInt throws otherwise.
     */
    private void ShowPopup(String username, String description, String seguidores, String seguidos, String diarios, ImageView imageView, final String follow, final String id, int level) {
        // Setting the layout again replaces the previous popup's views, so listeners from an
        // earlier user do not carry over.
        profileDialog.setContentView(R.layout.popup_perfil);
        final TextView txtclose;
        final Button btnfollow;
        final TextView txtViewPerfil;
        TextView popupusername;
        TextView popupdescription;
        TextView popupseguidores;
        TextView popupseguidos;
        TextView popupdiarios;
        ImageView popupimage;
        RelativeLayout layoutLevel;
        TextView textLevel;

        txtViewPerfil = profileDialog.findViewById(R.id.popup_ver_perfil);
        popupusername = profileDialog.findViewById(R.id.popup_username);
        popupdescription = profileDialog.findViewById(R.id.popup_description);
        popupseguidores = profileDialog.findViewById(R.id.popup_num_followers);
        popupseguidos = profileDialog.findViewById(R.id.popup_num_following);
        popupdiarios = profileDialog.findViewById(R.id.popup_num_diaries);
        popupimage = profileDialog.findViewById(R.id.popup_image);
        layoutLevel = profileDialog.findViewById(R.id.layout_nivel);
        textLevel = profileDialog.findViewById(R.id.text_nivel);
        txtclose = profileDialog.findViewById(R.id.txtclose);
        btnfollow = profileDialog.findViewById(R.id.btnfollow);

        textLevel.setText(String.valueOf(level));
        layoutLevel.setVisibility(View.VISIBLE);

        popupusername.setText(username);
        // The literal text "null" in the description is shown as an empty field.
        if (description.equals("null")) {
            description = "";
        }
        popupdescription.setText(description);

        popupseguidores.setText(String.valueOf(Functions.format(Integer.parseInt(seguidores))));
        popupseguidos.setText(String.valueOf(Functions.format(Integer.parseInt(seguidos))));
        popupdiarios.setText(String.valueOf(Functions.format(Integer.parseInt(diarios))));
        // Reuses the drawable already loaded into the row's avatar instead of loading the image
        // again.
        popupimage.setImageDrawable(imageView.getDrawable());

        // Set button
        if (follow.equals("1")) {
            btnfollow.setText(R.string.followed);
            btnfollow.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        txtclose.setOnClickListener(v -> profileDialog.dismiss());

        // The toggle result updates both this button and the list entry, so reopening the popup
        // shows the new state.
        btnfollow.setOnClickListener(v -> actionSeguir(btnfollow, id));

        txtViewPerfil.setOnClickListener(v -> {
            profileDialog.dismiss();
            Intent intent = new Intent(ActivitySeguidoresSeguidos.this, ActivityPerfil.class);
            intent.putExtra("user_id", id);
            // Brings an existing profile activity to the front instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        });

        Objects.requireNonNull(profileDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        profileDialog.show();
    }

    /**
     * Requests the next page for the current offset and search. Each user in the JSON array
     * becomes a ContenedorUsuario appended to the list, and points are converted to a level with
     * Functions.getLevel.
     */
    private void buscarUsuarios() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_BUSCAR_FOLLOWS + "?firebase_uid=" + mAuth.getUid() + "&offset=" + offset + "&search=" + search, response -> {
            try {
                // An empty array marks the end of the list. Nothing is added and paging stops
                // through noresults.
                if (!response.equals("[]")) {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // offset is advanced per parsed item before its fields are read, so it
                        // counts every array element reached.
                        offset++;
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String id_usuario = jsonObject.getString("id");
                        String username = jsonObject.getString("name");
                        String seguido = jsonObject.getString("seguido");
                        String seguidores = jsonObject.getString("seguidores");
                        String avatar = jsonObject.getString("avatar");
                        String descripcion = jsonObject.getString("descripcion");
                        String diarios = jsonObject.getString("diarios_creados");
                        String seguidos = jsonObject.getString("seguidos");
                        int nivel = Functions.getLevel(jsonObject.getLong("points"));

                        ContenedorUsuario contenedorUsuario = new ContenedorUsuario(id_usuario, avatar, username, seguido, seguidores, descripcion, diarios, seguidos, nivel);
                        listaContenedor_usuario.add(contenedorUsuario);
                    }

                    // First page: the RecyclerView is configured and a new adapter attached. Later
                    // pages only notify the existing adapter and clear loading.
                    if (!loading) {
                        recyclerView = findViewById(R.id.recycler_view);
                        recyclerView.setLayoutManager(new LinearLayoutManager(this));
                        recyclerView.setVisibility(View.VISIBLE);

                        recyclerViewAdapter = new RecyclerViewAdapter();
                        recyclerView.setAdapter(recyclerViewAdapter);
                        recyclerView.setHasFixedSize(true);
                    } else {
                        recyclerViewAdapter.notifyDataSetChanged();
                        loading = false;
                    }
                } else {
                    noresults = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Clearing loading on a parse failure lets the next bind of the last row try
                // again.
                loading = false;
            }
        }, error -> {
            loading = false;
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                // An authorization failure sends the user to the login screen. Any other status is
                // shown in a toast, and a failure without a response shows the generic error.
                if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                    Intent intent = new Intent(ActivitySeguidoresSeguidos.this, ActivityLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Toast.makeText(ActivitySeguidoresSeguidos.this, "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(ActivitySeguidoresSeguidos.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        MySingleton.getInstance(ActivitySeguidoresSeguidos.this).addToRequestQueue(stringRequest);
    }

    /**
     * Posts a follow toggle for user_id with the stored bearer token. The server reply is "0" for
     * not followed, and anything else is treated as followed.
     */
    private void actionSeguir(final Button button, final String user_id) {
        SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // The token is read each time the method is called.
        final String token = prefs.getString("token", "");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_TOGGLE_USER_FOLLOW, response -> {
            for (ContenedorUsuario usuario : listaContenedor_usuario) {
                // Keeps every list entry with this id in step with the server, so rows and later
                // popups agree with the button.
                if (usuario.getId_usuario().equals(user_id)) usuario.setSeguido(response.equals("0") ? "0" : "1");
            }
            if (response.equals("0")) {
                button.setText(getString(R.string.follow_me));
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_add, 0, 0, 0);
                // Notification topics are named after the user id, so id "42" maps to topic
                // "user-42". The topic is left on unfollow and joined on follow.
                FirebaseMessaging.getInstance().unsubscribeFromTopic("user-" + user_id);
            } else {
                button.setText(getString(R.string.followed));
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, 0, 0);
                FirebaseMessaging.getInstance().subscribeToTopic("user-" + user_id);
            }
        }, error -> {
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                    Intent intent = new Intent(ActivitySeguidoresSeguidos.this, ActivityLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Toast.makeText(ActivitySeguidoresSeguidos.this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(ActivitySeguidoresSeguidos.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", "Bearer " + token);
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // Sent as a form-encoded body, matching the Content-Type header.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", user_id);
                params.put("firebase_uid", mAuth.getUid());
                return params;
            }
        };

        MySingleton.getInstance(ActivitySeguidoresSeguidos.this).addToRequestQueue(stringRequest);
    }

    /**
     * Binds listaContenedor_usuario to cards and triggers the next page load when the last card is
     * bound.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(ActivitySeguidoresSeguidos.this);
            return new RecyclerViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            ContenedorUsuario contenedor_usuario = listaContenedor_usuario.get(position);
            // Reaching the last position starts at most one extra request: loading blocks repeats
            // while it is pending, and noresults blocks requests after the end is reached.
            if (position == getItemCount() - 1) {
                if (!loading && !noresults) {
                    loading = true;
                    buscarUsuarios();
                }
            }

            CardView cardView = holder.mCardView;
            TextView textUsername = cardView.findViewById(R.id.card_user_username);
            TextView textFollowers = cardView.findViewById(R.id.card_user_seguidores);
            TextView textDiaries = cardView.findViewById(R.id.card_user_diarios);
            ImageView logo = cardView.findViewById(R.id.card_user_logo);

            textUsername.setText(contenedor_usuario.getUsername());
            // Follower and diary counts must be integer strings for parseInt.
            textFollowers.setText(String.valueOf(Functions.format(Integer.parseInt(contenedor_usuario.getSeguidores()))));
            textDiaries.setText(String.valueOf(Functions.format(Integer.parseInt(contenedor_usuario.getDiarios()))));

            Glide.with(ActivitySeguidoresSeguidos.this)
                    .load(contenedor_usuario.getLogo())
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.placeholder_image)
                    .into(logo);

            // The click captures this position's entry and avatar view, so the popup shows the row
            // that was tapped.
            cardView.setOnClickListener(v -> ShowPopup(contenedor_usuario.getUsername(), contenedor_usuario.getDescripcion(),
                    contenedor_usuario.getSeguidores(), contenedor_usuario.getSeguidos(), contenedor_usuario.getDiarios(), logo,
                    contenedor_usuario.getSeguido(), contenedor_usuario.getId_usuario(), contenedor_usuario.getNivel()));
        }

        @Override
        public int getItemCount() {
            return listaContenedor_usuario.size();
        }
    }

    /**
     * Holds the card container found in each inflated card_view_usuario layout.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;

        RecyclerViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            // Inflated without attaching, because RecyclerView adds the view to the parent itself.
            super(inflater.inflate(R.layout.card_view_usuario, parent, false));
            mCardView = itemView.findViewById(R.id.card_container);
        }
    }
}
