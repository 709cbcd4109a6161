/*
 * Shows the profile of the user whose id arrives in the launching Intent's "user_id" extra: name,
 * level, role, counters, links, avatar, a preview of that user's diaries, a follow toggle, sharing
 * and reporting. onCreate first requires a signed-in Firebase user, then binds views and calls
 * recibirDatos. recibirDatos reads user_id and fires two independent Volley requests, one for the
 * panel and one for the diaries, whose callbacks fill the views in whatever order they return. The
 * fields username, follow, menu and user_id are shared between the menu handlers and those
 * callbacks. Every request handles errors the same way: the authorization status code sends the
 * user to login, and any other failure shows a toast.
 */
package com.dranovel.myantdiary;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPerfil extends AppCompatActivity {

    /**
     * Display name from the panel response. It stays null until that response arrives, so sharing
     * earlier formats the text with "null" (String.format prints null that way).
     */
    String username;
    /**
     * Follow state as the server's string, "0" for not followed and "1" for followed. It is set by
     * the panel response, flipped locally when the follow item is tapped, and overwritten by the
     * toggle response.
     */
    String follow;
    private FirebaseAuth mAuth;
    ImageView ivYoutube, ivInstagram, ivFacebook, ivTwitter, ivSnapchat;
    LinearLayout llSocial;
    TextView tvSeguidos, tvNivel;
    RelativeLayout rlNivel;

    /**
     * Kept from onCreateOptionsMenu so network callbacks can update the follow item's icon. It can
     * still be null when the panel response arrives, because the menu may be created later.
     */
    Menu menu;
    /**
     * Id of the profile being shown. Every request URL or body embeds it, and so do the report id
     * and the messaging topic "user-<id>".
     */
    private String user_id;

    /**
     * Backing list for RecyclerViewAdapter, appended to only by the diaries response.
     */
    ArrayList<ContenedorDiario> listaContenedor_diario = new ArrayList<>();
    RecyclerView recyclerView;
    RecyclerViewAdapter recyclerViewAdapter;

    /**
     * Sets up the toolbar before the sign-in check, so the toolbar is configured even when the
     * user is redirected to login.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_perfil);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);

        mAuth = FirebaseAuth.getInstance();
        // With no signed-in Firebase user, starts login in a new task and clears the existing task
        // (the standard meaning of CLEAR_TASK). It returns before any view is bound or any request
        // is sent, so no request goes out without a uid.
        if (mAuth.getCurrentUser() == null) {
            Intent i = new Intent(ActivityPerfil.this, ActivityLogin.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            return;
        }

        ivYoutube = findViewById(R.id.icon_youtube);
        ivInstagram = findViewById(R.id.icon_instagram);
        ivFacebook = findViewById(R.id.icon_facebook);
        ivTwitter = findViewById(R.id.icon_twitter);
        ivSnapchat = findViewById(R.id.icon_snapchat);
        llSocial = findViewById(R.id.layout_social);
        tvSeguidos = findViewById(R.id.cuenta_seguidos);
        rlNivel = findViewById(R.id.layout_nivel);
        tvNivel = findViewById(R.id.text_nivel);

        LinearLayout ll_diarios = findViewById(R.id.diarios);
        // The diaries block and the "see all" text open the same full list, because the preview
        // below is limited to three diaries.
        ll_diarios.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), ActivityDiariosUsuario.class);
            i.putExtra("user_id", user_id);
            startActivity(i);
        });

        TextView tvVerTodos = findViewById(R.id.cuenta_ver_todos);
        tvVerTodos.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), ActivityDiariosUsuario.class);
            i.putExtra("user_id", user_id);
            startActivity(i);
        });

        // Navigation icon behaves like onBackPressed: it finishes when other activities lie below,
        // and goes to ActivityMain when this profile is the task's only activity.
        toolbar.setNavigationOnClickListener(v -> {
            if (! isTaskRoot()) {
                finish();
            }
            else {
                Intent i = new Intent(getApplicationContext(), ActivityMain.class);
                startActivity(i);
                finish();
            }
        });

        // Called last because both response callbacks write into the views bound above.
        recibirDatos();
    }

    /**
     * user_id must be read before the two requests, since both URLs are built from it. The
     * requests run in parallel with no ordering between their responses.
     */
    private void recibirDatos() {
        user_id = getIntent().getStringExtra("user_id");

        buscarPanel();
        buscarDiarios();
    }

    /**
     * The menu reference is saved before inflating so later callbacks can find item_seguir in it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_perfil, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_seguir:
                // actionSeguir only queues the toggle request. The code below flips the local
                // state and icon at once, and the server's answer overwrites them later. Example:
                // follow "0" → tap → follow "1", followed icon, start_follow snackbar; a reply of
                // "0" resets follow to "0" and restores the add-person icon.
                actionSeguir();

                CoordinatorLayout rootLayout = findViewById(R.id.root);
                if (follow.equals("1")) {
                    follow = "0";
                    item.setIcon(R.drawable.ic_person_add);

                    Snackbar.make(rootLayout, R.string.no_follow, Snackbar.LENGTH_LONG).show();
                } else {
                    follow = "1";
                    item.setIcon(R.drawable.ic_followed);

                    Snackbar.make(rootLayout, R.string.start_follow, Snackbar.LENGTH_LONG).show();
                }
                return true;

            case R.id.item_compartir:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Share text comes from the share_user format string filled with username, then
                // user_id, and is offered through a system chooser.
                String shareText = String.format(getString(R.string.share_user), username, user_id);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My Ant Diary");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_no_space)));
                break;

            case R.id.item_reportar:
                // The reported entity is tagged "user-" plus the id, for example "user-42", so the
                // report endpoint can tell what kind of thing was reported.
                alertDialog("user-" + user_id);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a dialog from dialog_edittext with the report title. The positive button sends the
     * typed reason, and the dialog closes on either button.
     */
    private void alertDialog(final String reported) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        View mView = getLayoutInflater().inflate(R.layout.dialog_edittext, null);
        alertDialog.setView(mView);

        TextView tvTitulo = mView.findViewById(R.id.titulo);
        tvTitulo.setText(getText(R.string.report));

        final EditText editText = mView.findViewById(R.id.edittext);

        alertDialog.setPositiveButton("Report", (dialog, which) -> {
            String text = editText.getText().toString();
            // An empty reason sends nothing, and the dialog still closes without feedback.
            if (! text.isEmpty()) {
                reportar(reported, text);
            }
        });

        alertDialog.setNegativeButton("CANCEL", (dialog, which) -> dialog.cancel());

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Posts a JSON body with the reported id, the reason text and the current Firebase uid to the
     * report URL. A JSONException while building the body is only printed, so the request would go
     * out with the fields added so far.
     */
    private void reportar(String reported, String text) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("reported", reported);
            postData.put("text", text);
            postData.put("firebase_uid", mAuth.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.URL_REPORT, postData,
                response -> {
                    try {
                        String message = response.getString("message");

                        // Only the exact message "Report created" produces the "Reported" toast.
                        // Any other message, or a missing "message" key, ends silently.
                        if (message.equals("Report created")) {
                            Toast.makeText(ActivityPerfil.this, "Reported", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            // A null networkResponse means no HTTP reply was received, which gives the generic
            // unknown_error toast. An authorization status sends the user to login in a cleared
            // task. Any other status shows "Error <code>".
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                    Intent intent = new Intent(ActivityPerfil.this, ActivityLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Toast.makeText(ActivityPerfil.this, "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ActivityPerfil.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();

                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");

                return params;
            }
        };
        // Zero retries means a failed report is never resent automatically, so one tap cannot
        // create duplicate reports.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Fetches the profile panel with a GET whose query carries the profile's user_id and the
     * viewer's firebase_uid. The viewer's uid lets the response include "seguido", whether the
     * viewer follows this user.
     */
    private void buscarPanel() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_GET_USER_PANEL + "?user_id=" + user_id + "&firebase_uid=" + mAuth.getUid(),
                response -> {
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // The response is an array and only its first element is read. An empty
                        // array throws JSONException, which the catch below absorbs, leaving the
                        // panel unfilled.
                        JSONObject jsonObject = jsonArray.getJSONObject(0);

                        TextView tvUsername = findViewById(R.id.cuenta_usuario);
                        tvUsername.setText(jsonObject.getString("name"));

                        username = jsonObject.getString("name");
                        Toolbar toolbar = findViewById(R.id.toolbar);
                        toolbar.setTitle(username);

                        // Points are converted to a level by Functions.getLevel. The level box is
                        // only made visible once that value exists.
                        Long points = jsonObject.getLong("points");
                        int Nivel = Functions.getLevel(points);

                        tvNivel.setText(String.valueOf(Nivel));
                        rlNivel.setVisibility(View.VISIBLE);

                        int f_verified = jsonObject.getInt("f_verified");
                        if (f_verified == 1) {
                            TextView tvVerified = findViewById(R.id.text_verified);
                            tvVerified.setVisibility(View.VISIBLE);
                        }

                        String role = jsonObject.getString("role");
                        TextView tvRole = findViewById(R.id.text_role);
                        // The roles "basic", "standard" and "unlimited" all show the store label
                        // and icon, and "staff" shows the staff label. Any other role leaves
                        // tvRole as the layout defines it.
                        switch (role) {
                            case "basic":
                            case "standard":
                            case "unlimited":
                                Drawable iconDollar = getResources().getDrawable(R.drawable.ic_store_black_24dp, getTheme());
                                int dollarHeight = iconDollar.getIntrinsicHeight();
                                int dollarWidth = iconDollar.getIntrinsicWidth();
                                // setCompoundDrawables draws using the drawable's own bounds, so
                                // without setting them to the intrinsic size the icon would have
                                // zero size and not appear.
                                iconDollar.setBounds(0, 0, dollarWidth, dollarHeight);
                                tvRole.setCompoundDrawables(iconDollar, null, null, null);
                                tvRole.setText(R.string.store);
                                tvRole.setVisibility(View.VISIBLE);
                                break;

                            case "staff":
                                Drawable iconPerson = getResources().getDrawable(R.drawable.ic_person_24dp, getTheme());
                                int personHeight = iconPerson.getIntrinsicHeight();
                                int personWidth = iconPerson.getIntrinsicWidth();
                                iconPerson.setBounds(0, 0, personWidth, personHeight);
                                tvRole.setCompoundDrawables(iconPerson, null, null, null);
                                tvRole.setText(R.string.staff);
                                tvRole.setVisibility(View.VISIBLE);
                                break;
                        }

                        // "0" means the viewer does not follow this user, and any other value
                        // counts as followed. The item's icon is only updated, and the item made
                        // visible, if the menu already exists.
                        String seguido = jsonObject.getString("seguido");
                        if (seguido.equals("0")) {
                            follow = "0";
                            if (menu != null)
                                menu.findItem(R.id.item_seguir).setIcon(R.drawable.ic_person_add).setVisible(true);
                        } else {
                            follow = "1";
                            if (menu != null)
                                menu.findItem(R.id.item_seguir).setIcon(R.drawable.ic_followed).setVisible(true);
                        }

                        // org.json's getString returns the text "null" for a JSON null. So a
                        // missing value, an empty string and an empty array "[]" all hide the
                        // social section.
                        if (!jsonObject.getString("social_networks").equals("null") && !jsonObject.getString("social_networks").equals("") && !jsonObject.getString("social_networks").equals("[]")) {
                            String social = jsonObject.getString("social_networks");
                            JSONObject jsonObjectSocial;

                            llSocial.setVisibility(View.VISIBLE);
                            // The value is itself JSON text and must parse as an object. Anything
                            // else, such as a non-empty array, throws here, and the outer catch
                            // then skips every field below.
                            jsonObjectSocial = new JSONObject(social);

                            if (jsonObjectSocial.has("youtube")) {
                                ivYoutube.setVisibility(View.VISIBLE);

                                // Each network key that is present shows its icon, and a tap opens
                                // the stored URL with ACTION_VIEW. Keys that are absent leave
                                // their icon as the layout sets it.
                                ivYoutube.setOnClickListener(v -> {
                                    try {
                                        Uri link = Uri.parse(jsonObjectSocial.getString("youtube"));
                                        Intent intent = new Intent(Intent.ACTION_VIEW, link);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }

                            if (jsonObjectSocial.has("instagram")) {
                                ivInstagram.setVisibility(View.VISIBLE);

                                ivInstagram.setOnClickListener(v -> {
                                    try {
                                        Uri link = Uri.parse(jsonObjectSocial.getString("instagram"));
                                        Intent intent = new Intent(Intent.ACTION_VIEW, link);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }

                            if (jsonObjectSocial.has("twitter")) {
                                ivTwitter.setVisibility(View.VISIBLE);

                                ivTwitter.setOnClickListener(v -> {
                                    try {
                                        Uri link = Uri.parse(jsonObjectSocial.getString("twitter"));
                                        Intent intent = new Intent(Intent.ACTION_VIEW, link);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }

                            if (jsonObjectSocial.has("facebook")) {
                                ivFacebook.setVisibility(View.VISIBLE);

                                ivFacebook.setOnClickListener(v -> {
                                    try {
                                        Uri link = Uri.parse(jsonObjectSocial.getString("facebook"));
                                        Intent intent = new Intent(Intent.ACTION_VIEW, link);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }

                            if (jsonObjectSocial.has("snapchat")) {
                                ivSnapchat.setVisibility(View.VISIBLE);

                                ivSnapchat.setOnClickListener(v -> {
                                    try {
                                        Uri link = Uri.parse(jsonObjectSocial.getString("snapchat"));
                                        Intent intent = new Intent(Intent.ACTION_VIEW, link);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                        }

                        TextView tvSeguidores = findViewById(R.id.cuenta_seguidores);
                        // Follower and followed counts arrive as strings, are parsed to int and
                        // are formatted by Functions.format before display.
                        tvSeguidores.setText(String.valueOf(Functions.format(Integer.parseInt(jsonObject.getString("seguidores")))));

                        tvSeguidos.setText(String.valueOf(Functions.format(Integer.parseInt(jsonObject.getString("seguidos")))));

                        TextView tvDiarios = findViewById(R.id.cuenta_diarios);
                        tvDiarios.setText(jsonObject.getString("diarios_creados"));

                        TextView tvDiariosPublicados = findViewById(R.id.cuenta_diarios_publicados);
                        // The same diarios_creados value is shown twice, bare above and here with
                        // the " diarios publicados" suffix.
                        tvDiariosPublicados.setText(jsonObject.getString("diarios_creados") + " diarios publicados");

                        TextView tvDescription = findViewById(R.id.cuenta_descripcion);
                        String descripcion = jsonObject.getString("descripcion");
                        // An empty description and a JSON null, which reads as "null", both clear
                        // the text instead of showing the literal word.
                        if (!descripcion.equals("") && !descripcion.equals("null")) {
                            tvDescription.setText(descripcion);
                        } else {
                            tvDescription.setText("");
                        }

                        String link = jsonObject.getString("web_page");
                        // The link icon only appears for a non-empty, non-null web_page. A tap
                        // opens it in the same way as the social icons.
                        if (!link.equals("") && !link.equals("null")) {
                            ImageView iv = findViewById(R.id.cuenta_link);
                            iv.setVisibility(View.VISIBLE);
                            iv.setOnClickListener(v -> {
                                try {
                                    Uri linkUri = Uri.parse(link);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }

                        TextView tvRegistro = findViewById(R.id.cuenta_registro);
                        // The "created_at" registration time is turned into display text by
                        // Functions.formatearRegistro.
                        tvRegistro.setText(Functions.formatearRegistro(jsonObject.getString("created_at")));

                        ImageView ivAvatar = findViewById(R.id.avatar);
                        // The text "none" marks a missing avatar, which leaves the layout's image.
                        // Otherwise Glide loads the URL cropped to a circle, with a placeholder
                        // while loading.
                        if (! jsonObject.getString("avatar").equals("none")) {
                            Glide.with(ActivityPerfil.this)
                                    .load(jsonObject.getString("avatar"))
                                    .apply(RequestOptions.circleCropTransform())
                                    .placeholder(R.drawable.placeholder_image)
                                    .into(ivAvatar);
                        }
                    } catch (JSONException e) {
                        // Any JSONException stops filling the panel at the field that failed, so
                        // the fields after it keep their layout defaults.
                        e.printStackTrace();
                    }
                }, error -> {
            // Error handling is the same as in reportar: no reply, an authorization status, or
            // another status.
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                    Intent intent = new Intent(ActivityPerfil.this, ActivityLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Toast.makeText(ActivityPerfil.this, "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ActivityPerfil.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();

                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");

                return params;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Requests the first page of this user's diaries with offset 0 and limit 3, so the profile
     * shows at most three. The full list is in ActivityDiariosUsuario.
     */
    private void buscarDiarios() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_BUSCAR_DIARIOS_USER + "?user_id=" + user_id + "&firebase_uid=" + mAuth.getUid() + "&offset=0&limit=3",
                response -> {
                    try {
                        JSONArray jsonArray = new JSONArray(response);

                        // Each array element becomes a ContenedorDiario and is appended in server
                        // order. A missing key aborts the loop, so no adapter is attached and
                        // nothing is shown.
                        for(int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            String id_diario = jsonObject.getString("id");
                            String usuario = jsonObject.getString("usuario");
                            String titulo = jsonObject.getString("title");
                            String especie = jsonObject.getString("specie");
                            String fecha_registro = jsonObject.getString("created_at");
                            String fecha_actualizado = jsonObject.getString("updated_at");
                            String img = jsonObject.getString("thumbnail");
                            String likes = jsonObject.getString("likes");
                            String visitas = jsonObject.getString("visitas");
                            String seguidores = jsonObject.getString("seguidores");
                            String dias = jsonObject.getString("dias");

                            ContenedorDiario conDia = new ContenedorDiario(id_diario, titulo, usuario, especie, fecha_registro, fecha_actualizado, img, likes, visitas, seguidores, dias);
                            listaContenedor_diario.add(conDia);
                        }

                        // The RecyclerView and adapter are attached only after the list is
                        // complete, so the adapter's first count is final. An empty array gives an
                        // empty list.
                        recyclerView = findViewById(R.id.recycler_view);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(ActivityPerfil.this);
                        recyclerView.setLayoutManager(layoutManager);

                        recyclerViewAdapter = new RecyclerViewAdapter();
                        recyclerView.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                    Intent intent = new Intent(ActivityPerfil.this, ActivityLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Toast.makeText(ActivityPerfil.this, "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ActivityPerfil.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();

                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");

                return params;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Toggles following on the server. Its reply becomes the new follow state and decides the
     * push-topic subscription. Nothing is sent when there is no Firebase uid, though
     * onOptionsItemSelected has already flipped the local state.
     */
    private void actionSeguir() {
        final String firebase_uid = mAuth.getUid();
        if (firebase_uid != null) {
            StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.URL_TOGGLE_USER_FOLLOW,
                    response -> {
                        // The raw reply is stored, then normalized: "0" stays "0" and any other
                        // body becomes "1". The menu is not null-checked here because this call
                        // only comes from a menu item.
                        follow = response;
                        if (response.equals("0")) {
                            follow = "0";
                            menu.findItem(R.id.item_seguir).setIcon(R.drawable.ic_person_add).setVisible(true);

                            // Subscribing to or unsubscribing from the messaging topic "user-<id>"
                            // follows the server's follow state.
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("user-" + user_id);
                        } else {
                            follow = "1";
                            menu.findItem(R.id.item_seguir).setIcon(R.drawable.ic_followed).setVisible(true);

                            FirebaseMessaging.getInstance().subscribeToTopic("user-" + user_id);
                        }
                    }, error -> {
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                        Intent intent = new Intent(ActivityPerfil.this, ActivityLogin.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(ActivityPerfil.this, "Error" + response.statusCode, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ActivityPerfil.this, "Error desconocido", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> params = new HashMap<>();
                    // The body is form-encoded, unlike the JSON report request, because the
                    // parameters come from getParams below.
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    params.put("X-Requested-With", "XMLHttpRequest");
                    params.put("Accept", "application/json");

                    return params;
                }

                @Override
                public Map<String, String> getParams() {
                    // Volley form-encodes these pairs as the POST body: the profile's user_id and
                    // the viewer's uid.
                    Map<String, String> params = new HashMap<>();
                    params.put("user_id", user_id);
                    params.put("firebase_uid", firebase_uid);

                    return params;
                }
            };
            MySingleton.getInstance(this).addToRequestQueue(postRequest);
        }
    }

    /**
     * Binds listaContenedor_diario to card_view items. Position maps straight to the list index.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            return new RecyclerViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            // The ContenedorDiario is captured as final for the click listener below.
            final ContenedorDiario contenedorDiario = listaContenedor_diario.get(position);
            CardView cardView = holder.mCardView;

            String titulo;
            TextView tvTitulo = cardView.findViewById(R.id.card_titulo);
            try {
                // Titles are stored URL-encoded and decoded as UTF-8 for display. A failed decode
                // shows an empty title.
                titulo = URLDecoder.decode(contenedorDiario.getTitulo(), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
                titulo = "";
            }
            tvTitulo.setText(titulo);

            TextView tvUsuario = cardView.findViewById(R.id.card_user);
            tvUsuario.setText(contenedorDiario.getUsuario());

            TextView tvEspecie = cardView.findViewById(R.id.card_especie);
            tvEspecie.setText(contenedorDiario.getEspecie());

            TextView tvUpdated = cardView.findViewById(R.id.card_actualizado);
            // Functions.formatearFecha can return null for an unparsable date, and then no
            // relative time is set.
            Date date = Functions.formatearFecha(contenedorDiario.getFecha_actualizado());
            if (date != null) {
                tvUpdated.setText(Functions.getRelativeTime(date, getApplicationContext()));
            }

            TextView tvLike = cardView.findViewById(R.id.card_likes);
            String likes = contenedorDiario.getLikes();
            // A JSON null ("null") for likes or visits is shown as 0. Example: likes "null" → "0"
            // → parseInt 0 → Functions.format(0).
            likes = likes.equals("null") ? "0" : likes;
            tvLike.setText(String.valueOf(Functions.format(Integer.parseInt(likes))));

            TextView tvVisitas = cardView.findViewById(R.id.card_visitas);
            String visitas = contenedorDiario.getVisitas();
            visitas = visitas.equals("null") ? "0": visitas;
            tvVisitas.setText(String.valueOf(Functions.format(Integer.parseInt(visitas))));

            TextView tvSeguidores = cardView.findViewById(R.id.card_seguidores);
            // Follower and day counts are parsed as they arrive, without the "null" substitution
            // used for likes and visits.
            tvSeguidores.setText(String.valueOf(Functions.format(Integer.parseInt(contenedorDiario.getSeguidores()))));

            TextView tvDias = cardView.findViewById(R.id.card_dias);
            tvDias.setText(String.valueOf(Functions.format(Integer.parseInt(contenedorDiario.getDias()))));

            ImageView imagenDiario = cardView.findViewById(R.id.card_imagen);
            Glide.with(ActivityPerfil.this)
                    .load(contenedorDiario.getImagen())
                    .placeholder(R.drawable.placeholder_image)
                    .into(imagenDiario);

            // Opens ActivityDias for this diary with request code 0. It passes the id, the
            // still-encoded title, and Modo "0".
            cardView.setOnClickListener(v -> {
                Intent i = new Intent(ActivityPerfil.this, ActivityDias.class);
                i.putExtra("Diario", contenedorDiario.getId_diario());
                i.putExtra("Titulo", contenedorDiario.getTitulo());
                i.putExtra("Modo", "0");
                startActivityForResult(i, 0);
            });
        }

        @Override
        public int getItemCount() {
            // The item count is read straight from the shared list, which the diaries response
            // fills before the adapter is attached.
            return listaContenedor_diario.size();
        }
    }

    /**
     * Holds the CardView of one inflated card_view so that onBindViewHolder can look up its child
     * views.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;

        private RecyclerViewHolder(LayoutInflater inflater, ViewGroup parent) {
            // attachToRoot is false because RecyclerView attaches item views itself, and attaching
            // here as well would throw.
            super(inflater.inflate(R.layout.card_view, parent, false));
            mCardView = itemView.findViewById(R.id.card_container);
        }

    }

    /**
     * Only the first event of a Back press, with repeat count 0, is routed to onBackPressed and
     * consumed. Repeats from a held key go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When this activity is the task root, going back would close the task. Instead ActivityMain
     * is started and this activity finishes, so leaving the profile lands on the main screen.
     */
    @Override
    public void onBackPressed() {
        if (! isTaskRoot()) {
            finish();
        }
        else {
            Intent i = new Intent(getApplicationContext(), ActivityMain.class);
            startActivity(i);
            finish();
        }
    }

}
