/*
 * Shows and edits the signed-in user's profile, and deletes the account on request. buscarUsuario
 * fetches the user once and fills the text views. Each card opens alertDialog for one field, and
 * its OK handler checks the value and writes it into the matching text view before calling
 * saveAccount. The text views are the shared state: saveAccount reads all of them, so every save
 * posts the whole profile, not just the edited field. The delete card goes through popUp's
 * confirmation to eliminarCuenta, which signs out of Firebase and restarts at ActivityLogin once
 * the server accepts.
 */
package com.dranovel.myantdiary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCuenta extends AppCompatActivity {

    /**
     * Each CardView opens the editor for the TextView with the matching suffix; cvEliminar has no
     * TextView and opens the delete confirmation instead.
     */
    CardView cvYoutube, cvInstagram, cvTwitter, cvFacebook, cvSnapchat, cvUsername, cvFullname, cvGender, cvWeb, cvEliminar;
    TextView tvUsername, tvFullname, tvGender, tvWeb, tvYoutube, tvInstagram, tvTwitter, tvFacebook, tvSnapchat;
    /**
     * Created by displayLoader and dismissed by both saveAccount callbacks.
     */
    ProgressDialog pDialog;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();
        // Returns before setContentView when no Firebase user exists, so none of the view fields
        // are set on this path. The flags start ActivityLogin as the root of a fresh task.
        if (mAuth.getCurrentUser() == null) {
            Intent i = new Intent(getApplicationContext(), ActivityLogin.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            return;
        }
        setContentView(R.layout.activity_cuenta);
        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        tvUsername = findViewById(R.id.account_username);
        cvUsername = findViewById(R.id.card_view_username);

        cvFullname = findViewById(R.id.card_view_fullname);
        tvFullname = findViewById(R.id.account_fullname);

        cvGender = findViewById(R.id.card_view_gender);
        tvGender = findViewById(R.id.account_gender);

        cvWeb = findViewById(R.id.card_view_web);
        tvWeb = findViewById(R.id.account_web);

        cvYoutube = findViewById(R.id.card_view_youtube);
        tvYoutube = findViewById(R.id.account_youtube);

        cvInstagram = findViewById(R.id.card_view_instagram);
        tvInstagram = findViewById(R.id.account_instagram);

        cvTwitter = findViewById(R.id.card_view_twitter);
        tvTwitter = findViewById(R.id.account_twitter);

        cvFacebook = findViewById(R.id.card_view_facebook);
        tvFacebook = findViewById(R.id.account_facebook);

        cvSnapchat = findViewById(R.id.card_view_snapchat);
        tvSnapchat = findViewById(R.id.account_snapchat);

        cvEliminar = findViewById(R.id.card_view_eliminar);

        // The texts it writes into the views are what saveAccount posts later, since the views are
        // the only copy of the profile this screen keeps.
        buscarUsuario();

        cvUsername.setOnClickListener(v -> alertDialog(getString(R.string.username),getString(R.string.username)));
        cvFullname.setOnClickListener(v -> alertDialog(getString(R.string.fullname),getString(R.string.fullname)));
        cvGender.setOnClickListener(v -> alertDialog(getString(R.string.gender),getString(R.string.gender)));
        cvWeb.setOnClickListener(v -> alertDialog(getString(R.string.webpage),getString(R.string.webpage)));
        cvYoutube.setOnClickListener(v -> alertDialog("YouTube","https://"));
        cvInstagram.setOnClickListener(v -> alertDialog("Instagram","https://"));
        cvTwitter.setOnClickListener(v -> alertDialog("Twitter","https://"));
        cvFacebook.setOnClickListener(v -> alertDialog("Facebook","https://"));
        cvSnapchat.setOnClickListener(v -> alertDialog("Snapchat","https://"));
        cvEliminar.setOnClickListener(v -> popUp());
    }

    private void alertDialog(String titulo, String hint) {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View v;
        // Gender gets the spinner layout and every other title gets the text layout. Titles are
        // compared with the same resource strings passed in from onCreate.
        if(titulo.equals(getText(R.string.gender).toString()))
            v = inflater.inflate(R.layout.dialog_spinner, null);
        else
            v = inflater.inflate(R.layout.dialog_edittext, null);
        dialogo.setView(v);

        TextView tvTitle = v.findViewById(R.id.titulo);
        tvTitle.setText(titulo);
        EditText et = v.findViewById(R.id.edittext);
        // Only one of et and spinner exists in the inflated layout, and findViewById returns null
        // for the other. That is why the hint is set only when the title is not gender.
        Spinner spinner = v.findViewById(R.id.spinner_gender);
        if (!titulo.equals(getText(R.string.gender).toString()))
            et.setHint(hint);

        dialogo.setPositiveButton("OK", (dialog, id) -> {

            // link holds the entered value for every field, not only URLs, and decides at the end
            // whether saveAccount runs.
            String link;
            if(titulo.equals(getText(R.string.gender).toString())) { // gender
                tvGender.setText(spinner.getSelectedItem().toString());
                link = spinner.getSelectedItem().toString();
            }
            else
                link = et.getText().toString();

            if(titulo.equals(getText(R.string.webpage).toString())) { // web
                if(link.startsWith("https://")) {
                    tvWeb.setText(et.getText().toString());
                } else {
                    Snackbar.make(findViewById(R.id.root), "Error: https://?", Snackbar.LENGTH_LONG).show();
                    return;
                }
            }

            // Full name and username take the text with no check, empty text included.
            if(titulo.equals(getText(R.string.fullname).toString()))
                tvFullname.setText(et.getText().toString());

            if(titulo.equals(getText(R.string.username).toString()))
                tvUsername.setText(et.getText().toString());

            switch (titulo){
                case "YouTube":
                    if(link.startsWith("https://")) {
                        tvYoutube.setText(link);
                    } else {
                        Snackbar.make(findViewById(R.id.root), "Error: https://?", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case "Instagram":
                    if(link.startsWith("https://")) {
                        tvInstagram.setText(link);
                    } else {
                        Snackbar.make(findViewById(R.id.root), "Error: https://?", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case "Twitter":
                    if(link.startsWith("https://")) {
                        tvTwitter.setText(link);
                    } else {
                        Snackbar.make(findViewById(R.id.root), "Error: https://?", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case "Facebook":
                    if(link.startsWith("https://")) {
                        tvFacebook.setText(link);
                    } else {
                        Snackbar.make(findViewById(R.id.root), "Error: https://?", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case "Snapchat":
                    if(link.startsWith("https://")) {
                        tvSnapchat.setText(link);
                    } else {
                        Snackbar.make(findViewById(R.id.root), "Error: https://?", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    break;
            }

            // An empty value skips the request. For username or full name the view was already set
            // to the blank text above, so that blank goes out with the next save of any field.
            if(!link.isEmpty())
                saveAccount();
        });

        dialogo.setNegativeButton(R.string.cancelar, (dialog, id) -> dialog.cancel());

        dialogo.create();
        dialogo.show();

    }

    private void saveAccount() {
        displayLoader();

        // Only social links with text are added; empty ones are left out of the object rather than
        // sent as empty strings.
        JSONObject social = new JSONObject();
        try {
            if (!tvYoutube.getText().toString().isEmpty())
                social.put("youtube", tvYoutube.getText().toString());
            if (!tvInstagram.getText().toString().isEmpty())
                social.put("instagram", tvInstagram.getText().toString());
            if (!tvTwitter.getText().toString().isEmpty())
                social.put("twitter", tvTwitter.getText().toString());
            if (!tvFacebook.getText().toString().isEmpty())
                social.put("facebook", tvFacebook.getText().toString());
            if (!tvSnapchat.getText().toString().isEmpty())
                social.put("snapchat", tvSnapchat.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject body = new JSONObject();
        try {
            // The profile fields are sent exactly as the views show them, empty strings included,
            // with the social object nested under the social key.
            body.put("username", tvUsername.getText().toString());
            body.put("fullname", tvFullname.getText().toString());
            body.put("gender", tvGender.getText().toString());
            body.put("web_page", tvWeb.getText().toString());
            body.put("social", social);
            body.put("firebase_uid", mAuth.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.POST, Constants.URL_GUARDAR_CUENTA, body,
                response -> {
                    // The loader closes first. A reply whose message is User exists reports a
                    // taken username, and any other message reports success. A reply without a
                    // message key only prints the JSONException, so no snackbar appears.
                    pDialog.dismiss();
                    try {
                        if(response.getString("message").equals("User exists"))
                            Snackbar.make(findViewById(R.id.root), "Username already exists", Snackbar.LENGTH_LONG).show();
                        else
                            Snackbar.make(findViewById(R.id.root), "Account saved", Snackbar.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // With no HTTP status only the generic error fits. The authorization constant
                    // restarts at login, the rejected constant asks to verify the account, and any
                    // other status shows its number.
                    pDialog.dismiss();
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent i = new Intent(getApplicationContext(), ActivityLogin.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }
                        else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_RECHAZADO)
                            Snackbar.make(findViewById(R.id.root), R.string.verify_account, Snackbar.LENGTH_LONG).show();
                        else
                            Snackbar.make(findViewById(R.id.root),"Error " + networkResponse.statusCode, Snackbar.LENGTH_LONG).show();
                    } else
                        Snackbar.make(findViewById(R.id.root), R.string.unknown_error, Snackbar.LENGTH_LONG).show();
                }){

            @Override
            public Map<String, String> getHeaders(){
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void displayLoader() {
        // Rebuilt on each save. It is not cancelable, so it stays until a saveAccount callback
        // dismisses it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.saving_data));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void buscarUsuario() {

        // The uid is passed as a query parameter, and the reply is read as text and parsed by hand
        // below.
        StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, Constants.URL_GET_USER + "?firebase_uid=" + mAuth.getUid(),
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);

                        // name is written without a null check, unlike the fields after it.
                        tvUsername.setText(jsonResponse.getString("name"));
                        // Compared with the text "null" because getString turns a JSON null into
                        // that word. Such fields keep whatever text the layout gave them.
                        if (!jsonResponse.getString("fullname").equals("null"))
                            tvFullname.setText(jsonResponse.getString("fullname"));
                        if (!jsonResponse.getString("gender").equals("null"))
                            tvGender.setText(jsonResponse.getString("gender"));
                        if (!jsonResponse.getString("web_page").equals("null"))
                            tvWeb.setText(jsonResponse.getString("web_page"));
                        // social_networks arrives as a string holding JSON. It is parsed as an
                        // object only when it is not "null", empty or "[]", and only the five
                        // known keys are read from it.
                        if (!jsonResponse.getString("social_networks").equals("null") && !jsonResponse.getString("social_networks").equals("") && !jsonResponse.getString("social_networks").equals("[]")) {
                            String socialNetworks = jsonResponse.getString("social_networks");

                            final JSONObject social = new JSONObject(socialNetworks);

                            if (social.has("youtube"))
                                tvYoutube.setText(social.getString("youtube"));
                            if (social.has("instagram"))
                                tvInstagram.setText(social.getString("instagram"));
                            if (social.has("twitter"))
                                tvTwitter.setText(social.getString("twitter"));
                            if (social.has("facebook"))
                                tvFacebook.setText(social.getString("facebook"));
                            if (social.has("snapchat"))
                                tvSnapchat.setText(social.getString("snapchat"));
                        }
                    } catch (Exception e) {
                        // Any parse or lookup failure stops filling at that point, leaving the
                        // earlier fields set and the later ones unchanged.
                        e.printStackTrace();
                    }
                }, error -> {
            // Only the authorization status is mapped. Other statuses show their number after
            // Error, and a missing response shows the generic message.
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                    Intent i = new Intent(ActivityCuenta.this, ActivityLogin.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else
                    Snackbar.make(findViewById(R.id.root), "Error" + networkResponse.statusCode, Snackbar.LENGTH_LONG).show();
            } else
                Snackbar.make(findViewById(R.id.root), R.string.unknown_error, Snackbar.LENGTH_LONG).show();
        }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    public void popUp(){
        // Uses the platform AlertDialog rather than the androidx one in alertDialog. The cancel
        // handler is empty because the dialog closes itself when either button is pressed.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_delete_account)
                .setPositiveButton(R.string.remove, (dialog, id) -> eliminarCuenta())
                .setNegativeButton(R.string.cancelar, (dialog, id) -> {
                });
        builder.create();
        builder.show();
    }

    void eliminarCuenta(){

        // A form POST whose only field, firebase_uid, comes from getParams below.
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, Constants.URL_ELIMINAR_CUENTA,
                response -> {
                    // The local Firebase sign-out happens only after the server accepts the
                    // request. The flags then clear the task so back cannot return to this screen.
                    mAuth.signOut();
                    Intent i = new Intent(this, ActivityLogin.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }, error -> {
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                // On the authorization status the user is sent to login without a local sign-out.
                // Other failures leave the account and the session as they were.
                if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                    Intent i = new Intent(this, ActivityLogin.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else
                    Snackbar.make(findViewById(R.id.root),"Error" + networkResponse.statusCode, Snackbar.LENGTH_LONG).show();
            } else
                Snackbar.make(findViewById(R.id.root), R.string.unknown_error, Snackbar.LENGTH_LONG).show();
        }){
            @Override
            public Map<String, String> getHeaders(){
                HashMap<String, String> headers = new HashMap<>();
                // The body is the form that getParams builds.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            public Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("firebase_uid", mAuth.getUid());
                return params;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(request);
    }
}
