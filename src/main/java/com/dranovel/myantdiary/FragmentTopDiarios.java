/*
 * Shows a paged, swipe-refreshable list of diaries that the server returns ordered by visits,
 * descending, for the signed-in Firebase user. onCreateView starts the first fetch. buscarDiarios
 * sends a GET with the current offset, appends each returned diary to a shared list, and then
 * either builds the RecyclerView adapter or notifies it. The adapter asks for the next page when
 * it binds the last row, guarded by the loading and noresults flags. A swipe refresh clears the
 * list, offset and noresults before fetching again, and tapping a card opens ActivityDias for that
 * diary.
 */
package com.dranovel.myantdiary;

import android.content.Context;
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

public class FragmentTopDiarios extends Fragment{
    /**
     * Backing list shared by the fetch callback, the adapter and the refresh handler; pages are
     * appended to it, and only a refresh empties it.
     */
    private ArrayList<ContenedorDiario> listaContenedor_diario = new ArrayList<>();
    RecyclerView recyclerView;
    RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Number of diaries received so far, sent as the paging offset; after a first page of 10 items
     * it is 10, so the next request sends offset=10.
     */
    private int offset = 0;

    /**
     * True while a next-page request started by the adapter is pending; the response callback also
     * uses it to choose between creating the adapter (false) and notifying the existing one
     * (true).
     */
    private boolean loading = false;
    /**
     * Set when the server answers with an empty JSON array; it stops end-of-list loading until a
     * swipe refresh resets it.
     */
    private boolean noresults = false;
    private FirebaseAuth mAuth;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lo_mejor_diarios, container, false);

        mAuth = FirebaseAuth.getInstance();
        // With no signed-in user the login screen is started and nothing is fetched.
        if(mAuth.getCurrentUser() == null){
            Intent intent = new Intent(getContext(), ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return view;
        }

        buscarDiarios();

        final SwipeRefreshLayout mySwipeRefreshLayout = view.findViewById(R.id.sr);
        // Refresh restarts paging from zero: the list is emptied and the adapter told first so no
        // row points past the cleared list, then offset and noresults are reset before the new
        // fetch.
        mySwipeRefreshLayout.setOnRefreshListener(() -> {
                if (getFragmentManager() != null) {
                    // The adapter stays null until a first non-empty page has been shown, so the
                    // clear is skipped then.
                    if(listaContenedor_diario != null && recyclerViewAdapter != null){
                        listaContenedor_diario.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                    offset = 0;
                    noresults = false;
                    buscarDiarios();
                    // The spinner is hidden right away, not when the response arrives.
                    mySwipeRefreshLayout.setRefreshing(false);
                } else {
                    Toast.makeText(getContext(), "Error - GetFragmentManager", Toast.LENGTH_SHORT).show();
                }
        });

        return view;
    }


    private void buscarDiarios(){
        if(getActivity() != null) {

            // The language code comes from a string resource, so the query follows the app's
            // resource locale.
            String lang = getString(R.string.lang);

            // groupBy and busqueda are sent as the literal text null; orderBy=visitas with
            // orderDir=DESC asks for the most visited diaries first, starting at the current
            // offset.
            String parametros = "?groupBy=null" +
                    "&orderDir=" + "DESC" +
                    "&offset=" + offset +
                    "&lang=" + lang +
                    "&busqueda=" + "null" +
                    "&orderBy=" + "visitas" +
                    "&firebase_uid=" + mAuth.getUid();

            // The response is read as a raw string: exactly "[]" marks the end of results, and any
            // other text is parsed as a JSON array of diary objects.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_BUSCAR_DIARIOS + parametros, response -> {
                try {
                    if (response.equals("[]")) {
                        noresults = true;
                    } else {
                        // Responses that arrive after the fragment's view is gone are not parsed,
                        // since the RecyclerView lookup needs getView().
                        if(getView() != null) {
                            JSONArray jsonArray = new JSONArray(response);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                // offset grows per parsed item, not per page, so it matches the
                                // number of diaries added.
                                offset += 1;
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // getString throws JSONException for a missing key, which ends
                                // parsing of this page in the catch below.
                                String diario_id = jsonObject.getString("id");
                                String username = jsonObject.getString("usuario");
                                String diario_titulo = jsonObject.getString("title");
                                String diario_especie = jsonObject.getString("specie");
                                String creado = jsonObject.getString("created_at");
                                String actualizado = jsonObject.getString("updated_at");
                                String imagen = jsonObject.getString("thumbnail");
                                String likes = jsonObject.getString("likes");
                                String visitas = jsonObject.getString("visitas");
                                String seguidores = jsonObject.getString("seguidores");
                                String dias = jsonObject.getString("dias");

                                ContenedorDiario contenedor_diario = new ContenedorDiario(diario_id, diario_titulo, username, diario_especie, creado, actualizado, imagen, likes, visitas, seguidores, dias);
                                listaContenedor_diario.add(contenedor_diario);
                            }

                            // loading is false for the first page and after a refresh, so a new
                            // adapter is attached; for pages requested from onBindViewHolder it is
                            // true, and the existing adapter only needs a notify.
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
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loading = false;
                }
            }, error -> {
                // Any failure clears loading so the next bind of the last row can retry.
                loading = false;
                if(getContext() != null) {
                    // Volley leaves networkResponse null when no HTTP response came back, such as
                    // on a timeout or lost connection; that case gets the generic message.
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(getContext(), ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            int errorCode = error.networkResponse.statusCode;
                            Toast.makeText(getContext(), "Error " + errorCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders(){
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
     * Reads rows straight from listaContenedor_diario, so every change to that list must be
     * followed by a notify before the next layout.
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
            final ContenedorDiario contenedor_diario = listaContenedor_diario.get(position);

            // Load the next page when the last item is shown
            if (position == getItemCount() - 1 && !loading && !noresults) {
                // loading is set before the call so repeated binds of the last row while the
                // request runs do not send duplicates.
                loading = true;
                buscarDiarios();
            }

            // Child views are looked up on every bind; the holder keeps only the card.
            CardView cardView = holder.mCardView;

            TextView titulo = cardView.findViewById(R.id.card_titulo);
            TextView username = cardView.findViewById(R.id.card_user);
            TextView especie = cardView.findViewById(R.id.card_especie);
            TextView actualizado = cardView.findViewById(R.id.card_actualizado);
            TextView likes = cardView.findViewById(R.id.card_likes);
            TextView visitas = cardView.findViewById(R.id.card_visitas);
            TextView seguidores = cardView.findViewById(R.id.card_seguidores);
            TextView dias = cardView.findViewById(R.id.card_dias);
            ImageView imagen = cardView.findViewById(R.id.card_imagen);


            titulo.setText(contenedor_diario.getTitulo());
            username.setText(contenedor_diario.getUsuario());
            especie.setText(contenedor_diario.getEspecie());
            actualizado.setText(Functions.getRelativeTime(Functions.formatearFecha(contenedor_diario.getFecha_actualizado()), getContext()));
            // Count fields arrive as strings and must hold integer text in int range, because
            // Integer.parseInt throws otherwise; the parsed value goes through Functions.format.
            likes.setText(String.valueOf(Functions.format(Integer.parseInt(contenedor_diario.getLikes()))));
            visitas.setText(String.valueOf(Functions.format(Integer.parseInt(contenedor_diario.getVisitas()))));
            seguidores.setText(String.valueOf(Functions.format(Integer.parseInt(contenedor_diario.getSeguidores()))));
            dias.setText(String.valueOf(Functions.format(Integer.parseInt(contenedor_diario.getDias()))));
            // Glide.with(activity) ties the load to the activity lifecycle; the placeholder shows
            // until the thumbnail arrives.
            if (getActivity() != null) {
                Glide
                        .with(getActivity())
                        .load(contenedor_diario.getImagen())
                        .placeholder(R.drawable.placeholder_image)
                        .into(imagen);
            }


            // The diary id, the title and Modo "0" are passed as extras; REORDER_TO_FRONT brings
            // an existing ActivityDias forward instead of stacking a new one.
            cardView.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), ActivityDias.class);
                String diarioTitulo = contenedor_diario.getTitulo();
                intent.putExtra("Diario",contenedor_diario.getId_diario());
                intent.putExtra("Titulo",diarioTitulo);
                intent.putExtra("Modo","0");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                // The zoom transition is applied after startActivity so it animates that launch;
                // it is skipped when the fragment has no context.
                final Context context = getContext();
                if(context != null) {
                    Animatoo.animateZoom(context);
                }
            });

        }

        @Override
        public int getItemCount() {
            return listaContenedor_diario.size();
        }
    }

    /**
     * Holds only the inflated card_view's card_container; onBindViewHolder finds the child views
     * itself.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;

        RecyclerViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.card_view, parent, false));

            mCardView = itemView.findViewById(R.id.card_container);
        }
    }
}
