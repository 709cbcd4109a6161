/*
 * Runs the settings screen for a Firebase user. onCreate sends the user to login when nobody is
 * signed in; otherwise it wires the navigation cards and then calls buscarUsuario, which fetches
 * the user's record with Volley. That response decides which optional cards are visible and which
 * language the spinner shows, and only then does the spinner get a listener that posts each
 * selection through saveLang. Both requests use the shared MySingleton queue, and both send the
 * user to login when the server answers with the authorization error status. Logout signs out of
 * Google first and of Firebase in its completion callback, then clears the task.
 */
package com.dranovel.myantdiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class ActivityAjustes extends AppCompatActivity {

    /**
     * Set in onCreate. Every later method reads the current user's uid from it, so they rely on
     * onCreate having passed the null-user check.
     */
    private FirebaseAuth mAuth;
    private Spinner spinner;
    private TextView tvEmpresa;
    /**
     * Holds the localized display name of the server's stored language. buscarUsuario sets it and
     * then looks it up in the spinner's adapter to choose a position.
     */
    private String strLang;
    /**
     * Fetched and shown only when the server reports the account as inactive.
     */
    private CardView resend;
    /**
     * Kept as a field, unlike the other cards, because the buscarUsuario response makes it visible
     * for some roles.
     */
    private CardView anuncios;
    private CardView rewards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // With no signed-in user, this clears the task stack, opens login and returns before any
        // view or request setup that calls mAuth.getUid().
        if (currentUser == null) {
            Intent goToLogin = new Intent(ActivityAjustes.this, ActivityLogin.class);
            goToLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(goToLogin);
            finish();
            return;
        }

        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        CardView notifications, cuenta, info, logout;
        notifications = findViewById(R.id.card_view_notifications);
        cuenta = findViewById(R.id.card_view_cuenta);
        info = findViewById(R.id.card_view_info);
        anuncios = findViewById(R.id.card_view_anuncios);
        logout = findViewById(R.id.card_view_logout);
        spinner = findViewById(R.id.spinner_idioma);
        tvEmpresa = findViewById(R.id.cat_empresa);
        // Each navigation card uses FLAG_ACTIVITY_REORDER_TO_FRONT, so a running instance of the
        // target is brought forward instead of a duplicate being stacked.
        notifications.setOnClickListener(v -> {
            Intent goToNotifications = new Intent(ActivityAjustes.this, ActivityAjustesNotificaciones.class);
            goToNotifications.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(goToNotifications);
        });

        cuenta.setOnClickListener(v -> {
            Intent goToCuenta = new Intent(ActivityAjustes.this, ActivityCuenta.class);
            goToCuenta.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(goToCuenta);
        });

        info.setOnClickListener(v -> {
            Intent goToAbout = new Intent(ActivityAjustes.this, ActivityAbout.class);
            goToAbout.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(goToAbout);
        });

        anuncios.setOnClickListener(v -> {
            Intent goToAnuncios = new Intent(ActivityAjustes.this, ActivityAnuncio.class);
            goToAnuncios.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(goToAnuncios);
        });

        logout.setOnClickListener(v -> logout());

        // Started last, so the fields its callback touches (spinner, tvEmpresa, anuncios) are
        // already assigned when the response arrives.
        buscarUsuario();

    }

    /**
     * Sends a Firebase verification email to the current user and reports the outcome in a toast.
     * It does nothing if the user has signed out in the meantime.
     */
    private void resendVerification() {
        FirebaseUser u = mAuth.getCurrentUser();
        if (u != null) {
            u.sendEmailVerification()
                    .addOnCompleteListener(ActivityAjustes.this, task -> {
                        if (task.isSuccessful()) {
                            Toast.makeText(ActivityAjustes.this, "Verification email sent to " + u.getEmail(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ActivityAjustes.this, "Failed to send verification email.", Toast.LENGTH_SHORT).show();
                        }
                    });
        }

    }

    /**
     * Turns the spinner's selected display text back into a language code by comparing it with
     * each localized idioma_* string, then posts that code as a form field together with the uid.
     */
    final void saveLang() {
        String lang = spinner.getSelectedItem().toString();
        String idioma_en = getString(R.string.idioma_en);
        String idioma_es = getString(R.string.idioma_es);
        String idioma_ca = getString(R.string.idioma_ca);
        String idioma_fr = getString(R.string.idioma_fr);
        String idioma_de = getString(R.string.idioma_de);
        String idioma_it = getString(R.string.idioma_it);
        String idioma_pt = getString(R.string.idioma_pt);
        String idioma_nl = getString(R.string.idioma_nl);

        // For example, if the selected text equals getString(R.string.idioma_de), lang becomes
        // "de". Text that matches none of the eight strings is sent unchanged.
        if (lang.equals(idioma_es)) {
            lang = "es";
        } else if (lang.equals(idioma_en)) {
            lang = "en";
        } else if (lang.equals(idioma_ca)) {
            lang = "ca";
        } else if (lang.equals(idioma_pt)) {
            lang = "pt";
        } else if (lang.equals(idioma_it)) {
            lang = "it";
        } else if (lang.equals(idioma_fr)) {
            lang = "fr";
        } else if (lang.equals(idioma_de)) {
            lang = "de";
        } else if (lang.equals(idioma_nl)) {
            lang = "nl";
        }

        final String finalLang = lang;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_GUARDAR_IDIOMA,
                response -> {

                },
                error -> {
                    // networkResponse is null when no HTTP reply arrived, such as on a timeout or
                    // with no connection, and that case shows the generic unknown-error toast. The
                    // authorization status opens login on a cleared task, and any other status is
                    // shown by its number.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent goToLogin = new Intent(ActivityAjustes.this, ActivityLogin.class);
                            goToLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(goToLogin);
                        } else {
                            Toast.makeText(ActivityAjustes.this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(ActivityAjustes.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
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
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("lang", finalLang);
                // requireNonNull throws NullPointerException if the user signed out before the
                // request body is built.
                stringMap.put("firebase_uid", Objects.requireNonNull(mAuth.getUid()));
                return stringMap;
            }
        };

        MySingleton.getInstance(ActivityAjustes.this).addToRequestQueue(stringRequest);
    }

    private void buscarUsuario() {
        // The uid goes in the query string because this GET request carries no body.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_GET_USER + "?firebase_uid=" + mAuth.getUid(),
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // getString throws JSONException for a missing key, so any absent field
                        // jumps to the catch below and skips the remaining visibility and spinner
                        // steps.
                        String active = jsonObject.getString("active");

                        // "0" marks an unverified account; only in that case does the resend card
                        // appear and get its click handler.
                        if (active.equals("0")) {
                            resend = findViewById(R.id.card_view_resend);
                            resend.setVisibility(View.VISIBLE);
                            resend.setOnClickListener(view -> resendVerification());
                        }

                        String role_check = jsonObject.getString("role");
                      // Only these four role values reveal the company heading and the ads card.
                      // Any other role leaves both at their layout visibility.
                      if(role_check.equals("basic") || role_check.equals("standard") || role_check.equals("unlimited") || role_check.equals("staff")){
                          tvEmpresa.setVisibility(View.VISIBLE);
                          anuncios.setVisibility(View.VISIBLE);
                      }


                        String preferredLanguage = jsonObject.getString("pref_lang");

                        // Maps the stored code to the localized text the spinner lists; for
                        // example, "fr" becomes getString(R.string.idioma_fr). A code not listed
                        // here leaves strLang unchanged.
                        switch (preferredLanguage) {
                            case "en":
                                strLang = getString(R.string.idioma_en);
                                break;
                            case "es":
                                strLang = getString(R.string.idioma_es);
                                break;
                            case "ca":
                                strLang = getString(R.string.idioma_ca);
                                break;
                            case "pt":
                                strLang = getString(R.string.idioma_pt);
                                break;
                            case "it":
                                strLang = getString(R.string.idioma_it);
                                break;
                            case "fr":
                                strLang = getString(R.string.idioma_fr);
                                break;
                            case "de":
                                strLang = getString(R.string.idioma_de);
                                break;
                            case "nl":
                                strLang = getString(R.string.idioma_nl);
                                break;
                        }

                        // The listener is attached before setSelection below, so from here on
                        // every selection event, including one caused by that call, runs saveLang.
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                                saveLang();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        // getPosition searches the adapter's items for strLang by equality, so a
                        // position is found only when an item's text equals that localized string.
                        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter(); //cast to an ArrayAdapter

                        int spinnerPosition = adapter.getPosition(strLang);
                        spinner.setSelection(spinnerPosition);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                },
                error -> {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent goToLogin = new Intent(ActivityAjustes.this, ActivityLogin.class);
                            goToLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(goToLogin);
                        } else {
                            Toast.makeText(ActivityAjustes.this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(ActivityAjustes.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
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

        MySingleton.getInstance(ActivityAjustes.this).addToRequestQueue(stringRequest);
    }

    /**
     * Signs out of Google first and of Firebase inside the completion callback, which runs whether
     * or not the Google sign-out succeeded. It then opens login on a cleared task so back
     * navigation cannot return to settings.
     */
    void logout() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        GoogleSignIn.getClient(this, gso).signOut().addOnCompleteListener(this, task -> {
            FirebaseAuth.getInstance().signOut();
            Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }
}
