/*
 * Entry screen that chooses which activity to open next and moves on only after the server reports
 * a healthy state. onCreate marks a signed-in user for auto-login, and recibirDatos picks the
 * target from notification extras or a deep-link URL. obtenerEstadoDelServidor then checks the
 * server. On success, enviarUID first posts a signed-in user's UID and email, then cargarPantalla
 * starts the target with a shared-logo transition and closes the splash. nextActivity and
 * autoLogin are the state carried between these steps.
 */
package com.dranovel.myantdiary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplashScreen extends AppCompatActivity {
    ProgressBar progressBar;
    TextView textoProgreso;

    private FirebaseAuth mAuth;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Must be set before recibirDatos runs, because every routing branch chooses between the real
     * target and login based on it.
     */
    private boolean autoLogin = false;
    /**
     * Defaults to login. It becomes ActivityMain for signed-in users and may then be replaced by
     * recibirDatos.
     */
    private Intent nextActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this precedes
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        getWindow().setSharedElementsUseOverlay(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        nextActivity = new Intent(ActivitySplashScreen.this, ActivityLogin.class);

        progressBar = findViewById(R.id.progressBar);
        textoProgreso = findViewById(R.id.textoProgreso);
        textoProgreso.setText(R.string.looking_for_pheromones);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mAuth = FirebaseAuth.getInstance();
        // Only signed-in users get crash reporting tagged with their UID and the main screen as
        // the default target.
        if (mAuth.getCurrentUser() != null) {
            Fabric.with(this, new Crashlytics());
            Crashlytics.setUserName(mAuth.getUid());

            nextActivity = new Intent(ActivitySplashScreen.this, ActivityMain.class);
            autoLogin = true;
            recibirDatos();
        } else {
            recibirDatos();
        }

        // Navigation waits for this server check, whatever route was chosen above.
        obtenerEstadoDelServidor();
    }

    /**
     * Logs a login event for a signed-in user, starts nextActivity with the logo as a shared
     * element, and finishes so back does not return to the splash.
     */
    private void cargarPantalla() {
        if (mAuth.getCurrentUser() != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.METHOD, "GOOGLE");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
        }
        ActivityOptionsCompat options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(this, findViewById(R.id.logo), "shared_logo");

        startActivity(nextActivity, options.toBundle());
        Animatoo.animateFade(this);
        finish();
    }

    /**
     * Replaces nextActivity when the launch carries routing data. Notification extras
     * ("openActivity" plus "value") take priority over a deep-link URL. Without autoLogin, every
     * route points at the login screen but still carries the same extras.
     */
    private void recibirDatos() {
        Intent intent = getIntent();
        String openactivity;
        openactivity = intent.getStringExtra("openActivity");

        // Only the four listed openActivity values change the target. Any other value leaves
        // nextActivity as it was and skips the URL check.
        if (!TextUtils.isEmpty(openactivity)) {
            //Hay parametros para abrir una actividad
            switch (openactivity) {
                case "oferta":
                case "comentarios":
                case "dia":
                case "diasdiario":

                    switch (openactivity) {
                        case "oferta":
                            if (autoLogin) {
                                nextActivity = new Intent(ActivitySplashScreen.this, ActivityOferta.class);
                            } else {
                                nextActivity = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
                            }
                            nextActivity.putExtra("openActivity", openactivity);
                            nextActivity.putExtra("ID_oferta", intent.getStringExtra("value"));
                            break;
                        case "comentarios":
                            if (autoLogin) {
                                nextActivity = new Intent(ActivitySplashScreen.this, ActivityComentarios.class);
                            } else {
                                nextActivity = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
                            }
                            nextActivity.putExtra("openActivity", openactivity);
                            nextActivity.putExtra("idDia", intent.getStringExtra("value"));
                            break;
                        case "dia":
                        case "diasdiario":
                            if (autoLogin) {
                                nextActivity = new Intent(ActivitySplashScreen.this, ActivityDias.class);
                            } else {
                                nextActivity = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
                            }
                            nextActivity.putExtra("openActivity", openactivity);
                            // "dia" and "diasdiario" share a target and pass the value under the
                            // same "Diario" key.
                            nextActivity.putExtra("Diario", intent.getStringExtra("value"));
                            break;
                    }
                    break;
            }
        } else {
            //No hay parametros para abrir una actividad / No hay modo especifico
            Uri data = getIntent().getData();
            // URL parameters are checked as offer, then user, then diary, and each match
            // overwrites the previous target. So ?user=5&diary=9 opens ActivityDias with Diario=9.
            if (data != null) {
                //Hay parametros a traves de la url
                String day = data.getQueryParameter("day");
                String diary = data.getQueryParameter("diary");
                String offer = data.getQueryParameter("offer");
                String user = data.getQueryParameter("user");

                if (offer != null) {
                    if (autoLogin) {
                        nextActivity = new Intent(ActivitySplashScreen.this, ActivityOferta.class);
                    } else {
                        nextActivity = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
                    }
                    nextActivity.putExtra("openActivity", "pOffer");
                    nextActivity.putExtra("ID_oferta", offer);
                }

                if (user != null) {
                    if (autoLogin) {
                        nextActivity = new Intent(ActivitySplashScreen.this, ActivityPerfil.class);
                    } else {
                        nextActivity = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
                    }
                    nextActivity.putExtra("openActivity", "pUser");
                    nextActivity.putExtra("user_id", user);
                }

                if (diary != null) {
                    // A diary with a day opens the single-day screen with the day as "position". A
                    // diary without a day opens the diary's day list.
                    if (day != null) {
                        if (autoLogin) {
                            nextActivity = new Intent(ActivitySplashScreen.this, ActivityDia.class);
                        } else {
                            nextActivity = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
                        }
                        nextActivity.putExtra("openActivity", "pDiaryDay");
                        nextActivity.putExtra("idDiario", diary);
                        nextActivity.putExtra("position", day);
                    } else {
                        if (autoLogin) {
                            nextActivity = new Intent(ActivitySplashScreen.this, ActivityDias.class);
                        } else {
                            nextActivity = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
                        }
                        nextActivity.putExtra("openActivity", "pDiary");
                        nextActivity.putExtra("Diario", diary);
                    }
                }
            }
        }
    }

    /**
     * Fetches the server state. A healthy state continues navigation, and maintenance shows a
     * message and hides the progress bar. Any other state, a parse failure or a network error
     * leaves the user on the splash.
     */
    private void obtenerEstadoDelServidor() {
        textoProgreso.setText(R.string.entering_the_anthill);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_GET_ESTADO_SERVIDOR, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int estado = jsonObject.getInt("estado");

                switch (estado) {
                    case Constants.ESTADO_SERVIDOR_CORRECTO:
                        // Signed-in users register their UID before leaving. Others go straight to
                        // the chosen screen.
                        if (autoLogin) {
                            enviarUID();
                        } else {
                            cargarPantalla();
                        }
                        break;
                    case Constants.ESTADO_SERVIDOR_ERROR_MANTENIMIENTO:
                        textoProgreso.setText(R.string.the_anthill_is_in_maintenance);
                        progressBar.setVisibility(View.GONE);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            textoProgreso.setText(R.string.unknown_error);
            progressBar.setVisibility(View.GONE);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        };

        MySingleton.getInstance(ActivitySplashScreen.this).addToRequestQueue(stringRequest);
    }

    /**
     * Posts the current user's Firebase UID and email, then opens the next screen when the server
     * accepts them. On a request error, only a toast is shown and the splash stays up.
     */
    private void enviarUID() {
        final String uid = mAuth.getUid();
        // Without a current user or UID, auto-login is dropped and the screen loads anyway, with
        // nextActivity unchanged.
        if (mAuth.getCurrentUser() != null && uid != null) {
            final String email = mAuth.getCurrentUser().getEmail();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_ENVIAR_UID, response -> cargarPantalla(), error -> {
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    Toast.makeText(ActivitySplashScreen.this, "Error" + response.statusCode, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(ActivitySplashScreen.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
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
                    Map<String, String> parametros = new HashMap<>();
                    parametros.put("firebase_uid", uid);
                    parametros.put("email", email);
                    return parametros;
                }
            };

            MySingleton.getInstance(ActivitySplashScreen.this).addToRequestQueue(stringRequest);
        } else {
            autoLogin = false;
            cargarPantalla();
        }
    }
}
