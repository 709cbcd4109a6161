/*
 * Shows a paged, swipe-refreshable list of users fetched from the server, with a reusable profile
 * popup and a follow toggle. buscarUsuarios sends the offset and appends the parsed users, each
 * with a level computed from points, to a shared list. It creates the adapter on the first page
 * and notifies it afterwards, while onBindViewHolder requests the next page at the last row.
 * Tapping a card calls ShowPopup, which fills the single profileDialog from that row. Its follow
 * button calls actionSeguir, which posts the toggle, writes the returned state back into the list,
 * and subscribes to or unsubscribes from that user's messaging topic.
 */
package com.dranovel.myantdiary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTopUsuarios extends Fragment{
    /**
     * Backing list shared by the fetch callback, the adapter, the refresh handler and
     * actionSeguir, which writes follow state back into its entries.
     */
    private ArrayList<ContenedorUsuario> listaContenedor_usuario = new ArrayList<>();
    RecyclerView recyclerView;
    RecyclerViewAdapter recyclerViewAdapter;
    Context context;

    /**
     * Count of users received so far, sent as the paging offset; it grows by one per parsed user,
     * so after pages of 20 and 5 users it is 25.
     */
    private int offset = 0;

    /**
     * True while an end-of-list request is pending; the response also uses it to decide between
     * attaching a new adapter and notifying the current one.
     */
    private boolean loading = false;
    /**
     * Set by an empty "[]" response to stop end-of-list loading until a swipe refresh clears it.
     */
    private boolean noresults = false;

    /**
     * One dialog reused for every profile popup; it is created in onCreateView, so ShowPopup
     * relies on that having run with a context.
     */
    private Dialog profileDialog;
    private FirebaseAuth mAuth;
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lo_mejor_usuarios, container, false);

        mAuth = FirebaseAuth.getInstance();
        // With no user the login screen is started and nothing is fetched.
        if(mAuth.getCurrentUser() == null){
            Intent intent = new Intent(getContext(), ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return view;
        }

        if(getContext() != null) {
            profileDialog = new Dialog(getContext());
        }


        buscarUsuarios();

        final SwipeRefreshLayout mySwipeRefreshLayout = view.findViewById(R.id.sr);
        // Refresh empties the list and notifies the adapter before resetting offset and noresults,
        // so the new fetch starts from the first page; the spinner is hidden at once rather than
        // on response.
        mySwipeRefreshLayout.setOnRefreshListener(() -> {
                if (getFragmentManager() != null) {
                    if(listaContenedor_usuario != null && recyclerViewAdapter != null) {
                        listaContenedor_usuario.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                    offset = 0;
                    noresults = false;
                    buscarUsuarios();
                    mySwipeRefreshLayout.setRefreshing(false);
                } else {
                    Toast.makeText(getContext(), "Error - GetFragmentManager", Toast.LENGTH_SHORT).show();
                }
        });

        return view;
    }

    /**
     * Fills the shared dialog from one row's values and shows it. setContentView re-inflates
     * popup_perfil on each call, so button text and icons start from the layout defaults every
     * time, and only a followed user needs changes. The three counts are parsed with
     * Integer.parseInt and must be integer text.
     */
    private void ShowPopup(String username, String userDescripcion, String numFollowers,String numFollowing,String numDiarios, ImageView imageView, String seguido, String user_id, int nivel){

        profileDialog.setContentView(R.layout.popup_perfil);

        TextView txtclose;
        TextView txtUsername;
        TextView txtDescripcion;
        TextView txtNumFollowers;
        TextView txtNumFollowing;
        TextView txtNumDiarios;
        TextView tvNivel;
        ImageView imgUser;
        Button btnFollowThis;
        TextView btnProfile;

        RelativeLayout relativeLayout = profileDialog.findViewById(R.id.layout_nivel);
        tvNivel = profileDialog.findViewById(R.id.text_nivel);

        // The level computed from points when the row was parsed is shown in layout_nivel, which
        // is made visible here.
        tvNivel.setText(String.valueOf(nivel));
        relativeLayout.setVisibility(View.VISIBLE);


        txtUsername = profileDialog.findViewById(R.id.popup_username);
        txtDescripcion = profileDialog.findViewById(R.id.popup_description);
        txtNumFollowers = profileDialog.findViewById(R.id.popup_num_followers);
        txtNumFollowing = profileDialog.findViewById(R.id.popup_num_following);
        txtNumDiarios = profileDialog.findViewById(R.id.popup_num_diaries);

        txtUsername.setText(username);
        // org.json's getString turns a JSON null into the text "null", which is shown as an empty
        // description.
        if(userDescripcion.equals("null")){
            txtDescripcion.setText("");
        } else {
            txtDescripcion.setText(userDescripcion);
        }
        txtNumFollowers.setText(String.valueOf(Functions.format(Integer.parseInt(numFollowers))));
        txtNumFollowing.setText(String.valueOf(Functions.format(Integer.parseInt(numFollowing))));
        txtNumDiarios.setText(String.valueOf(Functions.format(Integer.parseInt(numDiarios))));


        imgUser = profileDialog.findViewById(R.id.popup_image);
        // The avatar is copied from the tapped card's ImageView, so the popup shows whatever Glide
        // has put there, the circle-cropped image or still the placeholder, without a new request.
        imgUser.setImageDrawable(imageView.getDrawable());


        btnFollowThis = profileDialog.findViewById(R.id.btnfollow);
        // Only "1" counts as followed; the text changes to followed and all compound drawables are
        // removed.
        if(seguido.equals("1")){
            btnFollowThis.setText(R.string.followed);
            btnFollowThis.setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0);
        }
        btnProfile = profileDialog.findViewById(R.id.popup_ver_perfil);
        txtclose = profileDialog.findViewById(R.id.txtclose);

        txtclose.setOnClickListener(v -> profileDialog.dismiss());

        // The tapped button itself is passed along so the toggle response can update its text and
        // icon.
        btnFollowThis.setOnClickListener(v -> actionSeguir((Button) v, user_id));

        // Opening the full profile closes the popup first and passes the user id; REORDER_TO_FRONT
        // reuses an existing ActivityPerfil.
        btnProfile.setOnClickListener(v -> {
            profileDialog.dismiss();
            Intent intent = new Intent(getContext(), ActivityPerfil.class);
            intent.putExtra("user_id",user_id);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        });
        // The window's default background is made transparent so only the inflated layout is
        // drawn; getWindow() is required to be non-null here.
        Objects.requireNonNull(profileDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        profileDialog.show();
    }



    private void buscarUsuarios(){
        if(getActivity() != null) {
            // Only the offset and firebase_uid are sent; ordering is left to the server.
            String parametros = "?offset=" + offset + "&firebase_uid=" + mAuth.getUid();

            StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_BUSCAR_USUARIOS + parametros, response -> {
                try {
                    // Exactly "[]" marks the end of results; other text is parsed as a JSON array
                    // of user objects.
                    if (response.equals("[]")) {
                        noresults = true;
                    } else {
                        // If the view is gone by the time the response arrives, the page is
                        // dropped, offset stays unchanged and loading is cleared.
                        if(getView() != null) {
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                offset += 1;
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String user_id = jsonObject.getString("id");
                                String username = jsonObject.getString("name");
                                String seguido = jsonObject.getString("seguido");
                                String seguidores = jsonObject.getString("seguidores");
                                String user_imagen = jsonObject.getString("avatar");
                                String descripcion = jsonObject.getString("descripcion");
                                String diarios_creados = jsonObject.getString("diarios_creados");
                                String seguidos = jsonObject.getString("seguidos");

                                // points is read as a long and mapped to a level once per user, so
                                // the list stores the level, not the points.
                                int nivel = Functions.getLevel(jsonObject.getLong("points"));


                                ContenedorUsuario contenedor_usuario = new ContenedorUsuario(user_id, user_imagen, username, seguido, seguidores, descripcion, diarios_creados, seguidos, nivel);
                                listaContenedor_usuario.add(contenedor_usuario);
                            }

                            // On the first page or after a refresh, loading is false, so the
                            // RecyclerView is set up, made visible and given a new adapter; pages
                            // requested by onBindViewHolder only notify.
                            if (!loading) {
                                recyclerView = getView().findViewById(R.id.recycler_view);
                                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                recyclerView.setVisibility(View.VISIBLE);
                                recyclerViewAdapter = new RecyclerViewAdapter();
                                recyclerView.setAdapter(recyclerViewAdapter);
                                recyclerView.setHasFixedSize(true);
                            } else {
                                recyclerViewAdapter.notifyDataSetChanged();
                                loading = false;
                            }
                        } else {
                            loading = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                // Any failure clears loading so binding the last row again can retry.
                loading = false;
                if(getContext() != null) {
                    // networkResponse is null when no HTTP response arrived, such as on a timeout
                    // or no connection, and that case gets the generic message.
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(getContext(), ActivityLogin.class);
                            // Here login is started with CLEAR_TOP, which removes activities above
                            // an existing login instance in the task rather than clearing the
                            // whole task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            int errorCode = error.networkResponse.statusCode;
                            Toast.makeText(getContext(), "Error " + errorCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders(){
                    // JSON headers only; the user is identified by firebase_uid in the query, not
                    // by a token.
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    params.put("Accept", "application/json");
                    return params;
                }
            };

            if(getActivity() != null) {
                MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
            }
        }
    }

    /**
     * Posts a follow toggle for user_id and reflects the returned state on the button, in
     * listaContenedor_usuario and in the messaging topic subscription; nothing is sent when the
     * fragment has no activity.
     */
    private void actionSeguir(final Button btnSeguir, final String user_id){

        if(getActivity() != null) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            // The API token saved under "token" in myPrefs is sent as a Bearer token; an empty
            // string is used when none is saved.
            String API_TOKEN = sharedPref.getString("token","");

            StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_TOGGLE_USER_FOLLOW, response -> {
                // The list keeps the new state, so the popup opened again for this user shows it
                for (ContenedorUsuario usuario : listaContenedor_usuario) {
                    // Any response other than "0" is stored as "1", for every entry with this id.
                    if (usuario.getId_usuario().equals(user_id)) usuario.setSeguido(response.equals("0") ? "0" : "1");
                }
                // "0" means the user is no longer followed
                if(response.equals("0")){
                    btnSeguir.setText(R.string.follow_me);
                    btnSeguir.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_add, 0, 0, 0);
                    // The topic is "user-" plus the id, and it is left here or joined below, so
                    // messages sent to it stop or start reaching this device.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("user-" + user_id);
                } else {
                    btnSeguir.setText(R.string.followed);
                    btnSeguir.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, 0, 0);
                    FirebaseMessaging.getInstance().subscribeToTopic("user-" + user_id);
                }
            }, error -> {
                // Errors leave the button and the list unchanged; an authorization status sends
                // the user to login and clears the task.
                Context context = getContext();
                if(context != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(context, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            int errorCode = error.networkResponse.statusCode;
                            Toast.makeText(context, "Error " + errorCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                    }
                }
            }){
                @Override
                public Map<String, String> getHeaders(){
                    Map<String, String> params = new HashMap<>();
                    // The form-urlencoded Content-Type matches how Volley encodes getParams into
                    // the POST body.
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    params.put("X-Requested-With", "XMLHttpRequest");
                    params.put("Authorization", "Bearer " + API_TOKEN);
                    params.put("Accept", "application/json");
                    return params;
                }

                @Override
                public Map<String, String> getParams(){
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
     * Reads rows straight from listaContenedor_usuario, so changes to the list need a notify
     * before the next layout.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            return new RecyclerViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            final ContenedorUsuario contenedor_usuario = listaContenedor_usuario.get(position);

            // Load the next page when the last item is shown
            if (position == getItemCount() - 1 && !loading && !noresults) {
                // Set before the call so repeated binds of the last row don't start a second
                // request while one is pending.
                loading = true;
                buscarUsuarios();
            }


            CardView cardView = holder.mCardView;

            TextView username = cardView.findViewById(R.id.card_user_username);
            TextView seguidores = cardView.findViewById(R.id.card_user_seguidores);
            TextView diarios = cardView.findViewById(R.id.card_user_diarios);

            ImageView imgLogo = cardView.findViewById(R.id.card_user_logo);

            username.setText(contenedor_usuario.getUsername());
            // Counts must be integer text in int range, since Integer.parseInt throws otherwise.
            seguidores.setText(String.valueOf(Functions.format(Integer.parseInt(contenedor_usuario.getSeguidores()))));
            diarios.setText(String.valueOf(Functions.format(Integer.parseInt(contenedor_usuario.getDiarios()))));

            if (getActivity() != null) {
                // circleCrop makes the avatar round, and that drawable is later copied into the
                // popup.
                RequestOptions myOptions = new RequestOptions()
                        .circleCrop(); // cropping

                Glide
                        .with(getActivity())
                        .load(contenedor_usuario.getLogo())
                        .apply(myOptions)
                        .placeholder(R.drawable.placeholder_image)
                        .into(imgLogo);
            }

            // The card's own ImageView is passed so ShowPopup can reuse its loaded avatar.
            cardView.setOnClickListener(v -> ShowPopup(contenedor_usuario.getUsername(),contenedor_usuario.getDescripcion(),contenedor_usuario.getSeguidores(),contenedor_usuario.getSeguidos(),contenedor_usuario.getDiarios(),imgLogo,contenedor_usuario.getSeguido(),contenedor_usuario.getId_usuario(),contenedor_usuario.getNivel()));
        }

        @Override
        public int getItemCount() {
            return listaContenedor_usuario.size();
        }
    }

    /**
     * Keeps only card_view_usuario's card_container; its children are found on each bind.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;

        RecyclerViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.card_view_usuario, parent, false));

            mCardView = itemView.findViewById(R.id.card_container);
        }
    }

}
