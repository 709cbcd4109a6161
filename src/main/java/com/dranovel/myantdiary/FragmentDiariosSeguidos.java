/*
 * Shows the diaries the signed-in user follows as a scrolling card list, loaded from the server in
 * pages of 10. Each call to buscarDiarios sends one Volley GET built from the shared paging state
 * (offset, loading, noresults) and appends the parsed diaries to listaContenedor_diario. Binding
 * the last card starts the next page. The first page attaches a new adapter, and later pages only
 * notify it. A swipe refresh clears the list, resets the paging state and loads again from the
 * start, and tapping a card opens that diary read-only.
 */
package com.dranovel.myantdiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDiariosSeguidos extends Fragment {
    RecyclerView recyclerView;
    private FirebaseAuth mAuth;
    private ArrayList<ContenedorDiario> listaContenedor_diario = new ArrayList<>();
    RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Number of diary objects received so far, sent as the offset query parameter; e.g. after two
     * full pages it is 20, so the next request asks for rows after those 20.
     */
    private int offset = 0;
    /**
     * True while a page request started by binding the last card is pending; it stops repeated
     * binds from sending duplicate requests and tells the response handler to notify the existing
     * adapter rather than build a new one.
     */
    private boolean loading = false;
    /**
     * Set once the server answers with an empty array, after which binding the last card no longer
     * requests pages until a swipe refresh resets it.
     */
    private boolean noresults = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_misdiarios, container, false);
        mAuth = FirebaseAuth.getInstance();

        // Without a signed-in user the login screen replaces the task, and the inflated view is
        // returned with no fetch, refresh listener or recycler view set up.
        if (mAuth.getCurrentUser() == null) {
            Intent intent = new Intent(getContext(), ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return rootview;
        }

        // The request can start before recyclerView is assigned below because the response handler
        // looks the recycler view up again through getView().
        buscarDiarios();

        //Swipe layout
        SwipeRefreshLayout sr =rootview.findViewById(R.id.sr);
        // Refresh empties the list and notifies so old cards vanish at once, then resets offset
        // and noresults so paging restarts at 0; the spinner is stopped immediately rather than
        // when the response arrives.
        sr.setOnRefreshListener(() ->{
            if(getFragmentManager() != null){
                if (listaContenedor_diario != null && recyclerViewAdapter != null) {
                    listaContenedor_diario.clear(); //clear list
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                offset = 0;
                noresults = false;
                buscarDiarios();
                sr.setRefreshing(false);
            }else{
                Toast.makeText(getContext(), "Error - GetFragmentManager", Toast.LENGTH_SHORT).show();
            }
        });

        recyclerView = rootview.findViewById(R.id.recycler_view);

        return rootview;
    }

    /**
     * Builds the GET URL from the current offset, a fixed limit of 10 and the Firebase uid, then
     * queues it on the shared MySingleton queue; it does nothing when the fragment has no context.
     */
    private void buscarDiarios() {
        if(getContext() != null){
            if (getActivity() != null) {
                StringRequest stringrequest =
                        new StringRequest(Request.Method.GET, Constants.URL_BUSCAR_DIARIOS_FOLLOWS + "?offset="
                                + this.offset + "&limit=" + 10 + "&firebase_uid="
                                + mAuth.getUid(),
                                response -> {
                                    String jsonstring = response;
                                    // Only the exact body "[]" counts as the end of the data; any
                                    // other body is parsed as a JSON array.
                                    if (jsonstring.equals("[]")) {
                                        this.noresults = true;
                                    } else {
                                        // If the fragment's view is gone when the response
                                        // arrives, the page is dropped and offset is not advanced.
                                        if(getView() != null){
                                            try {
                                                JSONArray jsonArray = new JSONArray(jsonstring);
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    // Offset grows by one per received object, so a page
                                                    // of 10 moves the next request's offset on by 10.
                                                    offset += 1;
                                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                    String id = jsonObject.getString("id");
                                                    String usuario = jsonObject.getString("usuario");
                                                    String title = jsonObject.getString("title");
                                                    String specie = jsonObject.getString("specie");
                                                    String created_at = jsonObject.getString("created_at");
                                                    String updated_at = jsonObject.getString("updated_at");
                                                    String thumbnail = jsonObject.getString("thumbnail");
                                                    String likes = jsonObject.getString("likes");
                                                    String visitas = jsonObject.getString("visitas");
                                                    String seguidores = jsonObject.getString("seguidores");
                                                    String dias = jsonObject.getString("dias");
                                                    // The constructor takes the title before the user
                                                    // name, the reverse of the order the fields are read
                                                    // above.
                                                    ContenedorDiario contenedor = new ContenedorDiario(id, title, usuario, specie,
                                                            created_at, updated_at, thumbnail, likes, visitas, seguidores, dias);
                                                    listaContenedor_diario.add(contenedor);
                                                }

                                                // When loading is false this is the first page, or
                                                // the first after a refresh, so a fresh layout
                                                // manager and adapter are attached; otherwise the
                                                // page came from a last-card bind, so the existing
                                                // adapter is notified and loading is released for
                                                // the next page.
                                                if (!loading) {
                                                    recyclerView = getView().findViewById(R.id.recycler_view);
                                                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                                    recyclerViewAdapter = new RecyclerViewAdapter();
                                                    recyclerView.setAdapter(recyclerViewAdapter);
                                                    recyclerView.setHasFixedSize(true);
                                                } else {
                                                    recyclerViewAdapter.notifyDataSetChanged();
                                                    loading = false;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                loading = false;
                                            }
                                        }
                                    }
                                }, error -> {
                            // Clearing loading on any error lets the next bind of the last card
                            // try the same offset again.
                            loading = false;
                            if (getContext() != null) {
                                if (error.networkResponse != null) {
                                    // An authorization failure sends the user back to login with a
                                    // cleared task; other statuses show their code, and a missing
                                    // response shows the generic error.
                                    if (error.networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                                        Intent intent = new Intent(getContext(), ActivityLogin.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(getContext(), "Error" + error.networkResponse.statusCode, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    //No response from the server
                                    Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        }) {
                            // Every request carries a JSON content type header, even though this
                            // GET sends no body.
                            public Map<String, String> getHeaders() {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("Content-Type", "application/json");
                                return params;
                            }
                        };
                MySingleton.getInstance(getContext()).addToRequestQueue(stringrequest);
            }else{
                Toast.makeText(getContext(), "ERROR - Context", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds one inflated card and keeps its container so binding can find the card's child views.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;

        private RecyclerViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.card_view, container, false));
            mCardView = itemView.findViewById(R.id.card_container);
        }
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            return new RecyclerViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            final ContenedorDiario contenedor = listaContenedor_diario.get(position);
            // Reaching the last item loads the next page
            if (position == getItemCount() - 1 && !loading && !noresults) {
                loading = true;
                buscarDiarios();
            }
            CardView cardView = holder.mCardView;

            String titulo = contenedor.getTitulo();
            TextView cardtitulo = cardView.findViewById(R.id.card_titulo);
            cardtitulo.setText(titulo);
            TextView cardUser = cardView.findViewById(R.id.card_user);
            cardUser.setText(contenedor.getUsuario());
            TextView cardespecie = cardView.findViewById(R.id.card_especie);
            cardespecie.setText(contenedor.getEspecie());
            TextView cardactualizado = cardView.findViewById(R.id.card_actualizado);
            // A JSON null comes through as the text "null" and is shown as an empty update time.
            if (contenedor.getFecha_actualizado().equals("null")) {
                cardactualizado.setText("");
            }else{
                cardactualizado.setText(Functions.getRelativeTime(Functions.formatearFecha(
                        contenedor.getFecha_actualizado()), getContext()));
            }
            TextView cardlikes = cardView.findViewById(R.id.card_likes);
            int likes;
            String slikes = contenedor.getLikes();
            // A "null" count becomes 0; any other value must be an integer string or parseInt
            // throws during binding, and the same rule applies to visits, followers and days
            // below.
            if (slikes.equals("null")){
                likes = 0;
            }else{
                likes = Integer.parseInt(slikes);
            }
            cardlikes.setText(String.valueOf(Functions.format(likes)));

            TextView cardvisitas = cardView.findViewById(R.id.card_visitas);
            String svisits = contenedor.getVisitas();
            int visitas;
            if(svisits.equals("null")){
                visitas = 0;
            }else{
                visitas = Integer.parseInt(svisits);
            }

            cardvisitas.setText(String.valueOf(Functions.format(visitas)));

            TextView cardseguidores = cardView.findViewById(R.id.card_seguidores);
            String sseguidores = contenedor.getSeguidores();
            int seguidores;
            if(sseguidores.equals("null")){
                seguidores = 0;
            }else{
                seguidores = Integer.parseInt(sseguidores);
            }

            cardseguidores.setText(String.valueOf(Functions.format(seguidores)));

            TextView carddias = cardView.findViewById(R.id.card_dias);
            String sdias = contenedor.getDias();
            int dias;
            if(sdias.equals("null")){
                dias = 0;
            }else{
                dias = Integer.parseInt(sdias);
            }
            carddias.setText(String.valueOf(Functions.format(dias)));


            //Imagen
            ImageView cardimagen = cardView.findViewById(R.id.card_imagen);
            // The image is only requested while the fragment is attached to an activity, which
            // Glide needs here.
            if (getActivity() != null) {
                Glide.with(getActivity()).load(contenedor.getImagen()).placeholder(R.drawable.placeholder_image).into(cardimagen);
            }
            // Opens the diary's days with its id, title and mode "0"; REORDER_TO_FRONT brings an
            // existing ActivityDias forward instead of stacking another.
            cardView.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), ActivityDias.class);
                intent.putExtra("Diario", contenedor.getId_diario());
                intent.putExtra("Titulo", contenedor.getTitulo());
                intent.putExtra("Modo","0");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                if(getContext() != null){
                Animatoo.animateZoom(getContext());
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows the shared list, so clearing it on refresh drops every card after
            // the notify.
            return listaContenedor_diario.size();
        }
    }
}
