/*
 * Shows the replies to one comment, lets the signed-in user post a new reply, and lets them delete
 * the replies they own, all over HTTP through the shared MySingleton request queue. The comment id
 * arrives as an intent extra and is combined with the Firebase uid in every request. A fetch fills
 * listaContenedor_respuesta, which the inner adapter reads by position, so posting or deleting
 * clears that list and fetches it again instead of editing it in place. Server errors share one
 * pattern: the authorization status opens the login screen with a cleared task, and other failures
 * show a toast.
 */
package com.dranovel.myantdiary;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityComentario extends AppCompatActivity {

    private EditText etInput;
    /**
     * Read from the "idComentario" extra in recibirDatos before any request is built, and used
     * both as the fetch path segment and as "comment_id" when posting.
     */
    private String idComentario;
    RecyclerView recyclerView;
    /**
     * Stays null until the first successful fetch builds it, which is why the post callback checks
     * it before notifying.
     */
    RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Shared between the network callbacks, which clear and refill it, and the adapter, which
     * reads it by position when binding.
     */
    ArrayList<ContenedorRespuesta> listaContenedor_respuesta = new ArrayList<>();
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comentario);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Must run before buscarRespuestas at the end of onCreate, since the fetch URL is built
        // from idComentario.
        recibirDatos();
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);

        mAuth = FirebaseAuth.getInstance();

        FirebaseUser currentUser = mAuth.getCurrentUser();
        // Opens the login screen with a cleared task when no user is signed in; the rest of
        // onCreate still runs and starts the fetch.
        if(currentUser == null){
            Intent intent = new Intent(this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        toolbar.setNavigationOnClickListener(v -> {
            // When this screen is the root of its task, going back would leave the app, so the
            // main activity is started first; otherwise finishing returns to the previous screen.
            if (!isTaskRoot()){
                finish();
            }
            else {
                startActivity(new Intent(getApplicationContext(),ActivityMain.class));
                finish();
            }
        });

        etInput = findViewById(R.id.comentarios_input);
        ImageButton btnEnviar = findViewById(R.id.comentarios_enviar);

        btnEnviar.setOnClickListener(v -> {
            // An empty field sends nothing; text made only of spaces is not empty and is still
            // sent.
            if (!etInput.getText().toString().isEmpty()){
                enviarComentario();
            }
        });

        buscarRespuestas();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A repeat count of zero limits the back key to its first press, so holding the key down
        // does not trigger several finishes or main-screen launches.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            onBackPressed();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (!isTaskRoot()){
            finish();
        }
        else {
            startActivity(new Intent(getApplicationContext(),ActivityMain.class));
            finish();
        }
    }

    private void recibirDatos(){
        idComentario = getIntent().getStringExtra("idComentario");
    }

    private void enviarComentario(){

        // The text is captured before the field is cleared, so the request body keeps what the
        // user typed even though the box empties at once.
        String texto = etInput.getText().toString();
        etInput.setText("");
        etInput.clearFocus();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("text", texto);
            jsonBody.put("comment_id", idComentario);
            jsonBody.put("firebase_uid", mAuth.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Constants.URL_CREAR_RESPUESTA,
                jsonBody,

                response -> {
                    // On success the list is emptied and the view notified before the fetch, so
                    // the old replies disappear until the fresh set, including the new one,
                    // arrives.
                    listaContenedor_respuesta.clear();
                    if (recyclerViewAdapter != null)
                        recyclerViewAdapter.notifyDataSetChanged();
                    buscarRespuestas();
                },
                error -> {
                    // networkResponse is null when no HTTP reply was received, such as on a
                    // timeout or no connection, and that case gets the generic error toast.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        else if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_RECHAZADO) {
                            Toast.makeText(this, R.string.verify_account, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(this, "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                }){

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Accept", "application/json");

                return headers;
            }

        };

        MySingleton.getInstance(this).addToRequestQueue(jsonObjReq);

    }

    private void buscarRespuestas(){

        // The URL is the endpoint constant followed by the comment id and a firebase_uid query
        // parameter; for an id of 42 it ends in "42?firebase_uid=" and the uid.
        StringRequest request = new StringRequest(Request.Method.GET,
                Constants.URL_BUSCAR_RESPUESTAS + idComentario + "?firebase_uid=" + mAuth.getUid(),

                response -> {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // The top-level "user_id" is the id the server reports for the caller, and
                        // each reply's "user_id" is compared with it to mark ownership.
                        String user_id_mio = jObj.getString("user_id");
                        JSONArray jsonArray = new JSONArray(jObj.getString("replies"));
                        // Cleared right before the loop so a reload replaces the list rather than
                        // appending a second copy of the same replies.
                        listaContenedor_respuesta.clear();
                        for(int i=0; i<jsonArray.length(); i++){

                            JSONObject comObj = jsonArray.getJSONObject(i);

                            // Each reply needs all six fields; if any one is missing, getString
                            // throws, the loop stops, and the catch below shows the generic error.
                            String id = comObj.getString("id");
                            String texto = comObj.getString("text");
                            String fecha = comObj.getString("created_at");
                            String user = comObj.getString("user");
                            String user_id_recv = comObj.getString("user_id");

                            String verified = comObj.getString("verified");

                            // Only the exact string "1" counts as verified, and then a heavy check
                            // mark is appended to the display name.
                            if (verified.equals("1")){
                                user = user + "\u2714";
                            }

                            boolean owner = false;

                            if (user_id_mio.equals(user_id_recv))
                                owner = true;

                            ContenedorRespuesta cr = new ContenedorRespuesta(id, texto, fecha, user, user_id_recv, owner);
                            listaContenedor_respuesta.add(cr);
                        }

                        // A new adapter is attached after every successful load, so the view
                        // always reads the list as just rebuilt.
                        recyclerView = findViewById(R.id.recycler_view);
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                        recyclerView.setAdapter(recyclerViewAdapter);
                        recyclerView.setHasFixedSize(true);

                    }
                    catch (JSONException e){
                        e.printStackTrace();
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    NetworkResponse response = error.networkResponse;
                    if (response != null){
                        // Only the authorization status is handled specially here; every other
                        // HTTP status is shown in a toast as "Error" followed by the code.
                        if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION){

                            Intent intent = new Intent(this, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(this,"Error" + response.statusCode,Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                }){
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");

                return headers;
            }

        };


        MySingleton.getInstance(this).addToRequestQueue(request);

    }

    /**
     * The delete button exists only on bound cards, so by the time this runs a fetch has already
     * set recyclerViewAdapter.
     */
    private void eliminarRespuesta(String id_respuesta){

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("reply_id", id_respuesta);
            jsonBody.put("firebase_uid", mAuth.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Constants.URL_ELIMINAR_RESPUESTA,
                jsonBody,
                response -> {
                    // Clears and refetches as posting does, then confirms the deletion with a
                    // snackbar anchored to the list.
                    listaContenedor_respuesta.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                    buscarRespuestas();
                    Snackbar.make(findViewById(R.id.recycler_view), R.string.reply_deleted,
                            Snackbar.LENGTH_LONG).show();
                },
                error -> {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        else if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_RECHAZADO) {
                            Toast.makeText(this, R.string.verify_account, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(this, "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                }){

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Accept", "application/json");

                return headers;
            }

        };

        MySingleton.getInstance(this).addToRequestQueue(jsonObjReq);

    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder>{

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            return new RecyclerViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            // Position indexes straight into the shared list, so getItemCount and this lookup stay
            // in step only while callbacks notify after each clear.
            ContenedorRespuesta item = listaContenedor_respuesta.get(position);
            CardView mCardView = holder.mCardView;

            TextView tvTexto = mCardView.findViewById(R.id.card_respuesta_texto);
            tvTexto.setText(item.getTexto());

            TextView tvFecha = mCardView.findViewById(R.id.card_respuesta_fecha);
            // Converts the server's timestamp string to a Date; a string that cannot be parsed
            // becomes null, and getRelativeTime shows it as empty.
            Date comentFecha = formatearFecha(item.getFecha());
            CharSequence fechaMostrar = getRelativeTime(comentFecha);
            tvFecha.setText(fechaMostrar);

            TextView tvUser = mCardView.findViewById(R.id.card_respuesta_usuario);
            tvUser.setText(item.getUser());

            boolean mio = item.getOwner();
            String userId = item.getUser_id();
            // The owner flag decides where a tap on the name goes: the user's own profile screen,
            // or the other user's profile with their id passed as "user_id".
            tvUser.setOnClickListener(view -> {
                if(mio){
                    Intent intent = new Intent(getApplicationContext(), ActivityMiPerfil.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(getApplicationContext(), ActivityPerfil.class);
                    intent.putExtra("user_id", userId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });

            // Visibility is set in both branches because holders are reused; a card once bound to
            // an owned reply would otherwise keep its delete button for someone else's reply.
            if (item.getOwner()){
                ImageButton btn = mCardView.findViewById(R.id.card_respuesta_eliminar);
                btn.setVisibility(View.VISIBLE);

                btn.setOnClickListener(v -> popUp(item.getId()));
            } else
                mCardView.findViewById(R.id.card_respuesta_eliminar).setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return listaContenedor_respuesta.size();
        }
    }

    /**
     * Inflates the reply card with attachToRoot false, since the RecyclerView adds the view to
     * itself.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;
        private RecyclerViewHolder(LayoutInflater li, ViewGroup parent){
            super(li.inflate(R.layout.card_view_respuesta, parent,false));
            mCardView = itemView.findViewById(R.id.card_container_respuesta);

        }
    }

    /**
     * Deletion waits for the positive button; the negative button has an empty handler and only
     * closes the dialog.
     */
    public void popUp(String id_respuesta){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.confirm_delete_reply))
                .setPositiveButton(R.string.remove, (dialog, id) -> eliminarRespuesta(id_respuesta))
                .setNegativeButton(R.string.cancelar, (dialog, id) ->  {

                });
        builder.create();
        builder.show();
    }

    // Parses a UTC timestamp and re-reads it in the device's default time zone
    public Date formatearFecha(String fecha){

        Date date;

        try {

            // The first formatter reads the server's text as UTC wall-clock time in the
            // "yyyy-MM-dd HH:mm:ss" pattern; text that does not match throws and falls through to
            // the null return.
            DateFormat datetmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            datetmp.setTimeZone(TimeZone.getTimeZone("UTC"));

            date = datetmp.parse(fecha);

            SimpleDateFormat finalDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            finalDf.setTimeZone(TimeZone.getDefault());

            // Formats the instant in the device zone and parses it back in that same zone, so the
            // returned Date stays on whole seconds.
            date = finalDf.parse(finalDf.format(date));

            return date;


        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private CharSequence getRelativeTime(Date date) {
        if (date == null) return "";   // a date formatearFecha could not read shows nothing
        long now = System.currentTimeMillis();
        CharSequence timeAgo;
        long dateTime = date.getTime();

        // Gaps of one minute or less in either direction show "Justo ahora"; a reply 30 seconds
        // old gets that text, while one 5 minutes old gets an abbreviated span rounded to minutes.
        if (Math.abs(now - dateTime) > DateUtils.MINUTE_IN_MILLIS) {
            // Passing MINUTE_IN_MILLIS as the smallest unit keeps the result from showing seconds,
            // and the date flags show a numeric date with its year once the span grows too large
            // for a relative phrase.
            timeAgo = DateUtils.getRelativeTimeSpanString(dateTime, now, DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        }
        else {
            timeAgo = "Justo ahora";
        }

        return timeAgo;
    }

}
