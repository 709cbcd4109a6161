/*
 * Shows one offer whose id comes from the "ID_oferta" extra. After the sign-in and id checks,
 * buscarOferta fetches the offer, and mostrarOferta fills the views. The role, coupon and link
 * views are shown only when the data has them, and the content container is revealed only after
 * everything is filled. Back navigation goes through onBackPressed, which opens ActivityMain first
 * when this screen is the root of its task, so leaving never closes the app outright. formatearFin
 * turns the end date into a local date and time.
 */
package com.dranovel.myantdiary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOferta extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private String idOferta;
    private ProgressBar progressBar;
    private LinearLayout contenido;
    private ImageView ivLogo;
    private TextView tvTienda, tvRole, tvTitulo, tvFin, tvDescripcion, tvCupon;
    private MaterialButton btnEnlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oferta);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Reads the id before the sign-in check; the id is only validated later, after the views
        // are bound.
        recibirDatos();

        // Comprobar si el usuario está registrado o no
        mAuth = FirebaseAuth.getInstance();
        if (mAuth.getCurrentUser() == null) {
            Intent intent = new Intent(this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        progressBar = findViewById(R.id.oferta_progress);
        contenido = findViewById(R.id.oferta_contenido);
        ivLogo = findViewById(R.id.oferta_logo);
        tvTienda = findViewById(R.id.oferta_tienda);
        tvRole = findViewById(R.id.oferta_role);
        tvTitulo = findViewById(R.id.oferta_titulo);
        tvFin = findViewById(R.id.oferta_fin);
        tvDescripcion = findViewById(R.id.oferta_descripcion);
        tvCupon = findViewById(R.id.oferta_cupon);
        btnEnlace = findViewById(R.id.oferta_enlace);

        // A missing or empty id shows the not-found toast and closes the screen without sending
        // any request.
        if (idOferta == null || idOferta.isEmpty()) {
            Toast.makeText(this, R.string.oferta_no_encontrada, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        buscarOferta();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press of the back key goes through onBackPressed so the task-root rule
        // applies; repeated key events fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Abierta desde un enlace o una notificación: volver a la pantalla principal
        if (!isTaskRoot()) {
            finish();
        } else {
            // Starts the main screen before finishing, so closing a screen opened at the root of
            // its task does not leave the app.
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            startActivity(intent);
            finish();
        }
    }

    private void recibirDatos() {
        Intent intent = getIntent();
        idOferta = intent.getStringExtra("ID_oferta");
    }

    private void buscarOferta() {
        // The offer id is URL-encoded so any character in it stays inside the query parameter.
        String url = Constants.URL_BUSCAR_OFERTA + "?offer_id=" + Uri.encode(idOferta) + "&firebase_uid=" + mAuth.getUid();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // The spinner is hidden in both outcomes. On a parse error the content stays
                    // hidden, because only mostrarOferta reveals it.
                    progressBar.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        mostrarOferta(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(this, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO) {
                            Toast.makeText(this, R.string.oferta_no_encontrada, Toast.LENGTH_LONG).show();
                            // A not-found offer closes the screen through the same task-root rule
                            // as the back button.
                            onBackPressed();
                        } else {
                            Toast.makeText(this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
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

    private void mostrarOferta(JSONObject oferta) throws JSONException {
        // The keys read with getString are required, and a missing one throws to the catch in
        // buscarOferta with nothing revealed. Description, code and link use optString and may be
        // absent.
        ContenedorOferta contenedor = new ContenedorOferta(oferta.getString("id"), oferta.getString("title"),
                oferta.getString("shop"), oferta.getString("logo"), oferta.getString("end"), oferta.getString("role"));

        tvTitulo.setText(contenedor.getTitulo());
        tvTienda.setText(contenedor.getTienda());
        tvFin.setText(String.format(getString(R.string.oferta_fin), formatearFin(contenedor.getFecha_fin())));
        tvDescripcion.setText(oferta.optString("description", ""));

        // "basic", "standard" and "unlimited" show the store label, and "staff" shows the staff
        // label. Any other role leaves tvRole as the layout defines it.
        switch (contenedor.getRole()) {
            case "basic":
            case "standard":
            case "unlimited":
                tvRole.setText(R.string.store);
                tvRole.setVisibility(View.VISIBLE);
                break;
            case "staff":
                tvRole.setText(R.string.staff);
                tvRole.setVisibility(View.VISIBLE);
                break;
        }

        String cupon = oferta.optString("code", "");
        // optString returns the text "null" for a JSON null, so {"code": null} gives "null" and
        // the coupon stays hidden, just as it does for a missing key.
        if (!cupon.isEmpty() && !cupon.equals("null")) {
            tvCupon.setText(String.format(getString(R.string.oferta_cupon), cupon));
            tvCupon.setVisibility(View.VISIBLE);
        }

        String enlace = oferta.optString("link", "");
        // Same check as the coupon. The button opens the link with ACTION_VIEW, so the system
        // picks which app handles it.
        if (!enlace.isEmpty() && !enlace.equals("null")) {
            btnEnlace.setVisibility(View.VISIBLE);
            btnEnlace.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(enlace))));
        }

        Glide.with(this).load(contenedor.getLogo())
                .placeholder(R.drawable.placeholder_image).into(ivLogo);

        // Revealed last, so the user never sees half-filled views.
        contenido.setVisibility(View.VISIBLE);
    }

    // Fecha de fin (UTC, yyyy-MM-dd HH:mm:ss) en la hora local del dispositivo
    private String formatearFin(String fin) {
        // When Functions.formatearFecha returns null, the raw server string is shown unchanged.
        Date fecha = Functions.formatearFecha(fin);
        if (fecha == null) {
            return fin;
        }
        // Short date and time in the device's default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(fecha);
    }
}
