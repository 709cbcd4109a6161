/*
 * Registers a new account in two stages. The form is read and checked, then sent as a form POST to
 * the app server. Only when the server accepts it is a Firebase email/password account created
 * with the same email and password, and its UID is posted back to the server together with the
 * email. The loader shown before the first request stays up until the Firebase step completes or
 * the server call fails. On start, a GET may prefill and lock the referral field.
 */
package com.dranovel.myantdiary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;
import java.util.Map;

//Activity Registrar Usuario
public class ActivityRegistro extends AppCompatActivity {
    //vars iniciales
    private EditText etUsername;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private EditText etReferral;
    private EditText etEmail;
    private EditText etConfirmEmail;
    private ProgressDialog pDialog;
    /**
     * These strings hold the field values captured at the last register click; request parameters,
     * error handlers and the Firebase step read them later, after the fields may have been
     * cleared.
     */
    private String username;
    private String password;
    private String confirmPassword;
    private String email;
    private String confirmEmail;
    private String referral;
    /**
     * Its checked state is both a validation gate and the "terms" parameter sent to the server.
     */
    private CheckBox cbTerms;

    /**
     * Used to create the Firebase account and then read its UID once creation completes.
     */
    private FirebaseAuth mAuth;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Empty-string sentinel; KEY_EMPTY.equals(x) is false for a null x, so only an empty captured
     * value fails those checks.
     */
    private static final String KEY_EMPTY = "";

    //Método central
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        etReferral = findViewById(R.id.etReferral);
        etEmail = findViewById(R.id.etEmail);
        etConfirmEmail = findViewById(R.id.etEmailRepeat);
        cbTerms = findViewById(R.id.registroTerminos);
        TextView tvTerms = findViewById(R.id.textoTerminos);
        // Hace clicables los enlaces del texto de términos
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());

        Button btnRegisterLogin = findViewById(R.id.btnRegisterLogin);
        Button btnRegister = findViewById(R.id.btnRegister);

        //Si ya es usuario, vuelve a la activity del login
        btnRegisterLogin.setOnClickListener(v -> {
            // Opens the login screen and closes this one, so back does not return to registration.
            startActivity(new Intent(ActivityRegistro.this, ActivityLogin.class));
            finish();
        });

        //Recuperar datos, validar inputs, registrar
        btnRegister.setOnClickListener(v -> {

            username = etUsername.getText().toString();
            password = etPassword.getText().toString();
            confirmPassword = etConfirmPassword.getText().toString();
            email = etEmail.getText().toString().toLowerCase();
            confirmEmail = etConfirmEmail.getText().toString().toLowerCase();
            referral = etReferral.getText().toString();

            // The request starts only if every check passes; validateInputs stops at the first
            // failing field.
            if (validateInputs()) {
                registerUser();
            }
        });

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mAuth = FirebaseAuth.getInstance();

        // Runs on every creation of the screen, independently of any register click.
        getInvite();


    }

    //progress dialog
    private void displayLoader() {

        // A new dialog is created on each call and replaces the field, so the dismiss calls act on
        // the most recent one.
        pDialog = new ProgressDialog(ActivityRegistro.this);
        pDialog.setMessage(getString(R.string.realizando_comprobaciones));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();

    }

    //Obtener el código de referidor, si lo hubiera
    private void getInvite() {

        // Request a string response from the provided URL.
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_GET_INVITE,
                response -> {
                    // An empty body leaves the referral field empty and editable; a non-empty body
                    // fills it and disables editing. Failures are only printed.
                    if (!response.isEmpty()) {
                        etReferral.setText(response);
                        etReferral.setEnabled(false);
                    }
                },
                Throwable::printStackTrace
        )

        {
            // Same form-style headers as the other requests here; this GET sends no parameters.
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("X-Requested-With", "XMLHttpRequest");

                return headers;
            }
        };

        // Add the request to the RequestQueue.
        MySingleton.getInstance(ActivityRegistro.this).addToRequestQueue(stringRequest);

    }


    //Registrar
    private void registerUser() {

        //Muestra loading
        displayLoader();

        //Envía datos al servidor
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_REGISTER,
                //si todo ok
                response -> {

                    //Limpia campos
                    etUsername.getText().clear();
                    // The field values were already captured, so clearing the inputs does not
                    // affect the email and password passed on below.
                    etEmail.getText().clear();
                    etConfirmEmail.getText().clear();
                    etPassword.getText().clear();
                    etConfirmPassword.getText().clear();
                    cbTerms.setChecked(false);

                    // The loader is not dismissed here; it stays up until the Firebase completion
                    // listener runs.
                    Snackbar.make(findViewById(R.id.register_scroll), getString(R.string.send_verificarion_code), Snackbar.LENGTH_LONG).show();

                    // Uses the fields captured at the click, not the now-cleared inputs.
                    registerUserFirebase(email, password);
                },
                //si hay error
                error -> {

                    // Dismissed on every failure, since no Firebase step follows.
                    pDialog.dismiss();

                    NetworkResponse response = error.networkResponse;

                    if (response != null) {

                        // On 422 the captured values are written back into all fields so the user
                        // can edit and resend.
                        if(response.statusCode==422){
                            Snackbar.make(findViewById(R.id.register_scroll), R.string.user_mail_in_use, Snackbar.LENGTH_LONG).show();
                            etUsername.setText(username);
                            etEmail.setText(email);
                            etConfirmEmail.setText(confirmEmail);
                            etPassword.setText(password);
                            etConfirmPassword.setText(confirmPassword);
                            etReferral.setText(referral);


                        } else if (response.statusCode==Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO){
                            // A not-found status is shown as an unknown referral code, with focus
                            // on that field and the other captured values restored.
                            etReferral.setError(getString(R.string.referral_no_exist));
                            etReferral.requestFocus();
                            etUsername.setText(username);
                            etEmail.setText(email);
                            etConfirmEmail.setText(confirmEmail);
                            etPassword.setText(password);
                            etConfirmPassword.setText(confirmPassword);
                            etReferral.setText(referral);
                        } else {
                            // Any other status code is only shown as a number, and the fields are
                            // not restored.
                            Snackbar.make(findViewById(R.id.register_scroll), "Error " + response.statusCode, Snackbar.LENGTH_LONG).show();
                        }

                    } else {
                        // No network response at all, such as a timeout or no connection.
                        Snackbar.make(findViewById(R.id.register_scroll), "Error", Snackbar.LENGTH_LONG).show();
                    }

                }) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("X-Requested-With", "XMLHttpRequest");

                return headers;
            }

            // Called by Volley when it builds the body, so it reads the captured fields and the
            // checkbox at that moment; "terms" is sent as "true" or "false".
            @Override
            public Map<String, String> getParams() {

                Map<String, String> MyData = new HashMap<>();
                MyData.put("name", username);
                MyData.put("email", email);
                MyData.put("password", password);
                MyData.put("password_confirmation", confirmPassword);
                MyData.put("referral", referral);
                MyData.put("terms", String.valueOf(cbTerms.isChecked()));
                // The language code comes from a string resource, so it follows the device
                // locale's resource set.
                MyData.put("lang", getString(R.string.lang));

                return MyData;
            }
        };

        // Add the request to the RequestQueue.
        MySingleton.getInstance(ActivityRegistro.this).addToRequestQueue(stringRequest);

    }

    /**
     * Runs only after the server has accepted the registration; the Firebase account uses the same
     * lowercased email and password.
     */
    private void registerUserFirebase(String email, String password) {
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    // Closes the loader opened in registerUser, whether creation succeeded or
                    // failed.
                    pDialog.dismiss();

                    if (task.isSuccessful()) {
                        FirebaseUser user = mAuth.getCurrentUser();
                        // With no current user, no UID is sent and the screen stays open.
                        if (user != null) {
                            String uid = user.getUid();
                            enviarUID(uid);
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.register_scroll), "Auth failed - Contact Us!", Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Links the Firebase UID to the server-side account, matched by the captured email.
     */
    private void enviarUID(String uid) {

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_ENVIAR_UID,
                response -> {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.METHOD, "GOOGLE");

                    // The sign-up event is logged only after the server accepts the UID, with the
                    // method label set above.
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

                    // Success ends on the login screen and this activity is finished.
                    startActivity(new Intent(ActivityRegistro.this, ActivityLogin.class));
                    finish();
                },

                error -> {

                    // On failure the user stays on this screen with only a toast; the server and
                    // Firebase accounts already exist at this point.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        Toast.makeText(ActivityRegistro.this, "Error" + response.statusCode, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(ActivityRegistro.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                }
        )

        {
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
                Map<String, String> MyData = new HashMap<>();
                MyData.put("firebase_uid", uid);
                MyData.put("email", email);

                return MyData;
            }
        };

        // Add the request to the RequestQueue.
        MySingleton.getInstance(ActivityRegistro.this).addToRequestQueue(stringRequest);

    }


    //validación de inputs
    private boolean validateInputs() {
        // Checks run in this order and return at the first failure, with the error placed on that
        // field and focus moved there.
        if (KEY_EMPTY.equals(username)) {
            etUsername.setError(getString(R.string.please_user));
            etUsername.requestFocus();
            return false;
        }
        if (KEY_EMPTY.equals(email)) {
            etEmail.setError(getString(R.string.please_email));
            etEmail.requestFocus();
            return false;
        }

        // The pattern is tested on the field's current text, which is the un-lowercased form of
        // the captured email.
        if (!validarEmail(etEmail.getText().toString())) {
            etEmail.setError(getString(R.string.email_not_valid));
            etEmail.requestFocus();
            return false;
        }

        if (!email.equals(confirmEmail)) {
            etConfirmEmail.setError(getString(R.string.email_not_match));
            etConfirmEmail.requestFocus();
            return false;
        }

        if (KEY_EMPTY.equals(password)) {
            etPassword.setError(getString(R.string.please_password));
            etPassword.requestFocus();
            return false;
        }

        if (KEY_EMPTY.equals(confirmPassword)) {
            etConfirmPassword.setError(getString(R.string.please_confirm_password));
            etConfirmPassword.requestFocus();
            return false;
        }

        // Length is measured on the live field text; for example, 7 characters fail here and 8
        // pass.
        if (etPassword.getText().toString().length() < 8) {
            etPassword.setError(getString(R.string.please_8characters));
            etPassword.requestFocus();
            return false;
        }

        // Runs after the length check, so a short password is reported before any mismatch.
        if (!password.equals(confirmPassword)) {
            etConfirmPassword.setError(getString(R.string.passwords_not_match));
            etConfirmPassword.requestFocus();
            return false;
        }

        // The error is set on the checkbox and focus is not moved.
        if (!cbTerms.isChecked()) {
            cbTerms.setError("Error");
            return false;
        }

        return true;
    }

    /**
     * Uses the platform's general email pattern, a syntax check only.
     */
    private boolean validarEmail(String email) {

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();

    }
}
