/*
 * Shows the signed-in user's own profile, or sends the user to login when there is no Firebase
 * user. onCreate wires the views and click handlers, then buscarUsuario fetches the user record
 * and stores user_id. Only after that succeeds does it chain buscarPanel (counts, links,
 * description, avatar) and buscarDiarios (up to three diaries), because both put user_id into
 * their URLs. Editing the description switches a label for an editor and posts through
 * guardarDescripcion. Tapping the avatar opens an image picker; onActivityResult previews the
 * image with Glide, and the loaded drawable goes to guardarAvatar, which posts it as Base64 JPEG.
 */
package com.dranovel.myantdiary;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state lives in the fields below and is filled in by asynchronous Volley callbacks,
 * which run on the main thread after onCreate returns.
 */
public class ActivityMiPerfil extends AppCompatActivity {

    /**
     * Created and given its adapter only inside the buscarDiarios response, so it is null until
     * that response arrives.
     */
    RecyclerView recyclerView;
    /**
     * Only appended to in buscarDiarios and read by the adapter by position and size; the adapter
     * is built after the loop fills it, so no change notifications are sent.
     */
    ArrayList<ContenedorDiario> listaContenedor_diario = new ArrayList<>();
    RecyclerViewAdapter recyclerViewAdapter;
    RelativeLayout rlNivel;
    /**
     * tvInvite and tvSeguidos are filled by the user and panel responses; tvInvite also gets its
     * share click there.
     */
    TextView tvNivel, tvInvite, tvSeguidos;
    ImageView ivShare,ivYoutube;
    ImageView ivInstagram;
    ImageView ivFacebook;
    LinearLayout llSocial;
    ImageView ivTwitter;
    ImageView ivSnapchat;
    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_CODE = 123;
    /**
     * Null until the buscarUsuario response sets it from the server's "id" field; the panel, diary
     * list and share text all read it afterwards.
     */
    private String user_id;
    /**
     * Assigned before the login check in onCreate; every request passes mAuth.getUid() as
     * firebase_uid.
     */
    private FirebaseAuth mAuth;
    /**
     * Editor for the profile description; it is hidden until the description label is tapped, and
     * the panel and save responses keep its text in step with the label.
     */
    private EditText editText;
    private OnFragmentInteractionListener mListener;
    /**
     * Request code for the image picker; onActivityResult acts only on results carrying this code.
     */
    private int PICK_IMAGE_REQUEST = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be set before any findViewById call below, since those calls return
        // views from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miperfil);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        mAuth = FirebaseAuth.getInstance();
        // Without a signed-in user, login starts in a cleared new task and onCreate returns before
        // any view lookup or request, so none of the handlers below get wired.
        if (mAuth.getCurrentUser() == null) {
            Intent intent = new Intent(this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }
        ivYoutube = findViewById(R.id.icon_youtube);
        ivInstagram = findViewById(R.id.icon_instagram);
        ivFacebook = findViewById(R.id.icon_facebook);
        ivTwitter = findViewById(R.id.icon_twitter);
        ivSnapchat = findViewById(R.id.icon_snapchat);
        llSocial = findViewById(R.id.layout_social);
        tvSeguidos = findViewById(R.id.cuenta_seguidos);
        ivShare = findViewById(R.id.icon_share);
        tvInvite = findViewById(R.id.tvInvite);
        rlNivel = findViewById(R.id.layout_nivel);
        tvNivel = findViewById(R.id.text_nivel);
        LinearLayout diarios = findViewById(R.id.diarios);
        LinearLayout seguidos = findViewById(R.id.seguidos);
        LinearLayout seguidores = findViewById(R.id.seguidores);
        // Tapping the diary counter opens the main activity in a fresh task with the "fragment"
        // extra set to "1", then finishes this screen.
        diarios.setOnClickListener(v -> {
            //Abrir la lista de diarios en la actividad principal
            Intent mainIntent = new Intent(getApplicationContext(), ActivityMain.class);
            mainIntent.putExtra("fragment","1");
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        });
        // Both follow counters open the same activity; the "search" extra ("follows" or
        // "followers") picks the list, and REORDER_TO_FRONT brings an existing instance forward
        // instead of stacking a new one.
        seguidos.setOnClickListener(v -> {
            //Abrir actividad para mostrar usuarios seguidos
            Intent intent = new Intent(getApplicationContext(), ActivitySeguidoresSeguidos.class);
            intent.putExtra("search","follows");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        });
        seguidores.setOnClickListener(v -> {
            //Abrir actividad para mostrar usuarios seguidores
            Intent intent = new Intent(getApplicationContext(), ActivitySeguidoresSeguidos.class);
            intent.putExtra("search","followers");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
           startActivity(intent);
        });
        // Back arrow: when other activities are below this one in the task, finishing is enough.
        // When this is the task root, the main activity starts first so the app does not just
        // close.
        toolbar.setNavigationOnClickListener(v -> {
            if (!isTaskRoot()) {
                this.finish();
            } else {
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                startActivity(intent);
                finish();
            }
        });
        // Starts the request chain; the callbacks run later on the main thread, after onCreate has
        // assigned editText and the other fields they use.
        buscarUsuario();
        // Same destination and flags as the diary counter above.
        TextView ver_todos = findViewById(R.id.cuenta_ver_todos);
        ver_todos.setOnClickListener(v -> {
            //Abrir la lista de diarios en la actividad principal
            Intent mainIntent = new Intent(getApplicationContext(), ActivityMain.class);
            mainIntent.putExtra("fragment","1");
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        });
        editText = findViewById(R.id.cuenta_edit_descripcion);

        // Cancel only switches back to the read-only label; the label's text stays unchanged and
        // the server is not contacted.
        TextView cancelar = findViewById(R.id.boton_cancelar);
        cancelar.setOnClickListener(v -> {
            TextView descripcion = findViewById(R.id.cuenta_descripcion);
            descripcion.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            LinearLayout botones = findViewById(R.id.botones);
            botones.setVisibility(View.GONE);
        });

        TextView guardar = findViewById(R.id.boton_guardar);
        // Save updates the label at once, before the server answers, then posts the same text; the
        // label keeps the new text even if the request fails.
        guardar.setOnClickListener(v -> {
            TextView descripcion = findViewById(R.id.cuenta_descripcion);
            descripcion.setText(editText.getText().toString());
            descripcion.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            LinearLayout botones = findViewById(R.id.botones);
            botones.setVisibility(View.GONE);
            guardarDescripcion(editText.getText().toString());
        });

        // Asked for on every start (and returns at once once granted), because getPath reads the
        // picked image from its file path.
        requestStoragePermission();

    }

    /**
     * GET for the current user, keyed only by the Firebase uid; the response body is parsed as a
     * single JSON object.
     */
    private void buscarUsuario() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_GET_USER + "?firebase_uid="+mAuth.getUid(),
                response -> {
                    try {
                        JSONObject usuario = new JSONObject(response);
                        // The id is kept as a string, because it is only ever concatenated into
                        // URLs and share text.
                        user_id = String.valueOf(usuario.getString("id"));
                        final String nombre = usuario.getString("name");
                        // The invite text shows the user's name appended to a fixed invite
                        // address; the click handler below rebuilds the same text to share it.
                        tvInvite.setText(String.format("https://app.example/r/%s", nombre));
                        Toolbar toolbar = findViewById(R.id.toolbar);
                        toolbar.setTitle(nombre);
                        //Nivel
                        int level = Functions.getLevel(usuario.getLong("points"));
                        tvNivel.setText(String.valueOf(level));
                        rlNivel.setVisibility(View.VISIBLE);
                        // Sends the invite text through the system share chooser as plain text
                        // with a fixed subject.
                        tvInvite.setOnClickListener(v -> {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            String text = "https://app.example/r/" + nombre;
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My Ant Diary");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_no_space)));
                        });
                        // The verified badge appears only when f_verified is exactly 1; any other
                        // value leaves the layout's default visibility.
                        if (usuario.getInt("f_verified") == 1) {
                            TextView verified = findViewById(R.id.text_verified);
                            verified.setVisibility(View.VISIBLE);
                        }
                        TextView role = findViewById(R.id.text_role);
                        // The three plan roles show the same store icon and label, "staff" shows a
                        // person icon, and any other role leaves text_role as the layout set it.
                        switch (usuario.getString("role")) {
                            case "unlimited":
                            {
                                Drawable img = getResources().getDrawable(R.drawable.ic_store_black_24dp, getTheme());
                                int h = img.getIntrinsicHeight();
                                int w = img.getIntrinsicWidth();
                                // setCompoundDrawables draws with the drawable's own bounds, so
                                // they are set to its intrinsic size first; without this the icon
                                // would have zero size.
                                img.setBounds( 0, 0, w, h);
                                role.setCompoundDrawables( img, null, null, null );
                                role.setText(R.string.store);
                                role.setVisibility(View.VISIBLE);
                                break;
                            }
                            case "basic":
                            {
                                Drawable img = getResources().getDrawable(R.drawable.ic_store_black_24dp, getTheme());
                                int h = img.getIntrinsicHeight();
                                int w = img.getIntrinsicWidth();
                                img.setBounds( 0, 0, w, h);
                                role.setCompoundDrawables( img, null, null, null );
                                role.setText(R.string.store);
                                role.setVisibility(View.VISIBLE);
                                break;
                            }
                            case "standard":
                            {
                                Drawable img = getResources().getDrawable(R.drawable.ic_store_black_24dp, getTheme());
                                int h = img.getIntrinsicHeight();
                                int w = img.getIntrinsicWidth();
                                img.setBounds( 0, 0, w, h);
                                role.setCompoundDrawables( img, null, null, null );
                                role.setText(R.string.store);
                                role.setVisibility(View.VISIBLE);
                                break;
                            }
                            case "staff":
                            {
                                Drawable img = getResources().getDrawable(R.drawable.ic_person_24dp, getTheme());
                                int h = img.getIntrinsicHeight();
                                int w = img.getIntrinsicWidth();
                                img.setBounds( 0, 0, w, h);
                                role.setCompoundDrawables( img, null, null, null );
                                role.setText(R.string.staff);
                                role.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                        // The share text comes from the share_user string with the name and
                        // user_id filled in; any failure, such as no app to handle the chooser, is
                        // only printed.
                        ivShare.setOnClickListener(v -> {
                            try {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                String text = String.format(getString(R.string.share_user), nombre, user_id);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My Ant Diary");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(Intent.createChooser(sendIntent, this.getString(R.string.share_no_space)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        // Both follow-up requests need user_id, so they start only here, after it
                        // has been set.
                        buscarPanel();
                        buscarDiarios();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }, error -> {
            // networkResponse is null when no HTTP response arrived (no connection, timeout),
            // which gives the generic message. The authorization status sends the user to login in
            // a cleared task, and any other status shows its code.
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                switch (response.statusCode) {
                    case Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION:
                        Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                        break;
                }
            }
            else {
                Toast.makeText(getApplicationContext(), this.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        }) {
            // Adds JSON content-type and accept headers to every request built here.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }
        };
        // Goes through the app-wide singleton queue rather than a per-activity queue.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * GET for profile panel data by user_id and Firebase uid; the response is a JSON array of
     * which only the first element is used.
     */
    private void buscarPanel() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_GET_USER_PANEL + "?user_id=" + user_id+"&firebase_uid="+mAuth.getUid(),
                response -> {
                    try {
                        JSONArray usuario = new JSONArray(response);
                        // On an empty array getJSONObject(0) throws JSONException, which the catch
                        // below handles, and the panel stays unfilled.
                        final JSONObject user = usuario.getJSONObject(0);
                        final TextView nombre = findViewById(R.id.cuenta_usuario);
                        nombre.setText(user.getString("name"));
                        // org.json's getString returns the text "null" for a JSON null, so the
                        // field counts as having links only when it is not "null", empty or "[]".
                        if (!(user.getString("social_networks").equals("null")) && !(user.getString("social_networks").equals("")) && !(user.getString("social_networks").equals("[]"))) {
                            //Hay enlaces a redes sociales
                            llSocial.setVisibility(View.VISIBLE);

                            String social_networks = user.getString("social_networks");
                            // social_networks holds a JSON object encoded as a string. Each
                            // network key that is present shows its icon and gets a click handler;
                            // icons for absent keys keep the layout's visibility.
                            JSONObject enlaces = new JSONObject(social_networks);
                            if (enlaces.has("youtube")) {
                                ivYoutube.setVisibility(View.VISIBLE);
                                // The URL is read and parsed at tap time from the captured enlaces
                                // object; failures such as no app for ACTION_VIEW are only
                                // printed.
                                ivYoutube.setOnClickListener(v -> {
                                    try {
                                        Uri url = Uri.parse(enlaces.getString("youtube"));
                                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                });
                            }
                            if (enlaces.has("instagram")) {
                                ivInstagram.setVisibility(View.VISIBLE);
                                ivInstagram.setOnClickListener(v -> {
                                    try {
                                        Uri url = Uri.parse(enlaces.getString("instagram"));
                                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                });
                            }
                            if (enlaces.has("twitter")) {
                                ivTwitter.setVisibility(View.VISIBLE);
                                ivTwitter.setOnClickListener(v -> {
                                    try {
                                        Uri url = Uri.parse(enlaces.getString("twitter"));
                                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                });
                            }
                            if (enlaces.has("facebook")) {
                                ivFacebook.setVisibility(View.VISIBLE);
                                ivFacebook.setOnClickListener(v -> {
                                    try {
                                        Uri url = Uri.parse(enlaces.getString("facebook"));
                                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                });
                            }
                            if (enlaces.has("snapchat")) {
                                ivSnapchat.setVisibility(View.VISIBLE);
                                ivSnapchat.setOnClickListener(v -> {
                                    try {
                                        Uri url = Uri.parse(enlaces.getString("snapchat"));
                                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                });
                            }
                        }
                        final TextView tvSeguidores = findViewById(R.id.cuenta_seguidores);
                        // Follower and followed counts arrive as strings and go through
                        // Integer.parseInt before Functions.format; the result is wrapped in
                        // String.valueOf for setText.
                        tvSeguidores.setText(String.valueOf(Functions.format(Integer.parseInt(user.getString("seguidores")))));
                        tvSeguidos.setText(String.valueOf(Functions.format(Integer.parseInt(user.getString("seguidos")))));
                        final TextView tvDiarios = findViewById(R.id.cuenta_diarios);
                        tvDiarios.setText(user.getString("diarios_creados"));
                        final TextView tvDiariosPublicados = findViewById(R.id.cuenta_diarios_publicados);
                        // The published count is shown with a fixed Spanish suffix instead of a
                        // string resource.
                        tvDiariosPublicados.setText(user.getString("diarios_creados") + " diarios publicados");
                        final TextView textView = findViewById(R.id.cuenta_descripcion);
                        final String descripcion = user.getString("descripcion");
                        // An empty or "null" description shows the change_description prompt and
                        // leaves the editor empty, so the prompt never ends up as editor text.
                        if ((descripcion.equals("")) || (descripcion.equals("null"))) {
                            textView.setText(R.string.change_description);
                            editText.setText("");
                        } else {
                            textView.setText(descripcion);
                            editText.setText(descripcion);
                        }
                        final String web = user.getString("web_page");
                        // The link icon appears only when web_page is neither empty nor "null";
                        // the URL is parsed again on each tap.
                        if (!((web.equals("")) || (web.equals("null")))) {
                            final ImageView imageView = findViewById(R.id.cuenta_link);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setOnClickListener(v -> {
                                try {
                                    final Uri url = Uri.parse(web);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                        // Tapping the description enters edit mode: the label hides and the editor
                        // and save/cancel buttons show.
                        textView.setOnClickListener(v -> {
                            textView.setVisibility(View.GONE);
                            editText.setVisibility(View.VISIBLE);
                            LinearLayout botones = findViewById(R.id.botones);
                            botones.setVisibility(View.VISIBLE);
                        });
                        final TextView registro = findViewById(R.id.cuenta_registro);
                        // created_at is passed through Functions.formatearRegistro before being
                        // shown.
                        registro.setText(Functions.formatearRegistro(user.getString("created_at")));
                        final ImageView imageView = findViewById((R.id.avatar));
                        // The value "none" keeps the layout's default avatar; any other value is
                        // loaded by Glide as a circle-cropped image with a placeholder.
                        if (!user.getString("avatar").equals("none")) {
                            Glide.with(getApplicationContext())
                                    .load(user.getString("avatar"))
                                    .apply(RequestOptions.circleCropTransform())
                                    .placeholder(R.drawable.placeholder_image).into(imageView);
                        }
                        // Set whether or not the user has an avatar, so tapping always opens the
                        // picker.
                        imageView.setOnClickListener(v -> showFileChooser());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> {
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                switch (response.statusCode) {
                    case Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION:
                        Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                        break;
                }
            }
            else {
                Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }
        };
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Posts the new description with the Firebase uid as a JSON body; a failure to build the body
     * is only printed, and the request is still sent.
     */
    private void guardarDescripcion(String description) {
        final JSONObject submit_data = new JSONObject();
        try {
            submit_data.put("description", description);
            submit_data.put("firebase_uid",mAuth.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, Constants.URL_EDITAR_DESCRIPCION,
                submit_data, response -> {
                    try {
                        // Success is recognized only when "message" equals this exact text; any
                        // other reply is ignored without feedback.
                        if (response.getString("message").equals("Description updated")) {
                            Snackbar snackbar = Snackbar
                                    .make(findViewById(R.id.cuenta_scrollview), getText(R.string.str_cuenta_descripcion_actualizada), Snackbar.LENGTH_LONG);
                            snackbar.show();
                            // The editor is refilled from the label, which the save click has
                            // already updated; an empty or "null" label leaves the editor empty,
                            // as in buscarPanel.
                            final TextView descripcion = findViewById(R.id.cuenta_descripcion);
                            String descripcion_text = descripcion.getText().toString();
                            if ((descripcion_text.equals("")) || (descripcion_text.equals("null"))) {
                                editText.setText("");
                            } else {
                                editText.setText(descripcion_text);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> {
            // Same error handling as the other requests: no response gives the generic message,
            // the authorization status goes to login, and other codes are shown.
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                switch (response.statusCode) {
                    case Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION:
                        Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                        break;
                }
            }
            else {
                Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }
        };
        // Replaces Volley's default policy for this POST only: an initial timeout of 0 ms with the
        // default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Asks for the user's diaries with offset 0 and limit 3, so at most the three the server
     * returns first appear on this screen.
     */
    private void buscarDiarios(){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_BUSCAR_DIARIOS_USER + "?user_id=" + user_id + "&offset=0&limit=3",
                response -> {
                    String id_diario, diario_usuario, diario_especie, diario_titulo, fecha_creado, fecha_actualizado, diario_imagen, diario_likes, diario_visitas, diario_seguidores, diario_dias;
                    try {
                        JSONArray diarios =  new JSONArray(response);
                        // Each element becomes a ContenedorDiario appended to the shared list.
                        // Note that the constructor takes the title before the user, unlike the
                        // order of the local variables.
                        for (int i = 0; i < diarios.length(); i++) {
                            JSONObject diario = diarios.getJSONObject(i);
                            id_diario = diario.getString("id");
                            diario_usuario = diario.getString("usuario");
                            diario_titulo = diario.getString("title");
                            diario_especie = diario.getString("specie");
                            fecha_creado = diario.getString("created_at");
                            fecha_actualizado = diario.getString("updated_at");
                            diario_imagen = diario.getString("thumbnail");
                            diario_likes = diario.getString("likes");
                            diario_visitas = diario.getString("visitas");
                            diario_seguidores = diario.getString("seguidores");
                            diario_dias = diario.getString("dias");

                            ContenedorDiario contenedorDiario = new ContenedorDiario(id_diario, diario_titulo, diario_usuario, diario_especie,
                                    fecha_creado, fecha_actualizado, diario_imagen, diario_likes, diario_visitas, diario_seguidores, diario_dias);
                            listaContenedor_diario.add(contenedorDiario);
                        }
                        // The adapter is attached only after the loop, so it reads a fully filled
                        // list; if parsing throws partway, no adapter is set and the list stays
                        // empty.
                        recyclerView = findViewById(R.id.recycler_view);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        recyclerView.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> {
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                switch (response.statusCode) {
                    case Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION:
                        Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Error" + response.statusCode, Toast.LENGTH_LONG).show();
                        break;
                }
            }
            else {
                // This request uses a literal Spanish message instead of the unknown_error
                // resource.
                Toast.makeText(getApplicationContext(), "Error desconocido", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }
        };
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * ACTION_PICK for any image type, wrapped in a chooser titled with change_profile_image; the
     * result comes back to onActivityResult under PICK_IMAGE_REQUEST.
     */
    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);

        startActivityForResult(Intent.createChooser(intent,getString(R.string.change_profile_image)), PICK_IMAGE_REQUEST);
    }

    /**
     * Handles only picker results that are OK and carry a non-null data URI; every other result,
     * including the diary screen's request code 0, is ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String imgURI ;

        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri bitmapUri = data.getData();
            try {
                // Starts from the URI's own path, then prefers the file path that getPath finds
                // through MediaStore. If both are null a toast shows and nothing loads.
                imgURI = data.getData().getPath();
                String selectedImagePath = getPath(bitmapUri);
                //Se prefiere la ruta real del fichero; si no, la ruta del Uri
                if (selectedImagePath != null) {
                    imgURI = selectedImagePath;
                } else if (imgURI != null) {
                    imgURI = data.getData().getPath();
                } else {
                    Toast.makeText(getApplicationContext(), "unknown", Toast.LENGTH_LONG).show();
                    imgURI = null;
                }
                if (imgURI != null) {
                    ImageView avatar = findViewById((R.id.avatar));
                    // Glide loads the chosen image fitted within 1024×1024; the listener gets the
                    // decoded drawable before it is shown and hands it to guardarAvatar.
                    Glide.with(this)
                            .load(imgURI)
                            .override(1024, 1024)
                            .fitCenter()
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning false from both callbacks lets Glide go on as
                                    // usual: it sets the image on success and applies its own
                                    // failure handling otherwise.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    guardarAvatar(resource);
                                    return false;
                                }
                            })
                            .into(avatar);
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "data exception", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks up the MediaStore DATA column (the file path) for the URI and returns null when the
     * resolver gives no cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = ActivityMain.getContextOfApplication().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // The result of moveToFirst is not checked; on an empty cursor getString throws,
                // and that exception reaches the catch in onActivityResult.
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } finally {
                // The finally block closes the cursor even when the column lookup or the read
                // throws.
                cursor.close();
            }
        }
            return null;
    }

    /**
     * Returns at once when read access is already granted. Otherwise it shows a rationale toast
     * when Android asks for one, then requests the permission in either case.
     */
    private void requestStoragePermission(){
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            return;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Toast.makeText(getApplicationContext(), getString(R.string.need_permission), Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},STORAGE_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.length<= 0  || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_permisoDenegado), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Re-encodes the loaded drawable as JPEG at quality 60, then Base64 with DEFAULT flags, which
     * add line breaks. For example, 150,000 JPEG bytes become about 200,000 characters plus line
     * breaks in the JSON body.
     */
    private void guardarAvatar(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] imageBytes;
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        final JSONObject submit_data = new JSONObject();
        try {
            submit_data.put("avatar", encodedImage);
            submit_data.put("firebase_uid",mAuth.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, Constants.URL_EDITAR_AVATAR,
                submit_data, response -> {
                    try {
                        // The server's reply carries the stored avatar URL, which is loaded
                        // circle-cropped and replaces the uncropped local preview Glide just
                        // showed.
                        ImageView avatar = findViewById((R.id.avatar));
                        Glide.with(getApplicationContext()).load(response.getString("avatar")).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.placeholder_image).into(avatar);
                        Toast.makeText(getApplicationContext(), "Avatar updated", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }, error -> {
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                switch (response.statusCode) {
                    case Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION:
                        Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                        break;
                }
            }
            else {
                Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }
        };
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Inflates card_view without attaching it, since RecyclerView attaches item views itself, and
     * keeps the card container so binding skips a lookup.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;
        private RecyclerViewHolder (LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.card_view, parent, false));
            mCardView = itemView.findViewById(R.id.card_container);
        }
    }

    /**
     * Reads the outer activity's listaContenedor_diario directly, so item count and contents
     * always match that list.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
            return new RecyclerViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            ContenedorDiario contenedor_diario = listaContenedor_diario.get(position);

            CardView cardView = holder.mCardView;

            String titulo_decoded = "";
            final TextView card_titulo = cardView.findViewById(R.id.card_titulo);
            try {
                // Titles are URL-encoded; decoding "Mis%20hormigas" as UTF-8 gives "Mis hormigas".
                // If decoding fails the card shows an empty title.
                titulo_decoded = URLDecoder.decode(contenedor_diario.getTitulo(),"utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            card_titulo.setText(titulo_decoded);

            final TextView card_usuario = cardView.findViewById(R.id.card_user);
            card_usuario.setText(contenedor_diario.getUsuario());

            final TextView card_especie = cardView.findViewById(R.id.card_especie);
            card_especie.setText(contenedor_diario.getEspecie());

            final TextView card_fecha = cardView.findViewById(R.id.card_actualizado);
            // An "updated_at" value of "null" clears the date text; otherwise it is formatted by
            // Functions.formatearFecha and shown as relative time.
            if (!contenedor_diario.getFecha_actualizado().equals("null")) {
                card_fecha.setText(Functions.getRelativeTime(Functions.formatearFecha(contenedor_diario.getFecha_actualizado()), getApplicationContext()));
            }
            else {
                card_fecha.setText("");
            }

            final TextView card_likes = cardView.findViewById(R.id.card_likes);
            String likes = contenedor_diario.getLikes();
            // Likes and visits stored as "null" become "0" so Integer.parseInt gets a number;
            // followers and days are parsed as received.
            if (likes.equals("null")) {
                likes = "0";
            }
            card_likes.setText(String.valueOf(Functions.format(Integer.parseInt(likes))));
            final TextView card_visitas = cardView.findViewById(R.id.card_visitas);
            String visitas = contenedor_diario.getVisitas();
            if (visitas.equals("null")) {
                visitas = "0";
            }
            card_visitas.setText(String.valueOf(Functions.format(Integer.parseInt(visitas))));

            final TextView card_seguidores = cardView.findViewById(R.id.card_seguidores);
            card_seguidores.setText(String.valueOf(Functions.format(Integer.parseInt(contenedor_diario.getSeguidores()))));

            final TextView card_dias = cardView.findViewById(R.id.card_dias);
            card_dias.setText(String.valueOf(Functions.format(Integer.parseInt(contenedor_diario.getDias()))));

            ImageView card_imagen = cardView.findViewById(R.id.card_imagen);
            // The thumbnail loads with a placeholder and no circle crop, unlike the avatar.
            Glide.with(getApplicationContext()).load(contenedor_diario.getImagen()).placeholder(R.drawable.placeholder_image).into(card_imagen);

            // Opens the diary's days screen with its id, its still-encoded title and mode "0";
            // request code 0 is not handled by onActivityResult.
            cardView.setOnClickListener(v -> {
                Intent inDiario = new Intent(getApplicationContext(), ActivityDias.class);
                inDiario.putExtra("Diario",contenedor_diario.getId_diario());
                inDiario.putExtra("Titulo",contenedor_diario.getTitulo());
                inDiario.putExtra("Modo","0");
                startActivityForResult(inDiario,0);
            });

        }

        @Override
        public int getItemCount() {
            return listaContenedor_diario.size();
        }
    }
}
