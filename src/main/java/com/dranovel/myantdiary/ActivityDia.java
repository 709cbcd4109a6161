/*
 * Shows the days of one diary as swipeable pages, one fragment per day, and sends the visit,
 * report, like and follow calls tied to them. The activity reads the diary id and a starting
 * position from its intent, asks the server for the day count, and only then builds a ViewPager
 * whose adapter creates one PlaceholderFragment per day. Each fragment reads the diary id from its
 * host activity, fetches its own day by 0-based index, and builds the page from the JSON block
 * list it receives. Video blocks reach Firebase Storage through the static reference the activity
 * sets in onCreate, and every Volley request is queued through MySingleton.
 */
package com.dranovel.myantdiary;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a signed-in Firebase user and otherwise sends the user to login before anything else runs.
 * The page count must be known before the adapter is attached, which getCount ensures by creating
 * the adapter inside its response handler.
 */
public class ActivityDia extends AppCompatActivity {
    /**
     * Static so the static PlaceholderFragment can reach it when building video blocks; it is
     * assigned in onCreate after the login check, and fragments only exist after that, once the
     * day count has answered.
     */
    public static StorageReference mStorageRef;
    /**
     * Number of pages, parsed from the day count reply and returned by
     * SectionsPagerAdapter.getCount; it stays 0 until that reply arrives.
     */
    public int dias;
    /**
     * Diary id from the intent extra idDiario; fragments read it through their host, and the day
     * requests, the report key and the back navigation all use it.
     */
    public String idDiario;
    /**
     * Both the adapter and the pager stay null until the day count arrives, which is why
     * onOptionsItemSelected checks the pager first.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;
    private FirebaseAuth mAuth;
    /**
     * Package-visible so each fragment can set the title to the diary title its day reply carries.
     */
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diario_dia_swipe);

        mAuth = FirebaseAuth.getInstance();
        // Returns right after starting login, so no storage reference, toolbar or request is set
        // up without a user; the new-task and clear-task flags remove this activity from the back
        // stack.
        if(mAuth.getCurrentUser() == null){
            Intent i = new Intent(this, ActivityLogin.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            return;
        }

        // Root of the default Firebase Storage bucket; video blocks resolve their paths as
        // children of it.
        mStorageRef = FirebaseStorage.getInstance().getReference();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        // When other activities sit below this one the arrow just finishes; when this is the only
        // activity in its task it first opens ActivityDias with the diary id and the current
        // title, so there is a screen to return to.
        toolbar.setNavigationOnClickListener(v -> {
            if (!isTaskRoot()) {
                finish();
            } else {
                Intent i = new Intent(getApplicationContext(), ActivityDias.class);
                i.putExtra("Diario", idDiario);
                // The toolbar title by then is the diary title set by whichever day reply arrived
                // last, or the layout's title if none has.
                i.putExtra("Titulo", ((Toolbar) findViewById(R.id.toolbar)).getTitle());
                startActivity(i);
                finish();
            }
        });

        // Runs last because it reads idDiario and starts the requests that build the pager.
        recibirDatos();
    }

    /**
     * posicion is the 0-based page to open. The count request's reply creates the adapter with
     * that many pages and moves to posicion; ViewPager clamps a position past the last day into
     * the valid range.
     */
    private void getCount(int posicion) {
        // The page change listener is only added after setCurrentItem, so opening the starting
        // page does not report a visit by itself; this call records it up front.
        visitar(posicion);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_GET_DAY_COUNT + "?diary_id=" + idDiario + "&firebase_uid=" + mAuth.getUid(),
                response -> {
                        // The body must be a bare integer such as 12, which becomes the number of
                        // pages.
                        dias = Integer.parseInt(response);

                        // A fresh adapter backed by the activity's fragment manager, which keeps
                        // the day fragments.
                        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
                        // Set up the ViewPager with the sections adapter.
                        mViewPager = findViewById(R.id.container);
                        mViewPager.setAdapter(mSectionsPagerAdapter);
                        mViewPager.setCurrentItem(posicion);
                        // Every later page selection also records a visit, so swiping back and
                        // forth sends one per selected page.
                        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                            @Override
                            public void onPageSelected(int position) {
                                // day/visit takes the 0-based page index, as on opening
                                visitar(position);
                            }
                        });
                },
                error -> {
                    // Same three-way split as in the other handlers: the authorization status from
                    // Constants sends the user to login in a fresh task, another status shows its
                    // code in a snackbar, and no response at all, such as a timeout or no network,
                    // shows the generic error.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent i = new Intent(getApplicationContext(), ActivityLogin.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        } else {
                            Snackbar.make(findViewById(R.id.root), "Error" + networkResponse.statusCode, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.root), R.string.unknown_error, Snackbar.LENGTH_LONG).show();
                    }
                }) {
            // Replaces Volley's headers with JSON content type and accept headers; this GET
            // carries no body, and the diary id and Firebase uid travel in the query string.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }
        };
        // Queued on the shared queue from MySingleton; Volley delivers the reply on the main
        // thread, which lets the handler touch the views.
        MySingleton.getInstance(ActivityDia.this).addToRequestQueue(stringRequest);
    }

    /**
     * Tells the server a page was viewed, sending the diary id, the 0-based page index and the
     * viewer's uid; the success handler ignores the reply.
     */
    final void visitar(int posicion){
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("diary_id", idDiario);
            jsonBody.put("index", posicion);
            jsonBody.put("firebase_uid", mAuth.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A JsonObjectRequest expects a JSON object in reply even though nothing reads it; a reply
        // that is not one reaches the error handler instead.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.URL_VISITAR_DIA,
                jsonBody, response -> {

                }, error -> {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent i = new Intent(ActivityDia.this, ActivityLogin.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        } else {
                            Snackbar.make(findViewById(R.id.root), "Error" + networkResponse.statusCode, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.root), R.string.unknown_error, Snackbar.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }
        };
        MySingleton.getInstance(ActivityDia.this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Reads the diary id and the starting page. The position extra counts from 1 unless the intent
     * also has a sum extra, whose value is never read: position 3 opens page index 2 without sum
     * and index 3 with it. The extra must be a numeric string, as Integer.parseInt rejects null or
     * other text.
     */
    private void recibirDatos(){
        Intent i = getIntent();
        idDiario = i.getStringExtra("idDiario");
        if(i.hasExtra("sum")){
            getCount(Integer.parseInt(i.getStringExtra("position")));
        }else{
            getCount(Integer.parseInt(i.getStringExtra("position")) - 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_diario_dia_swipe, menu);
        // Returning true makes the inflated menu, with its report item, visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the report item is handled here; every item still goes on to the default handling,
        // whose result is returned.
        int id = item.getItemId();
        // The pager is there once day/count has answered
        if (id == R.id.action_report && mViewPager != null) {
            // The key names the diary and the 0-based page shown: diary 42 on its third page gives
            // diary-42:day-2.
            alertDialog("diary-" + idDiario + ":day-" + mViewPager.getCurrentItem());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the report dialog from the shared edit-text layout and hands the key through to
     * reportar. An empty text sends nothing, though the dialog still closes because AlertDialog
     * buttons dismiss it.
     */
    private void alertDialog(String reported) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        // Null parent because the AlertDialog attaches the view itself.
        View mView = getLayoutInflater().inflate(R.layout.dialog_edittext, null);
        mBuilder.setView(mView);

        TextView tvTitulo = mView.findViewById(R.id.titulo);
        tvTitulo.setText(getText(R.string.report));

        final EditText mReportText = mView.findViewById(R.id.edittext);
        // The text is read only when Report is tapped, so edits up to that moment count.
        mBuilder.setPositiveButton("Report", (dialog, id) -> {
                    String report = mReportText.getText().toString();
                    if (!report.isEmpty()) {
                        reportar(reported, report);
                    }
                });
        // Cancel closes the dialog without any request.
        mBuilder.setNegativeButton("CANCEL", (dialog, id) -> dialog.cancel());

        AlertDialog dialog = mBuilder.create();
        dialog.show();
    }

    /**
     * Posts the report key, its text and the reporter's uid. Only a reply whose message is exactly
     * Report created shows the confirmation; any other message shows nothing, and a reply without
     * a message field is only logged by the catch.
     */
    private void reportar(String reported, String text){
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("reported", reported);
            jsonBody.put("text", text);
            jsonBody.put("firebase_uid", mAuth.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, Constants.URL_REPORT,
                jsonBody, response -> {
                    try {
                        if(response.getString("message").equals("Report created")){
                            Snackbar.make(findViewById(R.id.root), getString(R.string.reported), Snackbar.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent i = new Intent(ActivityDia.this, ActivityLogin.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        } else {
                            Snackbar.make(findViewById(R.id.root), "Error" + networkResponse.statusCode, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.root), getString(R.string.unknown_error), Snackbar.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }
        };
        MySingleton.getInstance(ActivityDia.this).addToRequestQueue(stringRequest);
    }

    /**
     * A fragment showing one day of the diary.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * id_dia is the server id of this day, needed by the comments screen and the like toggle;
         * like and follow hold the server's 0 or 1 flags for the viewer and are replaced by each
         * toggle reply.
         */
        String id_dia, id_diario, like, follow;
        /**
         * tv_megusta is created in code by obtenerDatos, not found in the layout, so it is null
         * until the day has loaded.
         */
        TextView tvUsername, tvSeguidores, tv_megusta;
        /**
         * Social icons keep their layout visibility until the day's social links name them;
         * ivAvatar is looked up again once the day loads.
         */
        ImageView ivYoutube, ivInstagram, ivFacebook, ivTwitter, ivSnapchat, ivAvatar;
        /**
         * Created once per view creation and reused by ShowPopup, which replaces its content on
         * every opening; it stays null if the fragment had no context.
         */
        Dialog profileDialog;
        /**
         * Author profile kept for the popup; the counts are stored as already formatted strings.
         */
        String username, followers, following, description, diaries, user_id;
        /**
         * Author level computed from points by Functions.getLevel.
         */
        int nivel;
        /**
         * The host activity, cast to ActivityDia to reach idDiario and the toolbar.
         */
        Context context;
        private FloatingActionButton fbComments;
        private TextView tvFloatButtonCount;
        private FirebaseAuth mAuth;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            // sectionNumber is 1-based: the adapter passes position + 1 and obtenerDatos subtracts
            // 1 again before asking the server.
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the returned view itself.
            View rootView = inflater.inflate(R.layout.fragment_diario_dia_swipe, container, false);
            context = getActivity();

            mAuth = FirebaseAuth.getInstance();
            // The login screen starts with the clear-task flag, so the host activity goes away
            // with the old task.
            if(mAuth.getCurrentUser() == null){
                Intent i = new Intent(getContext(), ActivityLogin.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }

            // Safe to read here because the activity sets idDiario in onCreate, before the count
            // request whose reply creates any fragment.
            id_diario = ((ActivityDia) context).idDiario;

            tvUsername = rootView.findViewById(R.id.diario_dia_user);
            tvSeguidores = rootView.findViewById(R.id.diario_dia_seguidores);
            ivAvatar = rootView.findViewById(R.id.avatar);

            ivYoutube = rootView.findViewById(R.id.icon_youtube);
            ivInstagram = rootView.findViewById(R.id.icon_instagram);
            ivFacebook = rootView.findViewById(R.id.icon_facebook);
            ivTwitter = rootView.findViewById(R.id.icon_twitter);
            ivSnapchat = rootView.findViewById(R.id.icon_snapchat);

            fbComments = rootView.findViewById(R.id.floatButton);
            tvFloatButtonCount = rootView.findViewById(R.id.floatButtonCount);
            // A Dialog needs a context, which getContext only returns while the fragment is
            // attached.
            if(getContext() != null){
                profileDialog = new Dialog(getContext());
            }

            // The view is returned at once and filled in when the day reply arrives.
            obtenerDatos();

            return rootView;
        }

        /**
         * Parses the server date with pattern dd/MM/yyyy and prints it in the default locale's
         * short date style, so the order of day, month and year follows the device.
         */
        private String formatearFecha2(String f_fecha) {
            SimpleDateFormat inDate = new SimpleDateFormat("dd/MM/yyyy");
            Date date = null;
            try {
                date = inDate.parse(f_fecha);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        }

        /**
         * Fills the reused dialog with the stored author profile and shows it. It is only
         * reachable from the profile block's listener, which obtenerDatos sets after storing every
         * field read here.
         */
        void ShowPopup() {
            profileDialog.setContentView(R.layout.popup_perfil);
            TextView tvUsername = profileDialog.findViewById(R.id.popup_username);
            TextView tvDescription = profileDialog.findViewById(R.id.popup_description);
            TextView tvSeguidores = profileDialog.findViewById(R.id.popup_num_followers);
            TextView tvSeguidos = profileDialog.findViewById(R.id.popup_num_following);
            TextView tvDiarios = profileDialog.findViewById(R.id.popup_num_diaries);
            RelativeLayout layoutNivel = profileDialog.findViewById(R.id.layout_nivel);
            TextView tvNivel = profileDialog.findViewById(R.id.text_nivel);
            // The level badge is always made visible, showing the level computed from points.
            tvNivel.setText(String.valueOf(nivel));
            layoutNivel.setVisibility(View.VISIBLE);
            tvUsername.setText(username);
            // The server can send the text null for a missing description; it is cleared, and the
            // field keeps the cleared value for later openings.
            if(description.equals("null")) {
                description = "";
            }
            tvDescription.setText(description);
            tvSeguidores.setText(followers);
            tvSeguidos.setText(following);
            tvDiarios.setText(diaries);
            ImageView ivPopup = profileDialog.findViewById(R.id.popup_image);
            // Reuses the avatar drawable already in the page instead of loading the image again;
            // when the avatar was none this is the layout's image.
            Drawable drawable = ivAvatar.getDrawable();
            ivPopup.setImageDrawable(drawable);
            Button followButton = profileDialog.findViewById(R.id.btnfollow);
            // Only the followed state changes the label here; otherwise the layout's own text
            // stays.
            if(follow.equals("1")) {
                followButton.setText(R.string.followed);
            }

            TextView verperfil = profileDialog.findViewById(R.id.popup_ver_perfil);
            TextView close = profileDialog.findViewById(R.id.txtclose);
            close.setOnClickListener(v -> profileDialog.dismiss());

            // actionSeguir updates this same button and the follow field from the server's reply.
            followButton.setOnClickListener(v -> actionSeguir((Button)v));

            verperfil.setOnClickListener(v -> {
                profileDialog.dismiss();
                Intent intent = new Intent(getContext(), ActivityPerfil.class);
                intent.putExtra("user_id", user_id);
                // REORDER_TO_FRONT brings an ActivityPerfil already in the task forward instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            });
            // A transparent window background lets the popup layout's own shape show without the
            // dialog's frame.
            Objects.requireNonNull(profileDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            profileDialog.show();
        }

        /**
         * Loads this day and builds the whole page from the reply: header fields, the author
         * block, the content blocks in server order, then a like and share row. The server is
         * asked by 0-based index, so section 3 sends posicion=2.
         */
        private void obtenerDatos(){
            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_BUSCAR_DIA2 + "?posicion=" + (sectionNumber - 1) + "&diary_id=" + id_diario + "&firebase_uid=" + mAuth.getUid(),
                    response -> {
                        try {
                            // The reply can arrive after the fragment's view is gone; with no view
                            // nothing is built or stored.
                            if (getView() != null) {
                                JSONObject obj = new JSONObject(response);

                                // 0 means the viewer has not liked this day; any other value is
                                // drawn as liked below.
                                like = obj.getString("like");

                                id_dia = obj.getString("id_dia");

                                // Each loaded page sets the activity's toolbar title, so the last
                                // reply to arrive decides what it shows.
                                String tituloDiario = obj.getString("tituloDiario");
                                ((ActivityDia) context).toolbar.setTitle(tituloDiario);

                                String capitulo = obj.getString("titulo");
                                TextView tvCapitulo = getView().findViewById(R.id.diario_dia_titulo);
                                tvCapitulo.setText(capitulo);

                                // fecha must be in dd/MM/yyyy form for formatearFecha2.
                                String f_fecha = obj.getString("fecha");
                                TextView tvFecha = getView().findViewById(R.id.diario_dia_creado);
                                tvFecha.setText(formatearFecha2(f_fecha));

                                String dia = obj.getString("dia");
                                TextView tvDia = getView().findViewById(R.id.diario_dia_dia);
                                // The day number from the server follows the fixed label Día.
                                String title = "Día " + dia;
                                tvDia.setText(title);

                                int comments = obj.getInt("comments");
                                // The comments count goes on the floating comments button after
                                // Functions.format.
                                tvFloatButtonCount.setText(String.valueOf(Functions.format(comments)));

                                tvUsername.setText(obj.getString("username"));

                                // seguidores arrives as a numeric string, so it is parsed,
                                // formatted and inserted into the followers string resource.
                                String seguidores =  String.format(getString(R.string.followers),
                                        String.valueOf(Functions.format(Integer.parseInt(obj.getString("seguidores")))));

                                tvSeguidores.setText(seguidores);

                                // Stored for ShowPopup; each count is parsed and formatted once
                                // here.
                                username = obj.getString("username");
                                nivel = Functions.getLevel(obj.getLong("points"));
                                followers = String.valueOf(Functions.format(Integer.parseInt(obj.getString("seguidores"))));
                                following = String.valueOf(Functions.format(Integer.parseInt(obj.getString("seguidos"))));
                                description = obj.getString("descripcion");
                                diaries = String.valueOf(Functions.format(Integer.parseInt(obj.getString("diarios"))));
                                follow = obj.getString("follow");

                                // Looked up from the current view so the popup later copies the
                                // drawable of this very image.
                                ivAvatar = getView().findViewById(R.id.avatar);
                                // The value none means no avatar and the layout's image stays;
                                // Glide is only used while an activity is attached and is tied to
                                // its lifecycle.
                                if (!obj.getString("avatar").equals("none") && getActivity() != null) {
                                    Glide.with(getActivity()).load(obj.getString("avatar")).
                                            apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.placeholder_image).into(ivAvatar);
                                }

                                // The social field is skipped when it is the text null, empty or
                                // an empty JSON array; otherwise it must be a JSON object keyed by
                                // network name, with a link as each value.
                                if (!(obj.getString("social").equals("null") || obj.getString("social").equals("") || obj.getString("social").equals("[]"))) {
                                    String social = obj.getString("social");
                                    JSONObject jsonObject = new JSONObject(social);
                                    // Each key present reveals its icon and opens its link with
                                    // ACTION_VIEW; any exception, such as no app to open the link,
                                    // is only logged. The four keys below follow the same pattern.
                                    if (jsonObject.has("youtube")) {
                                        ivYoutube.setVisibility(View.VISIBLE);
                                        ivYoutube.setOnClickListener(v -> {
                                            try {
                                                Uri uri = Uri.parse(jsonObject.getString("youtube"));
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    }
                                    if (jsonObject.has("instagram")) {
                                        ivInstagram.setVisibility(View.VISIBLE);
                                        ivInstagram.setOnClickListener(v -> {
                                            try {
                                                Uri uri = Uri.parse(jsonObject.getString("instagram"));
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    }
                                    if (jsonObject.has("twitter")) {
                                        ivTwitter.setVisibility(View.VISIBLE);
                                        ivTwitter.setOnClickListener(v -> {
                                            try {
                                                Uri uri = Uri.parse(jsonObject.getString("twitter"));
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    }
                                    if (jsonObject.has("facebook")) {
                                        ivFacebook.setVisibility(View.VISIBLE);
                                        ivFacebook.setOnClickListener(v -> {
                                            try {
                                                Uri uri = Uri.parse(jsonObject.getString("facebook"));
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    }
                                    if (jsonObject.has("snapchat")) {
                                        ivSnapchat.setVisibility(View.VISIBLE);
                                        ivSnapchat.setOnClickListener(v -> {
                                            try {
                                                Uri uri = Uri.parse(jsonObject.getString("snapchat"));
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    }
                                }

                                // The popup listener is set only after user_id and every other
                                // profile field are stored, so the popup opens with data.
                                LinearLayout bloquePerfil = Objects.requireNonNull(getView()).findViewById(R.id.bloque_perfil);
                                user_id = obj.getString("id");
                                bloquePerfil.setOnClickListener(v -> ShowPopup());


                                // Opens the comments screen for this day's id, bringing an open
                                // one forward, and plays a slide-left transition.
                                fbComments.setOnClickListener(view -> {
                                    Intent intent = new Intent(getContext(), ActivityComentarios.class);
                                    intent.putExtra("idDia", id_dia);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                    Context context = getContext();
                                    if (context != null) {
                                        Animatoo.animateSlideLeft(context);
                                    }
                                });

                                // views is a string that itself holds a JSON array; each entry has
                                // tipo, valor and gravedad and is appended to the content
                                // container in array order.
                                JSONArray jsonArray = new JSONArray(obj.getString("views"));
                                LinearLayout contenedor = Objects.requireNonNull(getView()).findViewById(R.id.diario_dia_contenido);

                                for (int x = 0; x < jsonArray.length(); x++) {
                                    JSONObject childJSONObject = jsonArray.getJSONObject(x);
                                    int tipo = childJSONObject.getInt("tipo");
                                    String valor = childJSONObject.getString("valor");
                                    // gravedad is only applied by text blocks, as Gravity flags.
                                    int gravedad = childJSONObject.getInt("gravedad");

                                    // A tipo outside 0 to 3 matches no case and adds nothing.
                                    switch (tipo) {
                                        case 0: //Text
                                            TextView text = new TextView(getContext());
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                                            // Margins here are in pixels, not dp.
                                            params.setMargins(8, 8, 8, 8);
                                            text.setLayoutParams(params);
                                            text.setGravity(gravedad);
                                            // FROM_HTML_MODE_COMPACT needs API 24; older devices
                                            // use the one-argument fromHtml.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                text.setText(Html.fromHtml(valor, Html.FROM_HTML_MODE_COMPACT));
                                            } else {
                                                text.setText(Html.fromHtml(valor));
                                            }
                                            // Makes plain web addresses in the text clickable.
                                            Linkify.addLinks(text, Linkify.WEB_URLS);
                                            contenedor.addView(text);
                                            break;
                                        case 1: //Image
                                            ImageView image = new ImageView((getContext()));
                                            LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                                            paramsImage.setMargins(4, 24, 4, 24);
                                            image.setLayoutParams(paramsImage);
                                            image.setScaleType(ImageView.ScaleType.FIT_XY);
                                            image.setAdjustViewBounds(true);
                                            // Added before loading so the image already has a
                                            // parent when a failure needs to put the notice in its
                                            // place.
                                            contenedor.addView(image);
                                            if (getContext() != null) {
                                                // override caps the decoded size at 1280 by 1280
                                                // pixels, and fitCenter keeps the aspect ratio
                                                // within it.
                                                Glide.with(getContext()).load(valor).override(1280, 1280).fitCenter().listener(new RequestListener<Drawable>() {
                                                    @Override
                                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                        // On failure a tap-to-retry notice takes the image's
                                                        // place: it is inserted at the image's index and the
                                                        // image is hidden rather than removed, so a retry
                                                        // can load into the same view.
                                                        TextView tvNotLoaded = new TextView(getContext());
                                                        tvNotLoaded.setText(R.string.image_no_load);
                                                        tvNotLoaded.setGravity(Gravity.CENTER);
                                                        tvNotLoaded.setVisibility(View.VISIBLE);

                                                        ViewGroup parent = (ViewGroup) image.getParent();
                                                        int index = parent.indexOfChild(image);
                                                        image.setVisibility(View.GONE);
                                                        parent.addView(tvNotLoaded, index);

                                                        // A retry shows the image again and reloads it; if
                                                        // that fails too only the visibilities switch back,
                                                        // so no second notice is added.
                                                        tvNotLoaded.setOnClickListener(v -> {
                                                            tvNotLoaded.setVisibility(View.GONE);
                                                            image.setVisibility(View.VISIBLE);
                                                            Glide.with(getContext()).load(valor).override(1280, 1280).fitCenter().listener(new RequestListener<Drawable>() {
                                                                @Override
                                                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                                    tvNotLoaded.setVisibility(View.VISIBLE);
                                                                    image.setVisibility(View.GONE);
                                                                    // Returning false lets Glide go on with its default
                                                                    // handling of the target.
                                                                    return false;
                                                                }

                                                                @Override
                                                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                                    // The full-screen listener is only attached once the
                                                                    // retry has loaded an image.
                                                                    image.setOnClickListener(v -> {
                                                                        Intent intent = new Intent(getContext(), ActivityFullImage.class);
                                                                        intent.putExtra("URL", valor);
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                                        startActivity(intent);
                                                                        Context context = getContext();
                                                                        if (context != null) {
                                                                            Animatoo.animateSlideLeft(context);
                                                                        }
                                                                    });
                                                                    return false;
                                                                }
                                                            }).into(image);
                                                        });
                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                        // Tapping a loaded image opens it full screen with
                                                        // the same URL and a slide-left transition.
                                                        image.setOnClickListener(v -> {
                                                            Intent intent = new Intent(getContext(), ActivityFullImage.class);
                                                            intent.putExtra("URL", valor);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                            startActivity(intent);
                                                            Context context = getContext();
                                                            if (context != null) {
                                                                Animatoo.animateSlideLeft(context);
                                                            }
                                                        });
                                                        return false;
                                                    }
                                                }).into(image);
                                            }
                                            break;
                                        case 2: //Youtube
                                            if (getContext() != null) {
                                                FrameLayout frameLayout = new FrameLayout(getContext());
                                                // Ids come from the block's index in views, so the
                                                // fourth block's frame gets 10003 and frames within
                                                // one page differ.
                                                frameLayout.setId(x + 10000);
                                                contenedor.addView(frameLayout);
                                                RelativeLayout relativeLayout = new RelativeLayout(getContext());
                                                LinearLayout.LayoutParams paramsYoutube = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                                paramsYoutube.setMargins(4, 24, 4, 24);
                                                relativeLayout.setLayoutParams(paramsYoutube);
                                                frameLayout.addView(relativeLayout);
                                                YouTubePlayerView youTubePlayerView = new YouTubePlayerView(getContext());
                                                // Automatic initialization is turned off so that the
                                                // listener passed to initialize below is the one
                                                // that drives the player.
                                                youTubePlayerView.setEnableAutomaticInitialization(false);
                                                relativeLayout.addView(youTubePlayerView);
                                                // Registers the player as an observer of the
                                                // fragment's lifecycle so it follows the fragment's
                                                // lifecycle events.
                                                getLifecycle().addObserver(youTubePlayerView);
                                                youTubePlayerView.initialize(new YouTubePlayerListener() {
                                                    @Override
                                                    public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                                                        // valor is the video id; cueVideo loads it at 0
                                                        // seconds without starting playback.
                                                        youTubePlayer.cueVideo(valor, 0);
                                                    }

                                                    @Override
                                                    public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState playerState) {

                                                    }

                                                    @Override
                                                    public void onPlaybackQualityChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackQuality playbackQuality) {

                                                    }

                                                    @Override
                                                    public void onPlaybackRateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackRate playbackRate) {

                                                    }

                                                    @Override
                                                    public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError playerError) {

                                                    }

                                                    @Override
                                                    public void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float second) {

                                                    }

                                                    @Override
                                                    public void onVideoDuration(@NonNull YouTubePlayer youTubePlayer, float duration) {

                                                    }

                                                    @Override
                                                    public void onVideoLoadedFraction(@NonNull YouTubePlayer youTubePlayer, float loadedFraction) {

                                                    }

                                                    @Override
                                                    public void onVideoId(@NonNull YouTubePlayer youTubePlayer, @NonNull String videoId) {

                                                    }

                                                    @Override
                                                    public void onApiChange(@NonNull YouTubePlayer youTubePlayer) {

                                                    }
                                                });
                                            }
                                            break;
                                        case 3: //Video
                                            // Takes the full display width in pixels and a height
                                            // from a 1.77 width-to-height ratio: a display 1080
                                            // pixels wide gives 1080 / 1.77 = 610.17, truncated to
                                            // 610.
                                            BloqueVideo bloqueVideo = new BloqueVideo(context);
                                            if (getActivity() != null) {
                                                Display display = getActivity().getWindowManager().getDefaultDisplay();
                                                Point size = new Point();
                                                display.getSize(size);
                                                int width = size.x;
                                                int height = (int) (width / 1.77f);
                                                RelativeLayout.LayoutParams paramsVideo = new RelativeLayout.LayoutParams(width, height);
                                                paramsVideo.addRule(RelativeLayout.CENTER_IN_PARENT);
                                                paramsVideo.setMargins(0, 0, 0, 8);
                                                bloqueVideo.setLayoutParams(paramsVideo);

                                                // The wrapper centers the video and receives the
                                                // tap; the video is added as its first child, which
                                                // the tap handler relies on.
                                                RelativeLayout relativeLayout = new RelativeLayout(context);
                                                relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                                                relativeLayout.setGravity(Gravity.CENTER);
                                                contenedor.addView(relativeLayout);
                                                relativeLayout.addView(bloqueVideo);

                                                // Label over the video that shows the file size,
                                                // then download progress, or the error text; it
                                                // reads 0 until the metadata arrives.
                                                TextView tvSize = new TextView(context);
                                                tvSize.setText("0");
                                                tvSize.setTextColor(Color.WHITE);
                                                tvSize.setGravity(Gravity.CENTER);
                                                tvSize.setBackgroundColor(Color.parseColor("#99000000"));
                                                tvSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                                // 7 dp of padding converted to pixels for this
                                                // display.
                                                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                                                        context.getResources().getDisplayMetrics());
                                                tvSize.setPadding(padding, padding, padding, padding);
                                                RelativeLayout.LayoutParams paramsSize = new RelativeLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                                paramsSize.addRule(RelativeLayout.CENTER_IN_PARENT);
                                                tvSize.setLayoutParams(paramsSize);
                                                relativeLayout.addView(tvSize);

                                                // valor is a path inside the storage bucket.
                                                StorageReference forestRef = mStorageRef.child(valor);
                                                // A failed metadata lookup is ignored, leaving the
                                                // label at 0.
                                                forestRef.getMetadata().addOnSuccessListener(storageMetadata -> {
                                                    // Bytes to whole megabytes, rounded down: 5,767,168
                                                    // bytes is 5.5 MB and shows as 5 MB, and any file
                                                    // under 1 MB shows 0 MB.
                                                    int sizeMB = (int) (storageMetadata.getSizeBytes() / 1024. / 1024.);
                                                    String s = String.format("%d MB", sizeMB);
                                                    tvSize.setText(s);
                                                }).addOnFailureListener(e -> {
                                                });

                                                // The video file is downloaded only on the first tap
                                                relativeLayout.setOnClickListener(v -> {
                                                    // getChildAt(0) is the BloqueVideo because it was
                                                    // added to the wrapper before the size label.
                                                    BloqueVideo bloqueVideo1 = (BloqueVideo) ((ViewGroup)v).getChildAt(0);
                                                    // An empty video URL marks a block not yet
                                                    // downloaded; setVideoURL after a successful
                                                    // download makes later taps skip this branch.
                                                    if(bloqueVideo1.getVideoURL().equals("")) {
                                                        tvSize.setText("Downloading...");
                                                        StorageReference forestRef1 = mStorageRef.child(valor);
                                                        File localFile;
                                                        try {
                                                            // Temporary file in the default temporary directory,
                                                            // created fresh for each download.
                                                            localFile = File.createTempFile("videos", "mp4");
                                                            forestRef1.getFile(localFile).addOnSuccessListener(taskSnapshot -> {
                                                                // Once the file is on disk the player points at it,
                                                                // seeks to 1 ms, gets a media controller and the
                                                                // size label is hidden.
                                                                bloqueVideo.setVideoPath(localFile.getPath());
                                                                bloqueVideo.seekTo(1);
                                                                MediaController mediaController = new MediaController(context);
                                                                mediaController.setMediaPlayer(bloqueVideo);
                                                                bloqueVideo.setMediaController(mediaController);
                                                                bloqueVideo.setVideoURL(valor);
                                                                tvSize.setVisibility(View.GONE);
                                                            }).addOnFailureListener(exception -> {
                                                                // A failed download leaves the video URL empty, so
                                                                // another tap tries again.
                                                                tvSize.setText(R.string.unknown_error);
                                                            });
                                                        } catch (IOException e) {
                                                            // If no temporary file can be made the error is only
                                                            // logged; the label keeps showing Downloading... and
                                                            // the URL stays empty.
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                            break;
                                    }
                                }

                                // After the content comes a row of two equal columns, like on the
                                // left and share on the right, with 12 dp of vertical padding.
                                LinearLayout linearLayoutOptions = new LinearLayout(getContext());
                                linearLayoutOptions.setLayoutParams(new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                                linearLayoutOptions.setOrientation(LinearLayout.HORIZONTAL);
                                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                                        Objects.requireNonNull(getContext()).getResources().getDisplayMetrics());
                                linearLayoutOptions.setPadding(0, padding, 0, padding);
                                contenedor.addView(linearLayoutOptions);

                                LinearLayout linearLayoutLike = new LinearLayout(getContext());
                                // Weight 1 in each column splits the row evenly; the share column
                                // reuses these same params.
                                LinearLayout.LayoutParams paramsLayoutLike = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                                linearLayoutLike.setLayoutParams(paramsLayoutLike);
                                linearLayoutLike.setOrientation(LinearLayout.VERTICAL);
                                linearLayoutLike.setGravity(Gravity.CENTER);
                                linearLayoutOptions.addView(linearLayoutLike);

                                tv_megusta = new TextView(getContext());
                                LinearLayout.LayoutParams paramsMeGusta = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                tv_megusta.setLayoutParams(paramsMeGusta);
                                tv_megusta.setTextSize(18);
                                tv_megusta.setGravity(Gravity.CENTER_VERTICAL);
                                // likes arrives as a numeric string; the text shows the formatted
                                // count while the tag keeps the raw number that the tap handler
                                // adjusts.
                                tv_megusta.setText(String.valueOf(Functions.format(Integer.parseInt(obj.getString("likes")))));
                                tv_megusta.setTag(Integer.parseInt(obj.getString("likes")));
                                // Grey with the plain icon for not liked, green with the green
                                // icon otherwise.
                                if (like.equals("0")) {
                                    tv_megusta.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sentiment_satisfied_black, 0, 0, 0);
                                    tv_megusta.setTextColor(Color.parseColor("#777777"));
                                } else {
                                    tv_megusta.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sentiment_satisfied_green, 0, 0, 0);
                                    tv_megusta.setTextColor(Color.parseColor("#00B800"));
                                }
                                linearLayoutLike.addView(tv_megusta);

                                // The count changes before the server answers, by the current
                                // flag: with 10 likes and like 0 a tap stores 11 and thanks the
                                // user, with like 1 it stores 9. actionLike then toggles on the
                                // server and its reply sets like and the colour.
                                tv_megusta.setOnClickListener(v -> {
                                    int num;
                                    if (like.equals("1")) {
                                        num = (int) tv_megusta.getTag() - 1;
                                        tv_megusta.setTag(num);
                                        tv_megusta.setText(String.valueOf(Functions.format(num)));
                                        Snackbar.make(v, R.string.vote_removed, Snackbar.LENGTH_LONG).show();
                                    } else {
                                        num = (int) tv_megusta.getTag() + 1;
                                        tv_megusta.setTag(num);
                                        tv_megusta.setText(String.valueOf(Functions.format(num)));
                                        Snackbar.make(v, R.string.thanks_for_voting, Snackbar.LENGTH_LONG).show();
                                    }
                                    actionLike();
                                });

                                LinearLayout linearLayoutShare = new LinearLayout(getContext());
                                linearLayoutShare.setLayoutParams(paramsLayoutLike);
                                linearLayoutShare.setOrientation(LinearLayout.VERTICAL);
                                linearLayoutShare.setGravity(Gravity.CENTER);
                                linearLayoutOptions.addView(linearLayoutShare);

                                TextView textViewShare = new TextView(getContext());
                                textViewShare.setLayoutParams(paramsMeGusta);
                                textViewShare.setText(R.string.share);
                                textViewShare.setTextSize(18);
                                textViewShare.setGravity(Gravity.CENTER_VERTICAL);
                                textViewShare.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_black_64dp, 0, 0, 0);
                                // Tints the share icon grey to match its text.
                                tintViewDrawable(textViewShare, "#777777");
                                textViewShare.setTextColor(Color.parseColor("#777777"));
                                linearLayoutShare.addView(textViewShare);

                                textViewShare.setOnClickListener(v -> {
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    // The share text takes the chapter title, the author name
                                    // shown, the diary id and the 1-based day number, in that
                                    // order, through the share_diary format string.
                                    String shareText = String.format(getString(R.string.share_diary), capitulo,
                                            tvUsername.getText().toString(),
                                            id_diario, sectionNumber);
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My Ant Diary");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_no_space)));
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        // Nothing is shown once the fragment has lost its context; otherwise the
                        // usual split into login, a toast with the status code, or the generic
                        // error.
                        if(getContext() != null) {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                                    Intent i = new Intent(getContext(), ActivityLogin.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                } else {
                                    Toast.makeText(getContext(), "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }) {
                // JSON headers on a GET whose day is chosen by the query string.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    params.put("Accept", "application/json");
                    return params;
                }
            };
            // The activity serves as context for the shared request queue.
            MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
        }

        /**
         * Toggles following the day's author with a form post of user_id and the viewer's uid; the
         * reply body is the new state. A reply of 0 offers to follow again and leaves the author's
         * messaging topic user-<id>; any other reply counts as followed, is stored as 1 and
         * subscribes to that topic.
         */
        private void actionSeguir(final Button button) {
            // Nothing is sent while the fragment is detached.
            if(getActivity() != null) {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_TOGGLE_USER_FOLLOW,
                        response -> {
                            follow = response;
                            if (follow.equals("0")) {
                                follow = "0";
                                button.setText(getString(R.string.follow_me));
                                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_add, 0, 0, 0);
                                FirebaseMessaging.getInstance().unsubscribeFromTopic("user-" + user_id);
                            } else {
                                follow = "1";
                                button.setText(getString(R.string.followed));
                                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, 0, 0);
                                FirebaseMessaging.getInstance().subscribeToTopic("user-" + user_id);
                            }
                        },
                        error -> {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                                    Intent i = new Intent(getContext(), ActivityLogin.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                } else {
                                    Toast.makeText(getContext(), "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                            }
                        }) {
                    // Form-encoded content type, so Volley sends the map from getParams as the
                    // body.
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
                        params.put("user_id", user_id);
                        params.put("firebase_uid", mAuth.getUid());
                        return params;
                    }
                };
                MySingleton.getInstance(getContext()).addToRequestQueue(stringRequest);
            }
        }

        /**
         * Lays one colour over every compound drawable of the view, left, top, right and bottom,
         * with SRC_ATOP, skipping empty slots.
         */
        private void tintViewDrawable(TextView textView, String color) {
            Drawable[] drawables = textView.getCompoundDrawables();
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        /**
         * Toggles the viewer's like on this day, sent only when a uid is available. The reply is
         * the new flag: 1 tints icon and text green, 0 grey, and any other value is stored in like
         * without changing the colours.
         */
        private void actionLike() {
            String firebasea_uid = mAuth.getUid();
            if(firebasea_uid != null) {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_TOGGLE_DIA_LIKE,
                        response -> {
                            like = response;
                            if (like.equals("1")) {
                                tintViewDrawable(tv_megusta, "#00B800");
                                tv_megusta.setTextColor(Color.parseColor("#00B800"));
                            }
                            if (like.equals("0")) {
                                tintViewDrawable(tv_megusta, "#777777");
                                tv_megusta.setTextColor(Color.parseColor("#777777"));
                            }
                        },
                        error -> {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                                    Intent i = new Intent(getContext(), ActivityLogin.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                } else {
                                    Toast.makeText(getContext(), "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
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
                        // id_dia comes from the day reply; the like row is only built after it, so
                        // it is set by the time a tap gets here.
                        params.put("day_id", id_dia);
                        params.put("firebase_uid", firebasea_uid);
                        return params;
                    }
                };
                MySingleton.getInstance(getContext()).addToRequestQueue(stringRequest);
            }
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The fragments it creates are kept by the activity's fragment manager passed in here.
         */
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages count from 0 and sections from 1: page 0 becomes section 1, page 2 section 3.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // dias is set by getCount before this adapter is created, so the page count is already
            // known.
            return dias;
        }
    }
}
