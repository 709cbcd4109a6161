/*
 * Lets a signed-in user write an offer and post it to the server, sending the user to
 * ActivityLogin when there is no Firebase user. onCreate binds the form and wires the date and
 * time buttons to picker dialogs. Each picker writes its formatted choice back into the button
 * text. onCreate also starts a GET that fills tvSubCount with the subscriber count text. Choosing
 * the publish menu item runs camposRellenados and, only when it passes, publicarOferta. That
 * method shows pDialog, converts the two button texts with formatearFecha and posts a JSON body;
 * both Volley callbacks dismiss pDialog, so it must exist before the request is queued.
 */
package com.dranovel.myantdiary;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCrearOferta extends AppCompatActivity {

    EditText etTitulo, etEnlace, etCupon, etDescripcion;
    Button btnFechaFin, btnHoraFin;
    private FirebaseAuth mAuth;

    private ProgressDialog pDialog;
    /**
     * Read once when the activity object is built, and the five fields below copy its parts. So
     * both pickers always open at the creation-time date and time, not at the value last chosen.
     */
    public final Calendar c = Calendar.getInstance();
    /**
     * Calendar.MONTH counts from 0, which is what DatePickerDialog expects, so mes is passed to
     * the picker unchanged.
     */
    final int mes = c.get(Calendar.MONTH);
    final int dia = c.get(Calendar.DAY_OF_MONTH);
    final int anio = c.get(Calendar.YEAR);
    final int hora = c.get(Calendar.HOUR_OF_DAY);
    final int minuto = c.get(Calendar.MINUTE);
    /**
     * Separator and padding pieces used to build the dd/MM/yyyy and HH:mm button texts that
     * formatearFecha later parses; changing them breaks that parse.
     */
    private final static String BARRA = "/";
    private final static String DOS_PUNTOS = ":";
    private final static String CERO = "0";
    TextView tvSubCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();
        // Without a Firebase user the method returns before setContentView, so no view field is
        // assigned on this path. The flags make ActivityLogin the root of a fresh task.
        if (mAuth.getCurrentUser() == null) {
            Intent i = new Intent(getApplicationContext(), ActivityLogin.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            return;
        }
        setContentView(R.layout.activity_crear_oferta);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        btnFechaFin = findViewById(R.id.oferta_crear_fin_fecha);
        btnHoraFin = findViewById(R.id.oferta_crear_fin_hora);
        tvSubCount = findViewById(R.id.oferta_crear_sub_count);
        etTitulo = findViewById(R.id.oferta_crear_titulo);
        etEnlace = findViewById(R.id.oferta_crear_enlace);
        etCupon = findViewById(R.id.oferta_crear_cupon);
        etDescripcion = findViewById(R.id.oferta_crear_descripcion);

        // Each picker writes into the button that was clicked, so the button text itself is the
        // stored end date or time that publicarOferta and camposRellenados read.
        btnFechaFin.setOnClickListener(this::obtenerFecha);
        btnHoraFin.setOnClickListener(this::obtenerHora);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Runs once per creation; its result only updates tvSubCount, and nothing else waits for
        // it.
        obtenerSubs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_crearoferta, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the publish item even when validation fails, so the click is consumed
        // and the field errors set by camposRellenados are what the user sees.
        if (item.getItemId() == R.id.action_publicar)
        {
            if (camposRellenados()) {
                publicarOferta();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void obtenerFecha(final View view){
        // The listener gets a 0-based month and adds one. Example: day 5 and picker month 2 become
        // "05" and "03", giving 05/03/ followed by the year, which matches the dd/MM/yyyy pattern.
        DatePickerDialog recogerFecha = new DatePickerDialog(this, (datePicker, year, month, dayOfMonth) -> {
            //Esta variable lo que realiza es aumentar en uno el mes ya que comienza desde 0 = enero
            final int mesActual = month + 1;
            //Formateo el día obtenido: antepone el 0 si son menores de 10
            String diaFormateado = (dayOfMonth < 10)? CERO + dayOfMonth:String.valueOf(dayOfMonth);
            //Formateo el mes obtenido: antepone el 0 si son menores de 10
            String mesFormateado = (mesActual < 10)? CERO + mesActual:String.valueOf(mesActual);
            //Muestro la fecha con el formato deseado
            ((Button)view).setText(String.format("%s%s%s%s%d", diaFormateado, BARRA, mesFormateado, BARRA, year));
        }, anio, mes, dia);
        //Muestro el widget
        recogerFecha.show();
    }

    private void obtenerHora(final View view){
        // The true argument selects a 24-hour dial, so hour runs 0 to 23 as the HH pattern in
        // formatearFecha expects. For example, 9 and 5 become "09:05".
        TimePickerDialog recogerHora = new TimePickerDialog(this, (timePicker, hour, minute) -> {
            //Formateo el hora obtenido: antepone el 0 si son menores de 10
            String horaFormateada =  (hour < 10)? String.valueOf(CERO + hour):String.valueOf(hour);
            //Formateo el minuto obtenido: antepone el 0 si son menores de 10
            String minutoFormateado = (minute < 10)? String.valueOf(CERO + minute):String.valueOf(minute);
            //Muestro la hora con el formato deseado
            ((Button)view).setText(String.format("%s%s%s", horaFormateada, DOS_PUNTOS, minutoFormateado));
        }, hora, minuto, true);
        recogerHora.show();
    }

    private void obtenerSubs(){
        // The uid goes in the query string, and the raw response text is shown as is in tvSubCount
        // without any parsing.
        StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, Constants.URL_GET_TOPIC_SUBSCRIBERS + "ofertas?firebase_uid=" + mAuth.getUid(),
                response -> tvSubCount.setText(response), error -> {
            NetworkResponse networkResponse = error.networkResponse;
            // A null networkResponse means no HTTP status came back, so only the generic message
            // fits. Otherwise the status picks the reaction: the authorization constant sends the
            // user to a fresh login task, status 455 has its own string, and any other status
            // shows its number.
            if (networkResponse != null) {
                if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                    Intent i = new Intent(getApplicationContext(), ActivityLogin.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_RECHAZADO)
                    Toast.makeText(this, R.string.no_shop, Toast.LENGTH_LONG).show();
                else if (networkResponse.statusCode == 455)
                    Toast.makeText(this, R.string.only_one_offer, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }){
            // Asks for JSON with the same header pair used by every request in this class.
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

    private void publicarOferta() {
        // Shown before the request is queued because both callbacks below dismiss pDialog.
        displayLoader();
        String titulo = etTitulo.getText().toString();
        String enlace = etEnlace.getText().toString();
        String cupon = etCupon.getText().toString();
        String descripcion = etDescripcion.getText().toString();
        // The date and time texts are joined with one space to fit the dd/MM/yyyy HH:mm pattern. A
        // text that does not parse yields an empty end value rather than an exception.
        String fin = formatearFecha(btnFechaFin.getText().toString() + " " + btnHoraFin.getText().toString());

        JSONObject body = new JSONObject();
        try {
            body.put("title", titulo);
            body.put("link", enlace);
            body.put("code", cupon);
            body.put("description", descripcion);
            body.put("end", fin);
            // The uid is sent inside the JSON body; no separate auth header is added by
            // getHeaders.
            body.put("firebase_uid", mAuth.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.POST, Constants.URL_CREAR_OFERTA, body,
                response -> {
                    // On success the loader closes and finish returns the user to the screen that
                    // launched this one.
                    pDialog.dismiss();
                    Toast.makeText(this, R.string.offer_published, Toast.LENGTH_LONG).show();
                    finish();
                },
                error -> {
                    // Dismissed first so every error branch leaves the screen usable. The mapping
                    // differs from obtenerSubs: here the rejected constant asks to verify the
                    // account and the not-found constant reports no shop.
                    pDialog.dismiss();
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent i = new Intent(getApplicationContext(), ActivityLogin.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }
                        else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_RECHAZADO)
                            Toast.makeText(this, R.string.verify_account, Toast.LENGTH_LONG).show();
                        else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO)
                            Toast.makeText(this, R.string.no_shop, Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(this, "Error" + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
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
        // A new dialog on each publish. setCancelable(false) stops the back button from closing
        // it, so it stays until a callback dismisses it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.publishing_offer));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private boolean camposRellenados(){
        if (etTitulo.getText().toString().equals("")) {
            etTitulo.setError(getString(R.string.please_title));
            etTitulo.requestFocus();
            return false;
        } else if (etEnlace.getText().toString().equals("")) {
            etEnlace.setError(getString(R.string.please_link));
            etEnlace.requestFocus();
            return false;
        } else if (!etEnlace.getText().toString().startsWith("http://") && !etEnlace.getText().toString().startsWith("https://")) {
            etEnlace.setError(getString(R.string.please_valid_link));
            etEnlace.requestFocus();
            return false;
        } else if (btnFechaFin.getText().toString().equals("")) {
            btnFechaFin.setError(getString(R.string.please_date));
            btnFechaFin.requestFocus();
            return false;
        } else if (btnHoraFin.getText().toString().equals("")) {
            btnHoraFin.setError(getString(R.string.please_time));
            btnHoraFin.requestFocus();
            return false;
        } else if (etDescripcion.getText().toString().equals("")) {
            etDescripcion.setError(getString(R.string.please_description));
            etDescripcion.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Parses in the device's default time zone and formats again in UTC, so the server receives
     * UTC time. In a zone two hours ahead of UTC, 09:07 becomes 07:07:00 on the same day. Any
     * failure is printed, and the empty string is returned.
     */
    public String formatearFecha(String fecha){
        String fechaFormeateada = "";
        try {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Date date = simpleDateFormat.parse(fecha);
            final SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            fechaFormeateada = outputFormat.format(date);
        } catch(Exception e){
            e.printStackTrace();
        }
        return fechaFormeateada;
    }
}
