/*
 * Shows a paged, endlessly scrolling list of trending diaries for the signed-in Firebase user.
 * onCreateView sends signed-out users to login and otherwise requests the first page.
 * buscarTendencias then fetches ten items from the current offset with Volley, appends them to the
 * shared list, and either builds the adapter or refreshes it. The adapter asks for the next page
 * when it binds the last row. offset, loading and noresults are shared by these paths and reset
 * only by pull-to-refresh.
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

/**
 * Home section: the trending diaries (diary/trends), ten per page, with swipe-to-refresh.
 * Tapping a card opens the diary's days.
 */
public class FragmentInicio extends Fragment {

    private FirebaseAuth mAuth;
    RecyclerView recyclerView;
    RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Backing list for the adapter; it grows by one page per successful reply and is cleared only
     * by pull-to-refresh.
     */
    private ArrayList<ContenedorDiario> listaContenedor_diario = new ArrayList<>();
    /**
     * Count of items received so far, sent as the next request's offset; after two full pages it
     * is 20.
     */
    private int offset = 0;
    /**
     * Set by onBindViewHolder before it asks for the next page. On success it picks the notify
     * branch instead of building a new adapter; an empty reply, a parse failure and a network
     * error also reset it.
     */
    private boolean loading = false;
    /**
     * Set once the server answers with an empty array; from then on, reaching the last row
     * requests nothing until a refresh clears it.
     */
    private boolean noresults = false;

    public FragmentInicio() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inicio, container, false);

        mAuth = FirebaseAuth.getInstance();
        // Without a Firebase user the screen hands over to login in a fresh task and returns the
        // bare layout, so no request is sent and no refresh listener is set.
        if (mAuth.getCurrentUser() == null) {
            Intent intent = new Intent(getContext(), ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return view;
        }

        // The first page is requested before recyclerView is assigned below; the success path
        // looks the RecyclerView up from getView itself when the reply is delivered.
        buscarTendencias();

        final SwipeRefreshLayout sr = view.findViewById(R.id.sr);
        sr.setOnRefreshListener(() -> {
            if (getFragmentManager() != null) {
                // Refresh resets all paging state to the first page. Clearing the list and
                // notifying the adapter keeps it from binding rows that no longer exist, and with
                // loading false the reply builds a fresh adapter.
                if (listaContenedor_diario != null && recyclerViewAdapter != null) {
                    listaContenedor_diario.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                offset = 0;
                noresults = false;
                loading = false;
                buscarTendencias();
                // The spinner is hidden as soon as the request is queued, not when its reply
                // arrives.
                sr.setRefreshing(false);
            } else {
                Toast.makeText(getContext(), "Error - GetFragmentManager", Toast.LENGTH_SHORT).show();
            }
        });

        recyclerView = view.findViewById(R.id.recycler_view);
        return view;
    }

    private void buscarTendencias() {
        if (getActivity() != null) {
            // For example, with 10 items already shown, the URL asks for offset=10&limit=10 for
            // the current uid.
            String url = Constants.URL_BUSCAR_TENDENCIAS + "?offset=" + offset + "&limit=10&firebase_uid=" + mAuth.getUid();

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
                // Only the exact text [] counts as "no more results"; offset 0 here means the very
                // first page was empty, so the empty-state view is shown.
                if (response.equals("[]")) {
                    noresults = true;
                    loading = false;
                    if (offset == 0 && getView() != null) {
                        getView().findViewById(R.id.inicio_sin_tendencias).setVisibility(View.VISIBLE);
                    }
                } else if (getView() != null) {
                    try {
                        getView().findViewById(R.id.inicio_sin_tendencias).setVisibility(View.GONE);
                        JSONArray jsonArray = new JSONArray(response);
                        // offset grows by one per parsed item, so a short last page of 4 after 10
                        // leaves it at 14; a missing key makes getString throw, which ends the
                        // loop at that item.
                        for (int i = 0; i < jsonArray.length(); i++) {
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
                            ContenedorDiario contenedor = new ContenedorDiario(id, title, usuario, specie,
                                    created_at, updated_at, thumbnail, likes, visitas, seguidores, dias);
                            listaContenedor_diario.add(contenedor);
                        }

                        // loading false means this reply is the first page or a refresh, so a new
                        // adapter is created over the list; a page triggered by scrolling only
                        // needs the existing adapter notified.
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
            }, error -> {
                loading = false;
                Context context = getContext();
                if (context != null) {
                    if (error.networkResponse != null) {
                        // An authorization status from the server sends the user back to login;
                        // other HTTP statuses show their code, and failures with no HTTP response
                        // at all show a generic message.
                        if (error.networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(context, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Toast.makeText(context, "Error " + error.networkResponse.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    params.put("Accept", "application/json");
                    return params;
                }
            };

            // Every request goes through the app-wide queue in MySingleton, which can redirect it
            // to the server named by the myantdiary.server property.
            MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
        }
    }

    /**
     * A count the server sends as "null" is shown as 0.
     */
    private static int numero(String valor) {
        // Any other text must be an integer: Integer.parseInt throws NumberFormatException on a
        // value such as "12.5".
        return valor.equals("null") ? 0 : Integer.parseInt(valor);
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
                // loading is set before the call, so rebinding the last row while the request is
                // still out does not start a second one.
                loading = true;
                buscarTendencias();
            }

            CardView cardView = holder.mCardView;

            TextView titulo = cardView.findViewById(R.id.card_titulo);
            titulo.setText(contenedor.getTitulo());
            TextView usuario = cardView.findViewById(R.id.card_user);
            usuario.setText(contenedor.getUsuario());
            TextView especie = cardView.findViewById(R.id.card_especie);
            especie.setText(contenedor.getEspecie());
            TextView actualizado = cardView.findViewById(R.id.card_actualizado);
            // A diary that was never updated arrives as the text "null" and shows no time instead
            // of being parsed as a date.
            if (contenedor.getFecha_actualizado().equals("null")) {
                actualizado.setText("");
            } else {
                actualizado.setText(Functions.getRelativeTime(Functions.formatearFecha(
                        contenedor.getFecha_actualizado()), getContext()));
            }
            TextView likes = cardView.findViewById(R.id.card_likes);
            likes.setText(String.valueOf(Functions.format(numero(contenedor.getLikes()))));
            TextView visitas = cardView.findViewById(R.id.card_visitas);
            visitas.setText(String.valueOf(Functions.format(numero(contenedor.getVisitas()))));
            TextView seguidores = cardView.findViewById(R.id.card_seguidores);
            seguidores.setText(String.valueOf(Functions.format(numero(contenedor.getSeguidores()))));
            TextView dias = cardView.findViewById(R.id.card_dias);
            dias.setText(String.valueOf(Functions.format(numero(contenedor.getDias()))));

            ImageView imagen = cardView.findViewById(R.id.card_imagen);
            if (getActivity() != null) {
                Glide.with(getActivity()).load(contenedor.getImagen()).placeholder(R.drawable.placeholder_image).into(imagen);
            }

            cardView.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), ActivityDias.class);
                intent.putExtra("Diario", contenedor.getId_diario());
                intent.putExtra("Titulo", contenedor.getTitulo());
                // The extras name the diary and its title, and Modo is passed as the string "0";
                // REORDER_TO_FRONT brings an existing days screen forward instead of stacking
                // another.
                intent.putExtra("Modo", "0");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                if (getContext() != null) {
                    Animatoo.animateZoom(getContext());
                }
            });
        }

        @Override
        public int getItemCount() {
            return listaContenedor_diario.size();
        }
    }

    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private CardView mCardView;

        RecyclerViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.card_view, parent, false));
            mCardView = itemView.findViewById(R.id.card_container);
        }
    }
}
