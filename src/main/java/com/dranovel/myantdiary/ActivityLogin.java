/*
 * Runs the login screen, which signs a user in either with email and password or with Google, then
 * opens the next screen. On the email path, the button handler reads both fields and checks them
 * in validateInputs. loginAntiguo then posts them to the server, and its reply chooses
 * emailLoginFirebase or crearUsuarioFirebase. On the Google path, signIn starts a chain:
 * onActivityResult, handleSignInResult, getInvite, login and firebaseAuthWithGoogle. Both paths
 * finish in enviarUID, which posts the Firebase uid and calls loadDashboard on success. The fields
 * email, password, ref, account, pDialog and nextActivity are shared across these callbacks, and
 * displayLoader must run before any step that dismisses pDialog.
 */
package com.dranovel.myantdiary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase encargada de gestionar el inicio de sesión de la aplicación
 */
public class ActivityLogin extends AppCompatActivity {

    /**
     * Compared against email and password in validateInputs; calling equals on the constant means
     * a null field gives false instead of throwing.
     */
    private static final String KEY_EMPTY = "";
    /**
     * Request code for the Google sign-in chooser; onActivityResult ignores results that carry any
     * other code.
     */
    final int CODE_SIGN_IN = 0;
    private TextInputEditText etEmail;
    private TextInputEditText etPassword;
    private ProgressDialog pDialog;
    /**
     * Filled from the email field on each button click; enviarUID overwrites it with the Google
     * account's email whenever account is non-null.
     */
    private String email;
    private String password;
    /**
     * Raw body of the invite response, written only in getInvite's success callback and read by
     * login's getParams.
     */
    private String ref;
    private FirebaseAuth mAuth;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Assigned in handleSignInResult right after getInvite is queued. Volley delivers responses
     * later on the main thread, so account is already set when login's response calls
     * firebaseAuthWithGoogle.
     */
    GoogleSignInAccount account;
    /**
     * Screen opened by loadDashboard after a successful login: ActivityMain unless recibirDatos
     * picks another target.
     */
    private Intent nextActivity;
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is initialised before any other setup, so the Crashlytics.setUserName
        // call in loadDashboard runs against an initialised kit.
        Fabric.with(this, new Crashlytics());
        // If the launcher icon starts this activity while the app's task already has other
        // activities on top, this extra copy closes at once and the existing task is shown
        // instead. The return skips the layout and listener setup for a finishing activity.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        findViewById(R.id.tvPasswordForgot).setOnClickListener(view -> {
            Intent forgotPasswordIntent = new Intent(getApplicationContext(), ActivityRestablecerClave.class);
            startActivity(forgotPasswordIntent);
        });
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The default target is set before recibirDatos so that a notification extra can replace
        // it.
        nextActivity = new Intent(getApplicationContext(), ActivityMain.class);
        recibirDatos();

        mAuth = FirebaseAuth.getInstance();
        SignInButton signInButton = findViewById(R.id.sign_in_button);

        signInButton.setOnClickListener(view -> signIn());
        // An ID token is requested because firebaseAuthWithGoogle builds its Firebase credential
        // from acct.getIdToken(). The email scope supplies the address that getInvite and
        // enviarUID send.
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail()
                        .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        etEmail = findViewById(R.id.etLoginEmail);
        etPassword = findViewById(R.id.etLoginPassword);
        final MaterialCardView btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(view -> {
            // getText can return null; the empty-string fallback then fails validateInputs, so no
            // request is sent.
            if (etEmail.getText() != null) {
                email = etEmail.getText().toString();
            } else {
                email = "";
            }
            if (etPassword.getText() != null) {
                password = etPassword.getText().toString();
            } else {
                password = "";
            }
            // Only input that passes validation reaches loginAntiguo, which is where the loader is
            // first shown on this path.
            if (validateInputs()) {
                loginAntiguo();
            }
        });
        // The login screen finishes after starting registration, so pressing back from
        // registration does not return here.
        findViewById(R.id.tvRegister).setOnClickListener(view -> {
            Intent registerIntent = new Intent(ActivityLogin.this, ActivityRegistro.class);
            startActivity(registerIntent);
            finish();
        });
    }

    /**
     * Maps the "openActivity" extra to a target screen and copies over the extras that screen
     * needs. For example, openActivity "comentarios" with idDia "42" gives ActivityComentarios
     * with idDia "42". A missing value or an unknown value keeps ActivityMain. A copied extra that
     * is absent is put as null.
     */
    private void recibirDatos() {
        //Obtenemos el Intent
        Intent i = getIntent();
        final String notification = i.getStringExtra("openActivity");
        // TextUtils.isEmpty also returns true for null, so an empty string skips the switch just
        // as a missing extra does.
        if (notification != null && !TextUtils.isEmpty(notification)) {
            switch (notification) {
                case "pUser":
                    nextActivity = new Intent(ActivityLogin.this, ActivityPerfil.class);
                    nextActivity.putExtra("user_id", i.getStringExtra("user_id"));

                    break;
                case "comentarios":
                    nextActivity = new Intent(ActivityLogin.this, ActivityComentarios.class);
                    nextActivity.putExtra("idDia", i.getStringExtra("idDia"));
                    break;
                case "pDiary":
                    nextActivity = new Intent(ActivityLogin.this, ActivityDias.class);
                    nextActivity.putExtra("Diario", i.getStringExtra("Diario"));
                    break;
                case "pDiaryDay":
                    nextActivity = new Intent(ActivityLogin.this, ActivityDia.class);
                    nextActivity.putExtra("idDiario", i.getStringExtra("idDiario"));
                    nextActivity.putExtra("position", i.getStringExtra("position"));
                    break;
                // Both keys open the same offer screen with the same extra; the two keys under it
                // do the same for ActivityDias.
                case "pOffer":
                case "oferta":
                    nextActivity = new Intent(this, ActivityOferta.class);
                    nextActivity.putExtra("ID_oferta", i.getStringExtra("ID_oferta"));
                    break;
                case "diasdiario":
                case "dia":
                    nextActivity = new Intent(this, ActivityDias.class);
                    nextActivity.putExtra("Diario", i.getStringExtra("Diario"));
                    break;
            }

        }
    }


    /**
     * The chooser's result comes back in onActivityResult under CODE_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, CODE_SIGN_IN);
    }


    // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CODE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult rethrows a failed sign-in, for instance a cancelled chooser, as
            // ApiException. The catch below only logs it and shows the user nothing.
            GoogleSignInAccount account = task.getResult(ApiException.class);

            if (account != null) {
                String email = account.getEmail();
                String name = account.getDisplayName();
                if (name != null) {
                    // Spaces are removed and the name is cut to 24 characters. For example, "The
                    // Quick Brown Fox Jumps Over" becomes "TheQuickBrownFoxJumpsOver" (25
                    // characters) and then "TheQuickBrownFoxJumpsOve".
                    String userName = name.replaceAll(" ", "");
                    if (userName.length() > 24) {
                        userName = userName.substring(0, 24);
                    }
                    getInvite(userName, email);
                    this.account = account;
                } else {
                    // Without a display name the flow stops here: no request is sent and account
                    // is left unchanged.
                    Snackbar.make(findViewById(R.id.login_linearLayout), "Error - Can't get username", Snackbar.LENGTH_LONG).show();
                }


            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("WEA", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Turns the Google ID token into a Firebase credential. On success it calls enviarUID with
     * "GOOGLE", which ends up as the analytics login method. On failure only a snackbar appears,
     * because login already dismissed the loader.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct, boolean newuser) {
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        enviarUID(mAuth.getUid(), "GOOGLE");
                    } else {
                        Snackbar.make(findViewById(R.id.login_linearLayout), "Authentication Failed.", Snackbar.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Convierte una fecha en UTC a la zona horaria del dispositivo.
     *
     * @param fecha fecha en formato "yyyy-MM-dd HH:mm:ss" (UTC)
     * @return la fecha convertida, o null si no se puede interpretar
     */
    public Date formatearFecha(String fecha) {

        // The first formatter reads the text as UTC; the second formats that instant in the device
        // zone and reads it back. Any parse error, including a null argument, is caught and
        // returns null.
        Date fechaComoDate;

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = format.parse(fecha);

            SimpleDateFormat fechaDateFrmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            fechaDateFrmt.setTimeZone(TimeZone.getDefault());
            String fechaCadena = fechaDateFrmt.format(date);
            fechaComoDate = fechaDateFrmt.parse(fechaCadena);

            return fechaComoDate;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Final step of both paths. It tags crash reports with the Firebase uid, logs a "login" event
     * with the method ("EMAIL" or "GOOGLE"), closes the loader and opens nextActivity. It needs
     * pDialog to be non-null, which both paths ensure by calling displayLoader earlier.
     */
    private void loadDashboard(String method) {
        Crashlytics.setUserName(mAuth.getUid());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, method);
        mFirebaseAnalytics.logEvent("login", bundle);
        pDialog.dismiss();
        startActivity(nextActivity);
        // The fade transition is applied right after startActivity so it animates this switch of
        // screens.
        Animatoo.animateFade(this);
        // Finishing here removes the login screen from the back stack.
        finish();
    }

    /**
     * Creates a new dialog on every call. It is not cancelable, so it stays on screen until a
     * callback dismisses it.
     */
    private void displayLoader() {
        pDialog = new ProgressDialog(ActivityLogin.this);
        pDialog.setMessage("Comprobando credenciales..");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }


    /**
     * Fetches the referral value into ref before login runs, because login's getParams reads ref.
     * The raw response body is stored as it is. On error a snackbar shows "Error" and login is
     * never called.
     */
    private void getInvite(String displayName, String correo) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_GET_INVITE,
                response -> {
                    ref = response;
                    login(displayName, correo);

                }, error -> Snackbar.make(findViewById(R.id.login_linearLayout), "Error", Snackbar.LENGTH_LONG).show()) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The same form and AJAX headers are sent even though this GET request has no
                // body.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("X-Requested-With", "XMLHttpRequest");
                return params;
            }


        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Shows the loader and posts the trimmed Google name, the email, the stored ref and the app's
     * language string. A non-empty JSON reply enables messaging auto-init and moves on to Firebase
     * authentication. An empty reply ends the flow with the loader closed and nothing shown.
     */
    private void login(String displayName, String correo) {
        displayLoader();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_LOGIN,
                response -> {
                    // The loader is closed before Firebase authentication starts; enviarUID's
                    // error handler dismisses it again if that later request fails.
                    pDialog.dismiss();
                    try {
                        if (!response.isEmpty()) {
                            JSONObject jsonObject = new JSONObject(response);
                            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                            // getString throws JSONException when "firebase_uid" is missing, and
                            // the catch below only prints it.
                            String fuid = jsonObject.getString("firebase_uid");
                            // Both branches call firebaseAuthWithGoogle with the same account;
                            // only the boolean differs.
                            if (fuid.equals("")) {
                                firebaseAuthWithGoogle(account, true);
                            } else {
                                firebaseAuthWithGoogle(account, false);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            pDialog.dismiss();
            final NetworkResponse response = error.networkResponse;
            if (response != null) {
                // The authorisation status gets the localized credentials message, and any other
                // HTTP status is shown by number. A null networkResponse, as with no connection or
                // a timeout, gives a plain "Error".
                if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION)
                    Snackbar.make(findViewById(R.id.login_linearLayout), R.string.credentials_error, Snackbar.LENGTH_LONG).show();
                else
                    Snackbar.make(findViewById(R.id.login_linearLayout), "Error " + response.statusCode, Snackbar.LENGTH_LONG).show();

            } else
                Snackbar.make(findViewById(R.id.login_linearLayout), "Error", Snackbar.LENGTH_LONG).show();

        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("X-Requested-With", "XMLHttpRequest");
                params.put("Accept", "application/json");

                return params;
            }

            @Override
            public Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("name", displayName);
                params.put("email", correo);
                params.put("ref", ref);
                params.put("lang", getString(R.string.lang));

                return params;
            }
        };

        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Método para log in.
     */
    private void loginAntiguo() {
        // The loader shown here stays up through the Firebase call and enviarUID, and is closed
        // only by an error handler or by loadDashboard.
        displayLoader();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_LOGIN_ANTIGUO,
                response -> {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        String message = jsonObject.getString("message");
                        // Only this exact message leads to signing in to an existing Firebase
                        // account. Any other message leads to creating a Firebase account with the
                        // same email and password.
                        if (message.equals("User using firebase")) {
                            emailLoginFirebase();
                        } else {
                            crearUsuarioFirebase();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not JSON or has no "message" key closes the loader and
                        // shows a generic error.
                        pDialog.dismiss();
                        Snackbar.make(findViewById(R.id.login_linearLayout), "Error", Snackbar.LENGTH_LONG).show();
                    }
                }, error -> {
            pDialog.dismiss();
            final NetworkResponse response = error.networkResponse;
            if (response != null) {
                // Besides the authorisation status, the not-found status gets its own message on
                // this path.
                if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION)
                    Snackbar.make(findViewById(R.id.login_linearLayout), R.string.credentials_error, Snackbar.LENGTH_LONG).show();
                else if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO)
                    Snackbar.make(findViewById(R.id.login_linearLayout), "Usuario/email no encontrado", Snackbar.LENGTH_LONG).show();
                else
                    Snackbar.make(findViewById(R.id.login_linearLayout), "Error " + response.statusCode, Snackbar.LENGTH_LONG).show();

            } else
                Snackbar.make(findViewById(R.id.login_linearLayout), "Error", Snackbar.LENGTH_LONG).show();

        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("X-Requested-With", "XMLHttpRequest");
                params.put("Accept", "application/json");

                return params;
            }

            @Override
            public Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // The typed email is sent under the key "name".
                params.put("name", email);
                params.put("password", password);
                return params;
            }
        };

        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }


    private boolean validateInputs() {
        if (KEY_EMPTY.equals(email)
                || !email.contains("@")
                || !email.contains(".")) {
            etEmail.setError(getString(R.string.please_email));
            etEmail.requestFocus();
            return false;
        }
        if (KEY_EMPTY.equals(password)) {
            etPassword.setError(getString(R.string.please_password));
            etPassword.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Creates a Firebase account from the typed email and password; on success the new user's uid
     * goes to enviarUID with method "EMAIL".
     */
    private void crearUsuarioFirebase() {
        mAuth.createUserWithEmailAndPassword(email,
                password).addOnCompleteListener(
                this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        enviarUID(mAuth.getCurrentUser().getUid(), "EMAIL");
                    } else {
                        // On failure the loader is closed here, because no later step will close
                        // it.
                        pDialog.dismiss();
                        // If sign in fails, display a message to the user.
                        Log.w("LOGIN", "createUserWithEmail:failure", task.getException());
                        Toast.makeText(ActivityLogin.this, "Authentication failed. Contact support team.",
                                Toast.LENGTH_SHORT).show();
                    }

                });
    }

    /**
     * Inicia sesión en Firebase con el email y la contraseña introducidos.
     */
    private void emailLoginFirebase() {
        // On the button path, validateInputs has already made sure both values are non-empty.
        if (!email.isEmpty() && !password.isEmpty()) {
            mAuth.signInWithEmailAndPassword(email,
                    password).addOnCompleteListener(
                    this, task -> {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            enviarUID(mAuth.getCurrentUser().getUid(), "EMAIL");
                        } else {
                            pDialog.dismiss();
                            // If sign in fails, display a message to the user.
                            Log.w("WEA", "createUserWithEmail:failure", task.getException());
                            Toast.makeText(ActivityLogin.this, "Authentication failed. Contact support team.",
                                    Toast.LENGTH_SHORT).show();
                        }

                    });
        }
    }


    /**
     * Posts the Firebase uid, the email and an avatar address to the server, and calls
     * loadDashboard on success. On the Google path, email is first replaced by the Google
     * account's address.
     */
    private void enviarUID(String uid, final String method) {

        if (account != null) {
            email = account.getEmail();
        }
        FirebaseUser firebaseUser = mAuth.getCurrentUser();
        // The default avatar address ends with the uid, so each user gets a different image. It is
        // replaced by the Firebase profile photo when there is one.
        String imagen = "https://api.adorable.io/avatars/285/" + uid;

        if (firebaseUser != null) {
            Uri path = firebaseUser.getPhotoUrl();
            if (path != null) {
                imagen = path.toString();
            }
        }
        // The final copy lets the anonymous getParams capture the chosen image address.
        String finalImagen = imagen;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_ENVIAR_UID,
                response -> loadDashboard(method),
                error -> {
                    // Closes the loader, then shows the HTTP status or, when there is no response
                    // at all, the generic unknown-error text.
                    pDialog.dismiss();

                    final NetworkResponse response = error.networkResponse;
                    if (response != null) {

                        Toast.makeText(ActivityLogin.this, "Error" + response.statusCode, Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(ActivityLogin.this, R.string.unknown_error, Toast.LENGTH_LONG).show();

                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("X-Requested-With", "XMLHttpRequest");
                params.put("Accept", "application/json");

                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("firebase_uid", uid);
                params.put("email", email);
                params.put("imagen", finalImagen);
                return params;
            }
        };
        MySingleton.getInstance(ActivityLogin.this).addToRequestQueue(stringRequest);


    }
}
