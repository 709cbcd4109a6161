/*
 * Shows and edits the signed-in user's notification settings through four switches, each tied to
 * one server key, and a country spinner. On start it resolves the device token, either from the
 * "myPrefs" preferences or from Firebase, and posts it. The reply fills the shared fields ajustes,
 * country, diaryTopics and userTopics, which the display and topic steps read. A switch change
 * posts one key, and the server's reply replaces ajustes. A country change posts the code and
 * leaves the old country's topics. After either save, Firebase topic subscriptions are recomputed
 * from the shared state through ActivityMain.suscribirTopics.
 */
package com.dranovel.myantdiary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ajustes de notificaciones: los mismos que ActivityMain recibe del endpoint device (offers,
 * new_chapter, new_diary, news y el país de las ofertas/noticias). Se guardan en
 * account/notifications y account/country, y las suscripciones a tópicos se ajustan igual que en
 * ActivityMain.
 */
public class ActivityAjustesNotificaciones extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private SwitchCompat swOfertas, swCapitulos, swDiarios, swNoticias;
    private Spinner spinnerPais;
    /**
     * Country codes in spinner order. Spinner position p shows codigosPais[p - 1], because
     * position 0 is the extra "none" entry.
     */
    private String[] codigosPais;

    // Estado leído del servidor
    private JSONObject ajustes;
    /**
     * The text "null" is the sentinel for no country, so every check uses equals("null") rather
     * than comparing with a null reference.
     */
    private String country = "null";
    /**
     * Topic lists from the device reply, kept only to pass to ActivityMain.suscribirTopics; they
     * stay empty until enviarDevice succeeds.
     */
    private JSONArray diaryTopics = new JSONArray();
    private JSONArray userTopics = new JSONArray();

    // true mientras se cambian los switches desde el código (no guardar)
    private boolean actualizando = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes_notificaciones);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        mAuth = FirebaseAuth.getInstance();
        // Every request sends mAuth.getUid(), which is null without a signed-in user, so the
        // screen hands over to ActivityLogin on a cleared task and returns before wiring any view.
        if (mAuth.getCurrentUser() == null) {
            Intent intent = new Intent(this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        swOfertas = findViewById(R.id.switch_ofertas);
        swCapitulos = findViewById(R.id.switch_nuevos_capitulos);
        swDiarios = findViewById(R.id.switch_nuevos_diarios);
        swNoticias = findViewById(R.id.switch_noticias);
        spinnerPais = findViewById(R.id.spinner_pais);

        // Each switch sends its own server key, and the lambda passes the button so a failed save
        // can flip that exact switch back.
        swOfertas.setOnCheckedChangeListener((b, checked) -> guardarAjuste("offers", checked, b));
        swCapitulos.setOnCheckedChangeListener((b, checked) -> guardarAjuste("new_chapter", checked, b));
        swDiarios.setOnCheckedChangeListener((b, checked) -> guardarAjuste("new_diary", checked, b));
        swNoticias.setOnCheckedChangeListener((b, checked) -> guardarAjuste("news", checked, b));

        // Países: la primera entrada es "ninguno"
        codigosPais = Locale.getISOCountries();
        // Labels read "CODE - country name" in the device language and follow codigosPais after
        // the leading "none" label, so a list index and its code index differ by exactly one.
        ArrayList<String> nombres = new ArrayList<>();
        nombres.add(getString(R.string.notif_pais_ninguno));
        for (String codigo : codigosPais) {
            nombres.add(codigo + " - " + new Locale("", codigo).getDisplayCountry());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nombres);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPais.setAdapter(adapter);
        // This listener also fires when mostrarPais calls setSelection. In that case the selected
        // code already equals country, so nothing is saved and no loop forms.
        spinnerPais.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 cannot clear a saved country. With a country set, the spinner snaps
                // back to it; with none ("null"), the selection simply stays on "none".
                if (position == 0) {
                    // No se puede quitar el país: volver al guardado
                    if (!country.equals("null")) {
                        mostrarPais();
                    }
                    return;
                }
                String codigo = codigosPais[position - 1];
                if (!codigo.equals(country)) {
                    guardarPais(codigo);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Settings and country appear only once the token lookup and the device POST have both
        // answered.
        obtenerAjustes();
    }

    /**
     * Uses the cached token when present; otherwise it asks Firebase for one, caches it and then
     * posts it. A token equal to the text "null" is neither cached nor sent, so the screen then
     * stays without loaded settings.
     */
    private void obtenerAjustes() {
        SharedPreferences myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        String device_token = myPrefs.getString("device_token", "");

        if (device_token == null || device_token.equals("")) {
            // Obtener token del dispositivo, como en ActivityMain
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
                String token = instanceIdResult.getToken();
                if (!token.equals("null")) {
                    myPrefs.edit().putString("device_token", token).apply();
                    enviarDevice(token);
                }
            });
        } else {
            enviarDevice(device_token);
        }
    }

    // POST device: devuelve notification_settings, diary_topics, user_topics y country
    private void enviarDevice(final String device_token) {
        // The reply nests JSON as strings: notification_settings, diary_topics and user_topics are
        // each read with getString and parsed again. All four fields are assigned before
        // mostrarAjustes and mostrarPais run, so both show the same reply. A JSONException partway
        // leaves the earlier fields updated and the display untouched.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_CREATEUPDATE_DEVICETOKEN,
                server_response -> {
                    try {
                        JSONObject json = new JSONObject(server_response);
                        ajustes = new JSONObject(json.getString("notification_settings"));
                        diaryTopics = new JSONArray(json.getString("diary_topics"));
                        userTopics = new JSONArray(json.getString("user_topics"));
                        country = json.getString("country");

                        mostrarAjustes();
                        mostrarPais();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                this::tratarError) {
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
                params.put("device_token", device_token);
                // firebase_uid identifies the account on the server; Volley reads it when it
                // builds the request body.
                params.put("firebase_uid", mAuth.getUid());
                return params;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void guardarAjuste(final String clave, final boolean valor, final CompoundButton boton) {
        // Programmatic setChecked calls in mostrarAjustes and in the error handler raise
        // actualizando first, so this guard keeps them from posting the value back to the server.
        if (actualizando) {
            return;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_NOTIFICACIONES,
                server_response -> {
                    try {
                        // The reply is the full, updated settings object. Redrawing from it keeps
                        // every switch matching what the server stored, not just the one that
                        // changed, and the topics follow the new values.
                        ajustes = new JSONObject(server_response);
                        mostrarAjustes();
                        suscribirTopics();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // No se guardó: dejar el switch como estaba
                    actualizando = true;
                    boton.setChecked(!valor);
                    actualizando = false;
                    tratarError(error);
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
                // Booleans travel as "1" or "0", the same encoding mostrarAjustes reads back.
                params.put(clave, valor ? "1" : "0");
                params.put("firebase_uid", mAuth.getUid());
                return params;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void guardarPais(final String codigo) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_SET_COUNTRY,
                server_response -> {
                    // Dejar los tópicos del país anterior
                    if (!country.equals("null")) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("offers-" + country);
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-" + country);
                    }
                    try {
                        // Prefers the code the server reports. If the reply has no readable
                        // country, the requested code is taken as saved.
                        country = new JSONObject(server_response).getString("country");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        country = codigo;
                    }
                    suscribirTopics();
                },
                error -> {
                    // No se guardó: volver al país anterior
                    mostrarPais();
                    tratarError(error);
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
                params.put("country", codigo);
                params.put("firebase_uid", mAuth.getUid());
                return params;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void mostrarAjustes() {
        // Nothing has loaded yet, so the switches keep their layout state.
        if (ajustes == null) {
            return;
        }
        actualizando = true;
        // Only the exact text "1" turns a switch on. "0", any other value or a missing key
        // (optString gives "") leaves it off.
        swOfertas.setChecked(ajustes.optString("offers").equals("1"));
        swCapitulos.setChecked(ajustes.optString("new_chapter").equals("1"));
        swDiarios.setChecked(ajustes.optString("new_diary").equals("1"));
        swNoticias.setChecked(ajustes.optString("news").equals("1"));
        actualizando = false;

        // The switches are enabled only after server values are in place.
        swOfertas.setEnabled(true);
        swCapitulos.setEnabled(true);
        swDiarios.setEnabled(true);
        swNoticias.setEnabled(true);
    }

    private void mostrarPais() {
        // Linear search for country, where index i maps to spinner position i + 1. A country not
        // in the list, including "null", falls through to position 0.
        int posicion = 0;
        for (int i = 0; i < codigosPais.length; i++) {
            if (codigosPais[i].equals(country)) {
                posicion = i + 1;
                break;
            }
        }
        spinnerPais.setSelection(posicion);
        spinnerPais.setEnabled(true);
    }

    // Suscripciones a tópicos según los ajustes, igual que ActivityMain
    private void suscribirTopics() {
        // Without loaded settings there is nothing to compute subscriptions from.
        if (ajustes == null) {
            return;
        }
        try {
            ActivityMain.suscribirTopics(ajustes, country, diaryTopics, userTopics);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared error path for the device, settings and country requests. The authorization status
     * sends the user to ActivityLogin on a new, cleared task, and other HTTP statuses show their
     * code. Failures with no response at all, such as a timeout or no connection, show a generic
     * message.
     */
    private void tratarError(VolleyError error) {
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
    }
}
