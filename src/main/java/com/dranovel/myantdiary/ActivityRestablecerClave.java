/*
 * Resets a password in three screen stages on one layout, switching between them by toggling view
 * visibility. First an email is POSTed to request a code. Then the code is verified by a GET, and
 * on success it is stored in the code field. Last, a new password is POSTed with that stored code
 * and an email typed again in a separate field. The "have code" link jumps straight to the second
 * stage without sending an email. Each network step shows a blocking loader that both its success
 * and error handlers dismiss.
 */
package com.dranovel.myantdiary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Steps must run in order: changePassword sends the code field, which only verifyCode's success
 * handler sets.
 */
public class ActivityRestablecerClave extends AppCompatActivity {

    private TextInputEditText etEmail;
    private TextView tvHaveCode;
    private TextInputEditText etCodigo;
    private TextInputEditText etPassword;
    private TextInputEditText etPasswordConfirm;

    /**
     * Only one of these buttons is visible at a time, marking the current stage.
     */
    private Button btnSendCode;
    private Button btnVerify;
    private Button btnChangePassword;

    private TextView tvCheckEmail;

    /**
     * Set only after the server accepts the code; it stays null if verification never succeeded.
     */
    private String code;
    /**
     * Second email input shown in the final stage; its value, not etEmail's, goes into the
     * password change.
     */
    private TextInputEditText etEmailToken;

    /**
     * Visibility is toggled on the layouts, so the hint and the error area are hidden together
     * with each input.
     */
    private TextInputLayout etEmailLayout;
    private TextInputLayout etCodigoLayout;
    private TextInputLayout etPasswordLayout;
    private TextInputLayout etPasswordConfirmLayout;
    private TextInputLayout etEmailTokenLayout;

    /**
     * Replaced on each displayLoader call, so dismiss acts on the latest dialog.
     */
    private ProgressDialog pDialog;

    final String KEY_EMPTY = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        etEmail = findViewById(R.id.etEmail);
        btnSendCode = findViewById(R.id.btnSendCode);
        etCodigo = findViewById(R.id.etCodigo);
        btnVerify = findViewById(R.id.btnVerify);
        tvCheckEmail = findViewById(R.id.tvCheckEmail);
        etPassword = findViewById(R.id.etPassword);
        etPasswordConfirm = findViewById(R.id.etConfirmPassword);
        btnChangePassword = findViewById(R.id.btnChangePassword);
        etEmailToken = findViewById(R.id.etEmailToken);

        etEmailLayout = findViewById(R.id.etEmailLayout);
        etCodigoLayout = findViewById(R.id.etCodigoLayout);
        etPasswordLayout = findViewById(R.id.etPasswordLayout);
        etPasswordConfirmLayout = findViewById(R.id.etConfirmPasswordLayout);
        etEmailTokenLayout = findViewById(R.id.etEmailTokenLayout);

        tvHaveCode = findViewById(R.id.tvHaveCode);
        // Adds underlining to the existing paint flags so the text reads as a link.
        tvHaveCode.setPaintFlags(tvHaveCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Moves to the code stage with the same visibility changes a successful sendCode makes,
        // for users who already received a code.
        tvHaveCode.setOnClickListener(view -> {
            etEmailLayout.setVisibility(View.GONE);
            tvHaveCode.setVisibility(View.GONE);
            btnSendCode.setVisibility(View.GONE);
            etCodigoLayout.setVisibility(View.VISIBLE);
            btnVerify.setVisibility(View.VISIBLE);
            tvCheckEmail.setVisibility(View.VISIBLE);
        });

        btnSendCode.setOnClickListener(view -> sendCode());
        btnVerify.setOnClickListener(view -> verifyCode());
        // The change request is sent only when validateInputs passes.
        btnChangePassword.setOnClickListener(view -> {
            if (validateInputs()) {
                changePassword();
            }
        });
    }

    private void displayLoader() {

        pDialog = new ProgressDialog(ActivityRestablecerClave.this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();

    }

    /**
     * Sends whatever the email field holds without local validation; the server's status codes
     * decide the message shown.
     */
    private void sendCode() {

        // A null Editable means nothing is sent and no loader appears.
        if (etEmail.getText() != null) {

            //Muestra loading
            displayLoader();

            // Captured once here so getParams sends this exact value when Volley builds the body.
            String email = etEmail.getText().toString();

            final StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_CREAR_RESETPASSWORD,
                    //si todo ok
                    response -> {

                        pDialog.dismiss();

                        // Hides the email stage and shows the code stage.
                        etEmailLayout.setVisibility(View.GONE);
                        tvHaveCode.setVisibility(View.GONE);
                        btnSendCode.setVisibility(View.GONE);
                        etCodigoLayout.setVisibility(View.VISIBLE);
                        btnVerify.setVisibility(View.VISIBLE);
                        tvCheckEmail.setVisibility(View.VISIBLE);

                    },
                    //si hay error
                    error -> {

                        pDialog.dismiss();

                        NetworkResponse response = error.networkResponse;
                        if (response != null) {

                            // A not-found status means the server has no account with that email,
                            // and 422 means it rejected the format.
                            if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO) {
                                Snackbar.make(findViewById(R.id.root), "Email not found", Snackbar.LENGTH_LONG).show();
                            } else if (response.statusCode == 422) {
                                Snackbar.make(findViewById(R.id.root), getString(R.string.email_not_valid), Snackbar.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ActivityRestablecerClave.this, "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            // No network response at all, such as a timeout or no connection.
                            Toast.makeText(ActivityRestablecerClave.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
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

                    Map<String, String> MyData = new HashMap<>();
                    MyData.put("email", email);

                    return MyData;
                }
            };

            // Add the request to the RequestQueue.
            MySingleton.getInstance(ActivityRestablecerClave.this).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Checks the typed code against the server before the password fields are revealed.
     */
    private void verifyCode() {
        if (etCodigo.getText() != null) {

            //Muestra loading
            displayLoader();

            // An empty code is still sent and ends up as an empty path segment.
            String token = etCodigo.getText().toString();

            // The code the user typed is appended to the URL path, encoded as one path segment.
            final StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_VERIFY_CODE + Uri.encode(token),
                    response -> {

                        pDialog.dismiss();

                        // Read from the field again when the response arrives, then kept for the
                        // final request.
                        code = etCodigo.getText().toString();

                        // Shows the password and email inputs and hides the code stage, so the
                        // code cannot be edited after verification.
                        etPasswordLayout.setVisibility(View.VISIBLE);
                        etPasswordConfirmLayout.setVisibility(View.VISIBLE);
                        etEmailTokenLayout.setVisibility(View.VISIBLE);

                        etCodigoLayout.setVisibility(View.GONE);
                        btnChangePassword.setVisibility(View.VISIBLE);
                        btnVerify.setVisibility(View.GONE);
                        tvCheckEmail.setVisibility(View.GONE);

                    },
                    error -> {

                        pDialog.dismiss();

                        NetworkResponse response = error.networkResponse;
                        if (response != null) {

                            // A not-found status is reported as an invalid code, and the user
                            // stays on the code stage to try again.
                            if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO) {
                                Snackbar.make(findViewById(R.id.root), "Invalid code", Snackbar.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ActivityRestablecerClave.this, "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(ActivityRestablecerClave.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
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

                    Map<String, String> MyData = new HashMap<>();
                    MyData.put("token", token);

                    return MyData;
                }
            };

            // Add the request to the RequestQueue.
            MySingleton.getInstance(ActivityRestablecerClave.this).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Checks run in order and stop at the first failure, with the error placed on that field and
     * focus moved there.
     */
    private boolean validateInputs() {
        // Rejects both a null Editable and empty text.
        if (etEmailToken.getText() == null || "".equals(etEmailToken.getText().toString())) {
            etEmailToken.setError(getString(R.string.please_email));
            etEmailToken.requestFocus();
            return false;
        }

        // El email que se envía es el de etEmailToken; etEmail puede estar oculto y vacío
        if (!validarEmail(etEmailToken.getText().toString())) {
            etEmailToken.setError(getString(R.string.email_not_valid));
            etEmailToken.requestFocus();
            return false;
        }

        // The null checks here let the later calls read the text directly.
        if (etPassword.getText() == null || "".equals(etPassword.getText().toString())) {
            etPassword.setError(getString(R.string.please_password));
            etPassword.requestFocus();
            return false;
        }

        if (etPasswordConfirm.getText() == null || "".equals(etPasswordConfirm.getText().toString())) {
            etPasswordConfirm.setError(getString(R.string.please_confirm_password));
            etPasswordConfirm.requestFocus();
            return false;
        }

        // Length is checked before matching; for example, "abc1234" with 7 characters fails even
        // when both fields agree.
        if (etPassword.getText().toString().length() < 8) {
            etPassword.setError(getString(R.string.please_8characters));
            etPassword.requestFocus();
            return false;
        }

        if (!etPassword.getText().toString().equals(etPasswordConfirm.getText().toString())) {
            etPasswordConfirm.setError(getString(R.string.passwords_not_match));
            etPasswordConfirm.requestFocus();
            return false;
        }

        // All checks passed; changePassword repeats only the null checks.
        return true;
    }

    /**
     * Uses the platform's general email pattern, a syntax check only.
     */
    private boolean validarEmail(String email) {

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();

    }

    private void changePassword() {

        // The null guard covers only the three inputs; the stored code is sent as it stands.
        if (etPassword.getText() != null && etPasswordConfirm.getText() != null && etEmailToken.getText() != null) {

            //Muestra loading
            displayLoader();

            String password = etPassword.getText().toString();
            String password_confirmation = etPasswordConfirm.getText().toString();
            // Taken from the final-stage email field, not from the one used to request the code.
            String email = etEmailToken.getText().toString();

            final StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_CHANGE_PASSWORD,
                    //si todo ok
                    response -> {

                        // On success the screen is finished and login opens.
                        pDialog.dismiss();

                        Toast.makeText(ActivityRestablecerClave.this, "Password changed", Toast.LENGTH_LONG).show();

                        // The application context is used to start the login activity; the intent
                        // carries no extras.
                        startActivity(new Intent(getApplicationContext(), ActivityLogin.class));
                        finish();

                    },
                    //si hay error
                    error -> {
                        pDialog.dismiss();

                        NetworkResponse response = error.networkResponse;
                        if (response != null) {

                            // A not-found status is shown as a wrong email/code pair or an expired
                            // code, and the inputs stay as typed.
                            if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO) {
                                Snackbar.make(findViewById(R.id.root), "Invalid email/code, too late?", Snackbar.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ActivityRestablecerClave.this, "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(ActivityRestablecerClave.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                        }

                    }) {
                // Same headers as the other two requests; Accept asks for a JSON response.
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
                    // The code saved by verifyCode, paired with the email and both password
                    // values.
                    MyData.put("token", code);
                    MyData.put("email", email);
                    MyData.put("password", password);
                    MyData.put("password_confirmation", password_confirmation);

                    return MyData;
                }
            };

            // Add the request to the RequestQueue.
            MySingleton.getInstance(ActivityRestablecerClave.this).addToRequestQueue(stringRequest);

        }
    }
}
