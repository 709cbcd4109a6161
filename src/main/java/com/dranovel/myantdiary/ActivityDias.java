/*
 * Shows the days of one diary as a paged list and lets the user follow the diary or, as its owner,
 * write a new day. recibirDatos reads the diary id from the intent, hides the header buttons, then
 * calls buscarDiario for the header and recargar for the first page. buscarDias fetches pages of
 * LIMITE days. onBindViewHolder asks for the next page when the last card is bound. The loading
 * and noresults flags stop overlapping or pointless page requests, and generacion together with a
 * captured diary id drops responses that belong to an earlier load or to another diary.
 */
package com.dranovel.myantdiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Los días de un diario (extras "Diario" = id del diario, "Titulo" y "Modo" opcionales).
 * Tocar un día abre ActivityDia en esa página; el botón sigue o deja de seguir el diario,
 * y el dueño del diario puede escribir un día nuevo.
 */
public class ActivityDias extends AppCompatActivity {

    /**
     * Page size sent as "limit". A page with fewer days than this is taken as the last one.
     */
    private static final int LIMITE = 20;

    /**
     * Backs the adapter. buscarDias appends to it and recargar empties it. Card positions are
     * indexes into this list.
     */
    ArrayList<ContenedorDia> listaContenedor_dia = new ArrayList<>();
    RecyclerViewAdapter recyclerViewAdapter;
    RecyclerView recyclerView;
    Toolbar toolbar;
    private FirebaseAuth mAuth;
    private String idDiario;
    /**
     * "0" means the user does not follow the diary; any other value is shown as following. It is
     * set from the header response and from the follow toggle.
     */
    private String seguido = "0";
    /**
     * Number of days received so far, sent as "offset". It grows by one per parsed day, so after
     * pages of 20 and 7 days it is 27.
     */
    private int offset = 0;
    /**
     * Set to true by onBindViewHolder just before it requests the next page, and cleared when that
     * request answers or fails. While it is true, binding the last card again does not start a
     * second request.
     */
    private boolean loading = false;
    /**
     * Becomes true when a page is empty or shorter than LIMITE. Paging then stops until recargar
     * resets it.
     */
    private boolean noresults = false;
    // Cambia en cada recarga: las respuestas de una carga anterior se descartan
    private int generacion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dias);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);

        // Comprobar si el usuario está registrado o no
        mAuth = FirebaseAuth.getInstance();
        // Without a signed-in user the task is cleared and the login screen opens. The return
        // skips the rest of the setup, which needs mAuth.getUid().
        if (mAuth.getCurrentUser() == null) {
            Intent intent = new Intent(this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAdapter = new RecyclerViewAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);

        SwipeRefreshLayout sr = findViewById(R.id.sr);
        // The refresh spinner is turned off at once. The reload goes on in the background and
        // fills the list when its response arrives.
        sr.setOnRefreshListener(() -> {
            recargar();
            sr.setRefreshing(false);
        });

        Button btnSeguir = findViewById(R.id.dias_seguir);
        btnSeguir.setOnClickListener(v -> actionSeguir());

        ExtendedFloatingActionButton fabNuevoDia = findViewById(R.id.dias_nuevo_dia);
        // The button stays hidden until buscarDiario reports that the user owns the diary.
        fabNuevoDia.setOnClickListener(v -> {
            Intent intent = new Intent(ActivityDias.this, ActivityCrearDia.class);
            intent.putExtra("Diario", idDiario);
            startActivity(intent);
        });

        // This call must come last because it uses the adapter, the header views and the buttons
        // set up above.
        recibirDatos();
    }

    // Con FLAG_ACTIVITY_REORDER_TO_FRONT puede llegar otro diario a esta misma instancia
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String nuevo = intent.getStringExtra("Diario");
        // An intent for the diary already shown is ignored. For a different diary, setIntent comes
        // first so that recibirDatos reads the new extras.
        if (nuevo != null && !nuevo.equals(idDiario)) {
            setIntent(intent);
            recibirDatos();
        }
    }

    // Al volver (de leer un día o de escribir uno) se recargan los días y su estado de leído
    @Override
    protected void onRestart() {
        super.onRestart();
        // idDiario is null when recibirDatos finished the activity for lack of a diary id, so
        // nothing is reloaded then.
        if (idDiario != null) {
            recargar();
        }
    }

    /**
     * The title extra is only a placeholder shown until buscarDiario replaces it with the server's
     * title. A missing diary id closes the screen.
     */
    private void recibirDatos() {
        Intent intent = getIntent();
        idDiario = intent.getStringExtra("Diario");
        if (idDiario == null) {
            finish();
            return;
        }
        String titulo = intent.getStringExtra("Titulo");
        setTitle(titulo != null ? decodificar(titulo) : "");

        // Both buttons and the author are cleared so that a diary reached through onNewIntent
        // never shows the previous diary's header while its own header is loading.
        findViewById(R.id.dias_seguir).setVisibility(View.GONE);
        findViewById(R.id.dias_nuevo_dia).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.dias_usuario)).setText("");

        buscarDiario();
        recargar();
    }

    /**
     * Clears the list and bumps generacion before requesting offset 0. For example, if a page
     * requested under generation 3 answers after a refresh has moved to 4, buscarDias drops it, so
     * no days are mixed in from the earlier load.
     */
    private void recargar() {
        listaContenedor_dia.clear();
        recyclerViewAdapter.notifyDataSetChanged();
        generacion++;
        offset = 0;
        noresults = false;
        loading = false;
        findViewById(R.id.tvNoDays).setVisibility(View.GONE);
        buscarDias();
    }

    /**
     * Malformed percent-encoding makes URLDecoder throw, and the raw text is then shown as it is.
     */
    private static String decodificar(String titulo) {
        try {
            return URLDecoder.decode(titulo, "utf-8");
        } catch (Exception e) {
            return titulo;
        }
    }

    // Cabecera: título, autor, si el usuario sigue el diario y si es su dueño
    private void buscarDiario() {
        // The id is captured so that a response arriving after onNewIntent switched to another
        // diary does not overwrite the new header.
        final String diario = idDiario;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                Constants.URL_GET_DIARIO + "?diary_id=" + idDiario + "&firebase_uid=" + mAuth.getUid(),
                response -> {
                    if (!diario.equals(idDiario)) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        setTitle(decodificar(jsonObject.getString("title")));

                        TextView tvUsuario = findViewById(R.id.dias_usuario);
                        tvUsuario.setText(jsonObject.getString("usuario"));

                        Button btnSeguir = findViewById(R.id.dias_seguir);
                        // For the owner the follow button stays hidden and the new-day button is
                        // shown. For anyone else the button text reflects the "seguido" state.
                        if (jsonObject.getString("owner").equals("1")) {
                            btnSeguir.setVisibility(View.GONE);
                            findViewById(R.id.dias_nuevo_dia).setVisibility(View.VISIBLE);
                        } else {
                            seguido = jsonObject.getString("seguido");
                            mostrarSeguido(btnSeguir);
                            btnSeguir.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    // An authorization error sends the user to the login screen. A not-found error
                    // gets its own message here, and buscarDias stays silent about it.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(this, ActivityLogin.class);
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
     * Only "0" shows the follow text. Any other value shows the following text.
     */
    private void mostrarSeguido(Button btnSeguir) {
        if (seguido.equals("0")) {
            btnSeguir.setText(R.string.dias_seguir);
        } else {
            btnSeguir.setText(R.string.dias_siguiendo);
        }
    }

    /**
     * Requests the page that starts at offset. The current generation is captured so that both
     * callbacks can tell whether a recargar has happened since.
     */
    private void buscarDias() {
        final int gen = generacion;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                Constants.URL_BUSCAR_DIAS + "?diary_id=" + idDiario + "&offset=" + offset
                        + "&limit=" + LIMITE + "&firebase_uid=" + mAuth.getUid(),
                response -> {
                    if (gen != generacion) {
                        return;
                    }
                    loading = false;
                    // An exact "[]" body ends paging. The empty-state text appears only if no days
                    // were loaded at all.
                    if (response.equals("[]")) {
                        noresults = true;
                        if (listaContenedor_dia.isEmpty()) {
                            findViewById(R.id.tvNoDays).setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // offset is advanced before each day is parsed. If a day in the middle
                            // has a missing key, the JSONException stops the loop, and the days
                            // added before it stay in the list and in the count.
                            offset++;
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String id = jsonObject.getString("id");
                            String titulo = jsonObject.getString("titulo");
                            String fecha = jsonObject.getString("fecha");
                            String dia = jsonObject.getString("dia");
                            String visitas = jsonObject.getString("visitas");
                            String likes = jsonObject.getString("likes");
                            String comentarios = jsonObject.getString("comments");
                            String dias = jsonObject.getString("dias");
                            int leido = jsonObject.getInt("leido");
                            ContenedorDia contenedor = new ContenedorDia(id, titulo, fecha, dia, visitas,
                                    likes, comentarios, dias, leido);
                            listaContenedor_dia.add(contenedor);
                        }
                        // A short page marks the end, so reaching the last card does not request
                        // an empty page.
                        if (jsonArray.length() < LIMITE) {
                            noresults = true;
                        }
                        // The adapter is refreshed once per page, not once per day.
                        recyclerViewAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    // Stale errors are ignored. loading is left alone here because recargar has
                    // already reset it for the newer load.
                    if (gen != generacion) {
                        return;
                    }
                    loading = false;
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(this, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (networkResponse.statusCode != Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO) {
                            // 404 (no existe el diario) ya lo avisa buscarDiario()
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
     * The server toggles the follow state, and its reply says the new state: "0" means not
     * following. The diary id and uid are captured at tap time.
     */
    private void actionSeguir() {
        final String diario = idDiario;
        final String firebase_uid = mAuth.getUid();
        StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.URL_TOGGLE_DIARIO_FOLLOW,
                response -> {
                    // The push topic "diary-<id>" is updated for the diary that was tapped even if
                    // the screen has since moved to another diary. The button is only redrawn when
                    // that diary is still shown.
                    if (response.equals("0")) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("diary-" + diario);
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic("diary-" + diario);
                    }
                    if (diario.equals(idDiario)) {
                        seguido = response.equals("0") ? "0" : "1";
                        mostrarSeguido(findViewById(R.id.dias_seguir));
                    }
                }, error -> {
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
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("diary_id", diario);
                params.put("firebase_uid", firebase_uid);
                return params;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(postRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key press is routed to onBackPressed. Auto-repeat presses fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // When other activities sit below this one, it just closes. When it is the task root,
        // ActivityMain is opened first, so back does not leave the app.
        if (!isTaskRoot()) {
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            startActivity(intent);
            finish();
        }
    }

    // ****************************************************************************************
    // *************************    ADAPTADOR RECYCLER   ***************************************
    // ****************************************************************************************

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ActivityDias.this);
            return new RecyclerViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            final ContenedorDia contenedor = listaContenedor_dia.get(position);
            // Al llegar al último día se carga la página siguiente
            if (position == getItemCount() - 1 && !loading && !noresults) {
                // loading is set before the request is queued, so a rebind of the last card while
                // this page is in flight does not queue the same offset twice.
                loading = true;
                buscarDias();
            }
            CardView cardView = holder.mCardView;

            TextView tvDia = cardView.findViewById(R.id.card_dia_dia);
            tvDia.setText(getString(R.string.dias_dia_numero, contenedor.getDia()));

            TextView tvTitulo = cardView.findViewById(R.id.card_dia_titulo);
            tvTitulo.setText(contenedor.getTitulo());

            TextView tvFecha = cardView.findViewById(R.id.card_dia_fecha);
            // If Functions.formatearFechaDia throws, the raw date string from the server is shown
            // instead.
            String fecha = contenedor.getFecha_creado();
            try {
                fecha = Functions.formatearFechaDia(fecha);
            } catch (Exception e) {
                e.printStackTrace();
            }
            tvFecha.setText(fecha);

            TextView tvVisitas = cardView.findViewById(R.id.card_dia_visitas);
            tvVisitas.setText(formatear(contenedor.getVisitas()));
            TextView tvLikes = cardView.findViewById(R.id.card_dia_likes);
            tvLikes.setText(formatear(contenedor.getLikes()));
            TextView tvComentarios = cardView.findViewById(R.id.card_dia_comentarios);
            tvComentarios.setText(formatear(contenedor.getComentarios()));

            TextView tvNuevo = cardView.findViewById(R.id.card_dia_nuevo);
            // The "new" badge is hidden only when leido is exactly 1. onRestart reloads the list
            // so this state is refreshed after a day is read.
            tvNuevo.setVisibility(contenedor.getLeido() == 1 ? View.GONE : View.VISIBLE);

            // La posición en la lista es la "posicion" del día (orden por número de día),
            // que con "sum" ActivityDia usa tal cual como página
            cardView.setOnClickListener(v -> {
                // The position is read at click time rather than taken from onBindViewHolder's
                // argument, because that argument can be stale once the list changes. NO_POSITION
                // occurs while the item is being removed or laid out.
                int pagina = holder.getAdapterPosition();
                if (pagina == RecyclerView.NO_POSITION) {
                    return;
                }
                Intent intent = new Intent(ActivityDias.this, ActivityDia.class);
                intent.putExtra("idDiario", idDiario);
                intent.putExtra("position", String.valueOf(pagina));
                intent.putExtra("sum", "1");
                startActivity(intent);
            });
        }

        /**
         * Counts that do not parse as a long, such as an empty string, are shown as "0".
         */
        private String formatear(String valor) {
            try {
                return Functions.format(Long.parseLong(valor));
            } catch (NumberFormatException e) {
                return "0";
            }
        }

        @Override
        public int getItemCount() {
            return listaContenedor_dia.size();
        }
    }

    /**
     * Looks up the card container once when the holder is created, and onBindViewHolder reuses it
     * for every day.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;

        private RecyclerViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.card_view_dia, parent, false));
            mCardView = itemView.findViewById(R.id.card_container_dia);
        }
    }
}
