/*
 * Hosts the signed-in main screen: it swaps the bottom-navigation fragments and wires app-wide
 * start-up work to a backend reached through the shared request queue. onCreate sends users
 * without a Firebase session to the login screen. For signed-in users it shows the home fragment,
 * registers the device token and subscribes to the push topics the server returns, then requests
 * an ad and the avatar. The ad and level checks run in a chain: a not-found ad reply or closing
 * the ad popup triggers the level-up check. The avatar bitmap and the options menu can arrive in
 * either order, so both are kept in fields and whichever comes second applies the icon.
 */
package com.dranovel.myantdiary;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnFragmentInteractionListener so hosted fragments can ask the activity to switch tabs
 * through changeFragment.
 */
public class ActivityMain extends AppCompatActivity implements OnFragmentInteractionListener {

    /**
     * Holds the application context, set in onCreate before the login redirect that reads it; it
     * is null until the first ActivityMain has run onCreate.
     */
    public static Context contextOfApplication;
    private FirebaseAuth mAuth;
    /**
     * The fragment currently in fragment_container; the ad and level popups are built on its
     * context, so it must be assigned before either network reply arrives.
     */
    private Fragment selectedFragment = null;
    private Toolbar toolbar;
    /**
     * Saved in onCreateOptionsMenu and null before that, which is why getThumb checks it before
     * setting the account icon.
     */
    private Menu menu;
    /**
     * Circle-cropped avatar kept so onCreateOptionsMenu can apply it when the image finished
     * loading before the menu existed.
     */
    private Drawable avatar;
    private Dialog accionesDiarias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or the toolbar and navigation
        // lookups return null.
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.str_inicio));
        // The toolbar must be installed as the action bar first; otherwise getSupportActionBar
        // returns null and requireNonNull on the next line throws.
        setSupportActionBar(toolbar);

        // Establecer icono de la topbar
        Objects.requireNonNull(getSupportActionBar()).setIcon(R.mipmap.ic_launcher_round);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        // navListener is a field initializer, so it is already non-null when onCreate runs.
        bottomNav.setOnNavigationItemSelectedListener(navListener);

        // Assigned before the login check because the redirect intent below is built from this
        // static context.
        contextOfApplication = getApplicationContext();

        // Autenticación Firebase
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();

        //Comprobar si el usuario está logeado
        if(user == null) {
            // El usuario no está logeado. Ir a la actividad ActivityLogin
            Intent intent = new Intent(ActivityMain.contextOfApplication, ActivityLogin.class);
            // NEW_TASK with CLEAR_TASK empties the back stack so Back from login cannot return
            // here; the return skips the fragment and all network calls, which need a Firebase
            // uid.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        // Initial fragment; recibirDatos may replace it right after if the launching intent asks
        // for another tab.
        selectedFragment = new FragmentInicio();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,selectedFragment).commit();

        // FIREBASE - Suscribirse a tópicos automáticamente al dispositivo
        SharedPreferences myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // An empty default marks a device that has no stored token yet and must fetch one first.
        String device_token = myPrefs.getString("device_token", "");

        if (device_token != null) {
            if(device_token.equals("")) {
                // Obtener token del dispositivo
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
                    String token = instanceIdResult.getToken();

                    // Rejects a token whose text is literally "null", so that value is never
                    // stored or sent.
                    if(!token.equals("null")) {
                        SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                        // apply updates the in-memory preferences at once, so the read on the next
                        // line already returns the new token even though the disk write is
                        // asynchronous.
                        prefs.edit().putString("device_token", token).apply();
                        String storedToken = prefs.getString("device_token", "");

                        if(storedToken != null && !storedToken.equals("")) {
                            sendRegistrationToServer(storedToken);
                        }
                    }
                });
            } else {
                // A stored token is re-sent on every launch, so the server links it to the uid
                // that is currently signed in.
                sendRegistrationToServer(device_token);
            }
        }

        // Runs after the home fragment commit so a requested tab switch replaces it.
        recibirDatos();

        // Starts the ad and level chain; getAvatar runs on its own and does not wait for it.
        buscarAnuncio();

        getAvatar();
    }

    private void recibirDatos() {
        // The "fragment" extra carries a number as text; parseInt throws NumberFormatException on
        // non-numeric text. For example, "1" leads to changeFragment(1), which selects the
        // my-diaries tab.
        String fragment = getIntent().getStringExtra("fragment");

        if(fragment != null) {
            int fragmentInt = Integer.parseInt(fragment);
            changeFragment(fragmentInt);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Static access to the stored application context; returns null if no ActivityMain has been
     * created in this process.
     */
    public static Context getContextOfApplication(){
        return contextOfApplication;
    }

    /**
     * GETs the user's ad by uid. On success it reads id, imagen and enlace and shows the ad popup,
     * and the level check waits until that popup is closed. On failure, the auth status sends the
     * user to login, the not-found status goes straight to getLastLevel, and any other status
     * shows a toast.
     */
    private void buscarAnuncio() {

        final String url_anuncio = Constants.URL_ANUNCIO + "?firebase_uid=" + mAuth.getUid();

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url_anuncio,
                server_response -> {
                    try {
                        // Any missing key or non-JSON body lands in the catch, so no popup appears
                        // and the level check is not reached on this path.
                        JSONObject jsonObject = new JSONObject(server_response);
                        int id = jsonObject.getInt("id");
                        String imagen = jsonObject.getString("imagen");
                        String enlace = jsonObject.getString("enlace");
                        mostrarAnuncio(imagen, enlace, id);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    NetworkResponse response = error.networkResponse;
                    // A null networkResponse means no HTTP reply came back at all, such as a
                    // timeout or no connection, so no status code is available.
                    if(response != null) {
                        if(response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(this, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO) {
                            // With no ad to show, the level check runs at once instead of waiting
                            // for the ad popup to close.
                            getLastLevel();
                        }else {
                            Toast.makeText(this, "Error" + response.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "Error desconocido", Toast.LENGTH_LONG).show();
                    }
                }) {
            // Only headers are overridden; a GET sends no body, so the JSON content type does not
            // change the request.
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

    /**
     * Fetches the last level recorded for the user and the total points, and computes the current
     * level from the points with Functions.getLevel. A popup appears only when the computed level
     * is higher. For example, lastLevel 3 with points giving level 5 shows "level 5" and lists
     * whatever buscarDesbloqueados(3, 5) returns.
     */
    private void getLastLevel() {

        final String url_buscar_level = Constants.URL_GET_LAST_LEVEL + "?firebase_uid=" + mAuth.getUid();

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url_buscar_level,
                server_response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(server_response);

                        // Obtener el último nivel obtenido
                        int last_level = jsonObject.getInt("lastLevel");

                        // Obtener puntos totales (para calcular el nivel actual)
                        long puntos = jsonObject.getLong("points");
                        int nivel = Functions.getLevel(puntos);

                        // Equal or lower levels show nothing; this method itself sends no update
                        // of lastLevel.
                        if(last_level < nivel) {

                            // Comprobar los desbloqueos entre levels
                            Desbloqueo[] array_desbloqueos = DesbloqueosNivel.buscarDesbloqueados(last_level, nivel);

                            // A detached fragment has no context, and in that case the popup is
                            // skipped silently.
                            if (selectedFragment.getContext() != null) {
                                // Mostrar popup
                                final Dialog dialog = new Dialog(selectedFragment.getContext());
                                dialog.setContentView(R.layout.popup_nuevo_nivel);

                                TextView textView = dialog.findViewById(R.id.tvNivelActual);
                                textView.setText(String.format(getString(R.string.now_you_are_level), nivel));

                                MaterialButton btnGenial = dialog.findViewById(R.id.btnGenial);

                                // Cerrar popup al pulsar "Genial"
                                btnGenial.setOnClickListener(v -> dialog.dismiss());

                                // Matar background del popup
                                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                // Mostrar popup
                                dialog.show();

                                // The unlock rows are added after show(); this works because the
                                // dialog's views already exist from setContentView.
                                LinearLayout nuevos_desbloqueos = dialog.findViewById(R.id.desbloqueos);
                                boolean found = false;

                                // The array may hold null slots, and only non-null entries become
                                // 18sp text rows.
                                for (Desbloqueo d : array_desbloqueos) {

                                    // Si ha encontrado un desbloqueo, añadirlo a la lista
                                    if(d != null) {

                                        TextView desbloqueo = new TextView(this);
                                        desbloqueo.setText(d.toString());
                                        desbloqueo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                        nuevos_desbloqueos.addView(desbloqueo);
                                        found = true;
                                    }
                                }

                                // The unlocks section becomes visible only when at least one row
                                // was added; otherwise it keeps the visibility the layout gives
                                // it.
                                if(found) {
                                    LinearLayout layoutNuevosDesbloqueos = dialog.findViewById(R.id.layout_desbloqueos);
                                    layoutNuevosDesbloqueos.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    NetworkResponse response = error.networkResponse;
                    if(response != null) {
                        if(response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(this, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, "Error" + response.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "Error desconocido", Toast.LENGTH_LONG).show();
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

    /**
     * POSTs the token and uid as form fields. The reply carries the user's notification settings,
     * country and followed diaries and users, which suscribirTopics turns into topic
     * subscriptions. Nothing is sent when there is no signed-in uid.
     */
    private void sendRegistrationToServer(final String device_token) {

        final String firebaseUid = mAuth.getUid();

        if(firebaseUid != null) {
            String url_register_device = Constants.URL_CREATEUPDATE_DEVICETOKEN;
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url_register_device,
                server_response -> {
                    try {
                        // Analizar server_response y obtener las suscripciones a los tópicos
                        JSONObject json = new JSONObject(server_response);
                        // getString returns a nested object's or array's JSON text, so re-parsing
                        // works whether the server sends these fields as nested JSON or as JSON
                        // strings.
                        JSONObject notificationSettings = new JSONObject(json.getString("notification_settings"));
                        JSONArray diaryTopics = new JSONArray(json.getString("diary_topics"));
                        JSONArray userTopics = new JSONArray(json.getString("user_topics"));

                        suscribirTopics(notificationSettings, json.getString("country"), diaryTopics, userTopics);

                        // Comes after suscribirTopics inside the same try, so any parse failure
                        // above also skips the "main" subscription.
                        FirebaseMessaging.getInstance().subscribeToTopic("main");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                Throwable::printStackTrace) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    // The form content type makes Volley send getParams as the request body.
                    headers.put("Content-Type","application/x-www-form-urlencoded");
                    headers.put("X-Requested-With", "XMLHttpRequest");
                    headers.put("Accept", "application/json");
                    return headers;
                }

                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("device_token", device_token);
                    params.put("firebase_uid", firebaseUid);
                    return params;
                }
            };

            MySingleton.getInstance(this).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Subscribes to or leaves the push topics that the notification settings name: the country's
     * offers and news, the followed diaries' new days and the followed users' new diaries.
     */
    static void suscribirTopics(JSONObject ajustes, String country, JSONArray diaryTopics, JSONArray userTopics) throws JSONException {
        // Ofertas (general)
        if(ajustes.getString("offers").equals("1")) {
            // Only the exact text "1" subscribes; any other value, "0" included, takes the
            // unsubscribe branch. A country equal to the text "null" skips both branches. For
            // example, country "es" with offers "1" subscribes to "offers-es".
            if(!country.equals("null")) {
                FirebaseMessaging.getInstance().subscribeToTopic("offers-" + country);
            }
        } else {
            if(!country.equals("null")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("offers-" + country);
            }
        }

        // Nuevos capítulos
        if (ajustes.getString("new_chapter").equals("1")) {
            // Each element must be an object with diary_id; for example, {"diary_id":"7"} gives
            // topic "diary-7". A malformed element throws and aborts every topic after it,
            // including news.
            for (int i = 0; i < diaryTopics.length(); i++) {
                String idDiario = diaryTopics.getJSONObject(i).getString("diary_id");
                FirebaseMessaging.getInstance().subscribeToTopic("diary-" + idDiario);
            }
        } else {
            for (int i = 0; i < diaryTopics.length(); i++) {
                String idDiario = diaryTopics.getJSONObject(i).getString("diary_id");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("diary-" + idDiario);
            }
        }

        // Nuevos diarios
        if(ajustes.getString("new_diary").equals("1")) {
            // Same pattern for followed users: id_seguido "12" gives topic "user-12".
            for (int i = 0; i < userTopics.length(); i++) {
                String idSeguido = userTopics.getJSONObject(i).getString("id_seguido");
                FirebaseMessaging.getInstance().subscribeToTopic("user-" + idSeguido);
            }
        } else {
            for (int i = 0; i < userTopics.length(); i++) {
                String idSeguido = userTopics.getJSONObject(i).getString("id_seguido");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("user-" + idSeguido);
            }
        }

        // Noticias (general)
        if(ajustes.getString("news").equals("1")) {
            // Works the same way as offers, with the "news-" prefix.
            if(!country.equals("null")) {
                FirebaseMessaging.getInstance().subscribeToTopic("news-" + country);
            }
        } else {
            if(!country.equals("null")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("news-" + country);
            }
        }
    }

    /**
     * Shows the ad image with a link button and a close button. Only closing runs getLastLevel, so
     * the level popup comes after the ad. Opening the link leaves the popup open.
     */
    private void mostrarAnuncio(String imagen, String enlace, int anuncio_id) {

        // The popup is built on the current fragment's context and is skipped if that fragment is
        // detached.
        if(selectedFragment.getContext() != null) {

            // Mostrar popup
            final Dialog dialog = new Dialog(selectedFragment.getContext());
            dialog.setContentView(R.layout.popup_anuncio);

            ImageView image = dialog.findViewById(R.id.ivImagen);
            Button btnEnlace = dialog.findViewById(R.id.btnEnlace);

            Button btnCerrar = dialog.findViewById(R.id.btnCerrar);

            // Cerrar dialog al pulsar cerrar
            btnCerrar.setOnClickListener(v -> {
                // Dismissing first keeps the level popup from opening on top of the ad.
                dialog.dismiss();

                getLastLevel();
            });

            // Cargar imagen
            Glide.with(this)
                    .load(imagen)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(image);

            // Llevar a enlace al pulsar
            btnEnlace.setOnClickListener(v -> {
                // Indicar clic a anuncio
                clicAnuncio(anuncio_id);

                Uri uri = Uri.parse(enlace);
                // ACTION_VIEW hands the link to whichever app handles that URI; startActivity
                // throws ActivityNotFoundException if none does.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            });

            // Fondo negro semitransparente del popup
            ColorDrawable backColor = new ColorDrawable(Color.BLACK);
            // Alpha 150 out of 255 gives a black backdrop that is about 59% opaque behind the ad.
            backColor.setAlpha(150);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(backColor);

            // Mostrar popup
            dialog.show();
        }
    }

    /**
     * POSTs the ad id and uid as a JSON body to record a click. A success needs no action; errors
     * send the user to login on the auth status and otherwise show a snackbar on the root view.
     */
    private void clicAnuncio(int anuncio_id) {

        final String url_clic_anuncio = Constants.URL_ANUNCIO_CLIC;

        // Firebase UID
        final String firebaseUid = mAuth.getUid();

        JSONObject postData = new JSONObject();
        try {
            postData.put("anuncio_id", anuncio_id);
            postData.put("firebase_uid", firebaseUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url_clic_anuncio, postData,
                response -> {
                    // Clic registrado
                },
                error -> {
                    NetworkResponse response = error.networkResponse;
                    if(response != null) {
                        if(response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(this, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            // A snackbar is used here, unlike the toasts elsewhere, and it needs a
                            // view with id root in the current layout.
                            Snackbar.make(findViewById(R.id.root), "Error" + response.statusCode, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.root), R.string.unknown_error, Snackbar.LENGTH_LONG).show();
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

        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

    }

    /**
     * GETs the avatar; the raw response body is used directly as the image URL given to getThumb.
     */
    private void getAvatar() {

        final String url_buscar_avatar = Constants.URL_GET_AVATAR + "?firebase_uid=" + mAuth.getUid();

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url_buscar_avatar,
                server_response -> getThumb(server_response),
                error -> {
                    NetworkResponse response = error.networkResponse;
                    if(response != null) {
                        if(response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(this, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, "Error" + response.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "Error desconocido", Toast.LENGTH_LONG).show();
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

    /**
     * Loads the avatar URL as a circle-cropped bitmap into a hand-written Target, because the
     * result goes into a menu icon rather than an ImageView. Caching is off, so each call
     * downloads the image again.
     */
    private void getThumb(String url) {

        Glide.with(this)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .apply(RequestOptions.circleCropTransform())
                .into(new Target<Bitmap>() {
                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {}

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {}

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // El avatar puede llegar antes de que exista el menú: se guarda y onCreateOptionsMenu lo pone
                        avatar = new BitmapDrawable(getResources(), resource);
                        if (menu != null) menu.findItem(R.id.action_cuenta).setIcon(avatar);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {}

                    @Override
                    public void getSize(@NonNull SizeReadyCallback cb) {
                        // SIZE_ORIGINAL in both dimensions makes Glide decode at the source size
                        // without downscaling.
                        cb.onSizeReady(SIZE_ORIGINAL,SIZE_ORIGINAL);
                    }


                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {

                    }

                    @Override
                    public void onDestroy() {

                    }

                    @Override
                    public void setRequest(@Nullable Request request) {

                    }

                    @Nullable
                    @Override
                    public Request getRequest() {
                        return null;
                    }

                    @Override
                    public void removeCallback(@NonNull SizeReadyCallback cb) {

                    }

                });

    }

    /**
     * Applies an avatar that loaded before the menu existed, and saves the menu so a later
     * getThumb can set the icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cuenta, menu);
        if (avatar != null) menu.findItem(R.id.action_cuenta).setIcon(avatar);

        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Obtener el id del item seleccionado
        int id = item.getItemId();

        // Settings returns true at once; logout and profile fall through to the superclass, which
        // returns false for items it does not handle. REORDER_TO_FRONT brings an existing instance
        // of the target activity forward instead of stacking a new one.
        switch (id) {
            case R.id.action_salir:
                logout();
                break;
            case R.id.action_ajustes:
                Intent intent = new Intent(this, ActivityAjustes.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return true;
            case R.id.action_perfil:
                Intent miPerfil = new Intent(this, ActivityMiPerfil.class);
                miPerfil.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(miPerfil);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Signs out of Google first and then of Firebase in the completion callback, so both sessions
     * are gone before the login screen opens with a cleared task and this activity finishes.
     */
    void logout() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
        googleSignInClient.signOut()
                .addOnCompleteListener(this, task -> {
                    FirebaseAuth.getInstance().signOut();

                    Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                });
    }

    /**
     * Each tap builds a new fragment instance and sets the matching toolbar title, then replaces
     * the container contents. Returning true marks the tapped item as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.nav_inicio:
                    toolbar.setTitle(getString(R.string.str_inicio));
                    selectedFragment = new FragmentInicio();
                    break;
                case R.id.nav_crear:
                    toolbar.setTitle(getString(R.string.str_crear_diario));
                    selectedFragment = new FragmentCrearDiario();
                    break;
                case R.id.nav_mis_diarios:
                    toolbar.setTitle(getString(R.string.my_diaries));
                    selectedFragment = new FragmentMisDiarios();
                    break;
                case R.id.nav_diarios:
                    toolbar.setTitle(getString(R.string.str_diarios));
                    selectedFragment = new FragmentDiariosMain();

                    Bundle datos = new Bundle();
                    // The diaries fragment receives tab index 0 in its arguments.
                    datos.putInt("tab", 0);
                    selectedFragment.setArguments(datos);

                    break;
                case R.id.nav_actualizaciones:
                    BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
                    // Opening the updates tab clears that item's badge.
                    bottomNav.removeBadge(item.getItemId());

                    toolbar.setTitle(getString(R.string.str_actualizaciones));
                    selectedFragment = new FragmentActualizaciones();
                    break;
            }

            // An unmatched id leaves selectedFragment as it was, so the current fragment is
            // committed again.
            if (selectedFragment != null) {
                FragmentTransaction fragmentTransition = getSupportFragmentManager().beginTransaction();
                fragmentTransition.replace(R.id.fragment_container, selectedFragment);
                fragmentTransition.commit();
                return true;
            }
            return false;
        }
    };

    /**
     * Only value 1 is handled; setSelectedItemId also fires navListener, so the title and fragment
     * change exactly as if the user had tapped the item. Other values do nothing.
     */
    @Override
    public void changeFragment(int fragmentToOpen) {
        if(fragmentToOpen == 1) {

            // Cambiar selección en navBar
            BottomNavigationView navView = findViewById(R.id.bottom_navigation);
            navView.setSelectedItemId(R.id.nav_mis_diarios);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 keeps a held Back key from opening several dialogs; the key is
        // routed to onBackPressed, which confirms before leaving.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0){
            onBackPressed();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The default finish is replaced, so Back never closes the activity without confirmation.
        popUp();
    }

    /**
     * Asks for confirmation: the positive button finishes the activity, and the negative button
     * only closes the dialog.
     */
    public void popUp() {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme);
        builder.setMessage(R.string.confirm_exit)
                .setPositiveButton(R.string.exit, (dialog, id) -> finish())
                .setNegativeButton(R.string.cancelar, (dialog, id) -> {
                });
        builder.create();
        builder.show();
    }
}
