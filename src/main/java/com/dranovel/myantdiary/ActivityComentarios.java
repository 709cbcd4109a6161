/*
 * Shows the comments of one day, whose id comes from the "idDia" intent extra, and lets the
 * signed-in Firebase user post, delete and open replies to comments. onCreate reads the extra
 * before the first fetch, because every request URL or body carries idDia and the current user's
 * Firebase uid; a user who is not signed in is sent to login before any request is made.
 * buscarComentarios fetches the comments into listaContenedor_comentario, which the inner adapter
 * reads by position. Posting and deleting each send a JSON POST, and on success they clear that
 * list, notify the adapter and fetch again. The progress dialog in pDialog is shared: each fetch
 * opens it, and the response handlers close it.
 */
package com.dranovel.myantdiary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityComentarios extends AppCompatActivity {

    /**
     * Backing list for the adapter, shared by every fetch and both POST handlers; it is cleared
     * before each refill so entries never duplicate.
     */
    ArrayList<ContenedorComentario> listaContenedor_comentario = new ArrayList<ContenedorComentario>();
    /**
     * Stays null until the first fetch that returns at least one comment; each such fetch then
     * replaces it with a new adapter.
     */
    RecyclerViewAdapter recyclerViewAdapter;
    RecyclerView recyclerView;
    /**
     * Day id from the launching intent; if the extra is missing it is null, and string
     * concatenation puts "null" into the fetch URL.
     */
    private String idDia;
    /**
     * Replaced on every fetch by displayLoader and dismissed by the success and error handlers.
     */
    private ProgressDialog pDialog;
    private FirebaseAuth mAuth;
    private EditText etInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comentarios);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        // Must run before buscarComentarios at the end of onCreate, because the fetch URL is built
        // from idDia.
        recibirDatos();
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.arrow_back);

        // Comprobar si el usuario está registrado o no
        mAuth = FirebaseAuth.getInstance();
        // With no signed-in user, login opens on a cleared task, and the return skips the
        // listeners and the fetch, so no request goes out with a null uid.
        if( mAuth.getCurrentUser() == null ) {
            Intent intent = new Intent(this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        // When other activities are below this one, finishing returns to them; as task root, the
        // main screen is opened first so that leaving does not close the app.
        toolbar.setNavigationOnClickListener(v -> {
            if( !isTaskRoot() ) {
                finish();
            } else {
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                startActivity(intent);
                finish();
            }
        });

        etInput = findViewById(R.id.comentarios_input);

        ImageButton enviar = findViewById(R.id.comentarios_enviar);
        enviar.setOnClickListener(v -> {
            // Only a completely empty input is ignored; whitespace-only text is still sent because
            // it is not trimmed.
            if(!etInput.getText().toString().isEmpty())
                enviarComentario();
        });

        buscarComentarios();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event goes to onBackPressed; auto-repeat events from a held key
        // fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if( !isTaskRoot() ) {
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            startActivity(intent);
            finish();
        }
    }

    private void recibirDatos() {
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent; nothing here checks for that.
        idDia = intent.getStringExtra("idDia");
    }

    // Muestra un cargador mientras esperamos la información
    private void displayLoader() {
        // Dismisses any loader that is still showing before a new one is made, so overlapping
        // fetches don't leave a dialog open on screen.
        if( pDialog != null )
            pDialog.dismiss();
        pDialog = new ProgressDialog(ActivityComentarios.this);
        pDialog.setMessage("Obteniendo datos...");
        pDialog.setIndeterminate(false);
        // The user cannot dismiss the loader; it stays until a fetch handler dismisses it.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void enviarComentario() {
        // Obtenemos los datos introducidos
        final String texto = etInput.getText().toString();

        // The input is emptied before the request is sent, and no handler puts the text back if
        // the POST fails.
        etInput.setText("");
        etInput.clearFocus();

        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("text", texto);
            jsonObject.put("day_id", idDia);
            // The server is sent the comment text, the day it belongs to and the author's Firebase
            // uid.
            jsonObject.put("firebase_uid", mAuth.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, Constants.URL_CREAR_COMENTARIO, jsonObject,
                        response -> {
                            // The list is cleared and the adapter notified before the refetch, so
                            // the rows disappear at once. The null check covers the case where no
                            // adapter exists yet, for example a first comment on a day that had
                            // none.
                            listaContenedor_comentario.clear();
                            if( recyclerView != null )
                                recyclerViewAdapter.notifyDataSetChanged();
                            // The server's reply body is not read; the full list is fetched again
                            // to show the new comment.
                            buscarComentarios();
                            Snackbar.make(findViewById(R.id.recycler_view), R.string.comment_published, Snackbar.LENGTH_LONG).show();
                        },
                        error -> {
                            // Only the fetch opens pDialog, so this dismisses the dialog left by
                            // the last fetch.
                            pDialog.dismiss();
                            NetworkResponse networkResponse = error.networkResponse;
                            if( networkResponse != null ) {
                                // An authorization failure sends the user to login on a cleared
                                // task. A rejection asks the user to verify the account, any other
                                // status shows its code, and a missing response, as with no
                                // network, shows a generic error.
                                if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                                    Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_RECHAZADO) {
                                    Toast.makeText(this, R.string.verify_account, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                            }
                        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // Unlike the GET, this request also sends X-Requested-With, as the delete request
                // does.
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        // Sin reintentos, para que el comentario no se envíe dos veces
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes on the app-wide queue from MySingleton; its listeners run on the main
        // thread, so they can touch views.
        MySingleton.getInstance(ActivityComentarios.this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * The URL has the form base + idDia + "?firebase_uid=" + uid. The response holds the current
     * user's "user_id" and a "comments" array, and each comment's user_id is compared with it to
     * decide ownership.
     */
    private void buscarComentarios() {
        // Opening the loader here means every path into a fetch (onCreate, post, delete) shows it
        // until the response arrives.
        displayLoader();

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                (Constants.URL_BUSCAR_COMENTARIOS + idDia + "?firebase_uid=" + mAuth.getUid()),
                response -> {
                    pDialog.dismiss();
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // The server's id for the current user, which is compared with each
                        // comment's user_id further down.
                        String user_id = jsonResponse.getString("user_id");
                        // getString on a JSON array returns its text, and an empty array's text is
                        // "[]", so this is the empty check; the text is then parsed again as an
                        // array.
                        if( !jsonResponse.getString("comments").equals("[]") ) {
                            TextView tvNoComments = findViewById(R.id.tvNoComments);
                            tvNoComments.setVisibility(View.GONE);
                            JSONArray jsonarray = new JSONArray(jsonResponse.getString("comments"));
                            // Clearing here, not just in the POST handlers, keeps a repeated fetch
                            // from adding every comment twice.
                            listaContenedor_comentario.clear();

                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject jsonobject = jsonarray.getJSONObject(i);
                                String id = jsonobject.getString("id");
                                String texto = jsonobject.getString("text");
                                String fecha = jsonobject.getString("created_at");
                                String user = jsonobject.getString("user");
                                String user_id_cont = jsonobject.getString("user_id");
                                String replies = jsonobject.getString("replies");
                                boolean owner;
                                // A "verified" value of "1" appends a check mark to the display
                                // name; other values leave the name as it is.
                                if( jsonobject.getString("verified").equals("1") )
                                    user += "✔";
                                // An exact string match makes the comment the viewer's own. That
                                // shows its delete button and makes its author name open the
                                // viewer's own profile.
                                if( user_id.equals(user_id_cont) )
                                    owner = true;
                                else
                                    owner = false;
                                ContenedorComentario coment = new ContenedorComentario(id, texto, fecha, user, user_id_cont, owner, replies);
                                listaContenedor_comentario.add(coment);
                            }
                            //Cargamos la vista
                            recyclerView = findViewById(R.id.recycler_view);
                            // Each fetch builds and attaches a new adapter, so the view shows the
                            // refilled list without a separate notify call.
                            recyclerViewAdapter = new RecyclerViewAdapter();
                            // Se usará un LinearLayout
                            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                            // Conectamos al adaptador con la vista
                            recyclerView.setAdapter(recyclerViewAdapter);

                            // The row count changing does not resize the RecyclerView itself,
                            // which lets it skip re-measuring.
                            recyclerView.setHasFixedSize(true);
                        } else {
                            // No list is cleared on this path. After the last comment is deleted,
                            // eliminarComentario has already cleared and notified, so the empty
                            // recycler sits behind the "no comments" text.
                            TextView tvNoComments = findViewById(R.id.tvNoComments);
                            tvNoComments.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        // A missing field or malformed JSON ends parsing. The loader is already
                        // dismissed, and entries added before the failure stay in the list without
                        // a new adapter being attached.
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Unlike the POST handlers, this one has no separate case for a rejected
                    // account.
                    pDialog.dismiss();
                    NetworkResponse networkResponse = error.networkResponse;
                    if( networkResponse != null ) {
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
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // Uses the activity as context for the singleton, while the POST methods pass
        // ActivityComentarios.this; both are the same instance.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Sends the comment id and the uid; whether deletion is allowed is decided by the server. The
     * success path mirrors enviarComentario.
     */
    private void eliminarComentario(final String idComentario) {
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("comment_id", idComentario);
            jsonObject.put("firebase_uid", mAuth.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, Constants.URL_ELIMINAR_COMENTARIO, jsonObject,
                        response -> {
                            listaContenedor_comentario.clear();
                            // No null check here: in the shown code this runs only from a delete
                            // button bound by the adapter, so recyclerViewAdapter already exists.
                            recyclerViewAdapter.notifyDataSetChanged();
                            buscarComentarios();
                            Snackbar.make(findViewById(R.id.recycler_view), R.string.comment_removed, Snackbar.LENGTH_LONG).show();
                        },
                        error -> {
                            pDialog.dismiss();
                            NetworkResponse networkResponse = error.networkResponse;
                            if( networkResponse != null ) {
                                if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                                    Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_RECHAZADO) {
                                    Toast.makeText(this, R.string.verify_account, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                            }
                        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        // Unlike the create request, this keeps Volley's default retry count, so a delete may be
        // sent again after a failed attempt.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(ActivityComentarios.this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Deletion happens only through the positive button. The negative button's empty handler just
     * lets the dialog close.
     */
    public void popUp(final String idComentario) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(R.string.confirm_delete_comment)
                .setPositiveButton(R.string.remove,
                        (dialog, which) -> eliminarComentario(idComentario))
                .setNegativeButton(R.string.cancelar,
                        (dialog, which) -> {
                        });

        // Crea el diálogo
        builder.create();
        // Muestra el diálogo
        builder.show();
    }

    /**
     * Parses the server's UTC "yyyy-MM-dd HH:mm:ss" text, then formats it and parses it back in
     * the device zone, which leaves the same instant. For example, 12:00:00 UTC on a UTC+2 device
     * becomes 14:00:00 local time. Any parse failure returns null.
     */
    public Date formatearFecha(String s) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = sdf.parse(s);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getDefault());
            date = formatter.parse(formatter.format(date));
        } catch ( Exception e ){
            e.printStackTrace();
            date = null;
        }

        return date;
    }

    /**
     * Gaps of one minute or less in either direction show "Justo ahora". Longer gaps go to
     * DateUtils at minute resolution: for example, 90 s ago gives 90000 > 60000 ms, so a
     * minute-based relative string. Times far enough back fall back to a numeric date with the
     * year, as the flags request.
     */
    private CharSequence getRelativeTime( Date date ) {
        if (date == null) return "";   // a date formatearFecha could not read shows nothing
        long time = System.currentTimeMillis();
        if( Math.abs(time - date.getTime()) > DateUtils.MINUTE_IN_MILLIS ) {
            return DateUtils.getRelativeTimeSpanString(date.getTime(), time, DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        } else {
            return "Justo ahora";
        }
    }

    // ****************************************************************************************
    // *************************    ADAPTADOR RECYCLER   ***************************************
    // ****************************************************************************************

    //Usa una clase interna para ViewHolder
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
        //Se infla el layout card_view_comentario para cada RecyclerViewHolder
        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates from the application context rather than the activity.
            LayoutInflater inflater = LayoutInflater.from(ActivityComentarios.this.getApplicationContext());
            //Devuelve un RecyclerViewHolder pasandole el infalte creado anteriormente y el padre
            return new RecyclerViewHolder(inflater, parent);
        }

        /**
         * Rows are recycled, so the replies link and the delete button are set to VISIBLE or GONE
         * on every bind. Otherwise a reused card could keep another row's button or count.
         */
        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            // Obtenemos el elemento dle contenedor
            final ContenedorComentario comentario = listaContenedor_comentario.get(position);
            CardView cardView = holder.mCardView;
            TextView textView = cardView.findViewById(R.id.card_comentario_texto);
            textView.setText(comentario.getTexto());
            TextView textViewFecha = cardView.findViewById(R.id.card_comentario_fecha);
            // A null date from a failed parse becomes an empty text in getRelativeTime.
            Date date = formatearFecha(comentario.getFecha());
            textViewFecha.setText( getRelativeTime(date) );
            TextView textViewUsuario = cardView.findViewById(R.id.card_comentario_usuario);
            textViewUsuario.setText(comentario.getUser());
            final boolean owner = comentario.getOwner();
            final String user_id = comentario.getUser_id();
            // The owner goes to their own profile screen, and anyone else goes to the author's
            // profile with the author's user_id as an extra. REORDER_TO_FRONT brings an existing
            // instance forward instead of stacking a new one.
            textViewUsuario.setOnClickListener(v -> {
                if(owner) {
                    Intent intent = new Intent(getApplicationContext(), ActivityMiPerfil.class);
                    //Usa flags para no crear multiples instancias del mismo Activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), ActivityPerfil.class);
                    //Pasa el id de usuario
                    intent.putExtra("user_id", user_id);
                    //Usa flags para no crear multiples instancias del mismo Activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });

            TextView responder = cardView.findViewById(R.id.card_comentario_responder);
            responder.setOnClickListener(v -> {
                // Replying and viewing replies open the same comment screen, passing only the
                // comment id.
                Intent intent = new Intent(ActivityComentarios.this, ActivityComentario.class);
                intent.putExtra("idComentario", comentario.getId());
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            });

            // The reply count is compared as text, so only exactly "0" hides the link; any other
            // value is inserted into the seeAnswers string.
            if( !comentario.getReplies().equals("0") ) {
                TextView respuestas = cardView.findViewById(R.id.card_comentario_respuestas);
                respuestas.setVisibility(View.VISIBLE);
                respuestas.setText(getResources().getString(R.string.seeAnswers, comentario.getReplies()));
                respuestas.setOnClickListener(v -> {
                    Intent intent = new Intent(ActivityComentarios.this, ActivityComentario.class);
                    intent.putExtra("idComentario", comentario.getId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                });
            } else
                cardView.findViewById(R.id.card_comentario_respuestas).setVisibility(View.GONE);

            // Ownership comes from the user_id comparison made in buscarComentarios; tapping the
            // button asks for confirmation through popUp.
            if( comentario.getOwner() ) {
                ImageButton delete = cardView.findViewById(R.id.card_comentario_eliminar);
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(v -> popUp(comentario.getId()));
            } else
                cardView.findViewById(R.id.card_comentario_eliminar).setVisibility(View.GONE);
        }

        //Devuelve la cantidad de elementos que hay en la lista
        @Override
        public int getItemCount() {
            // Reads the shared list directly, so the count drops to zero as soon as a POST handler
            // clears it.
            return listaContenedor_comentario.size();
        }
    }

    //Subclase del viewHolder, contiene una card_view_comentario
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;

        //Se pasa el layout y se setean los campos
        private RecyclerViewHolder(LayoutInflater inflater, ViewGroup parent) {
            // attachToRoot is false because the RecyclerView adds the item view itself.
            super(inflater.inflate(R.layout.card_view_comentario, parent, false));

            // Keeps the card so that onBindViewHolder can find the row's child views inside it.
            mCardView = itemView.findViewById(R.id.card_container_comentario);
        }
    }
}
