/*
 * Shows the server's diaries in a paged RecyclerView with search, filters and pull-to-refresh.
 * onCreateView checks the signed-in user, runs an unfiltered search with "*", and loads
 * autocomplete suggestions for the SearchView. buscarDiarios builds the query from the two
 * spinners, offset and busqueda, then appends the parsed diaries to listaContenedor_diario.
 * Binding the last row requests the next page. offset, noresults, busqueda and the list form one
 * shared search state. Refresh, submit and suggestion clicks each clear the list, reset offset and
 * noresults, set busqueda, and then search again, in that order.
 */
package com.dranovel.myantdiary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDiarios extends Fragment {

    RecyclerView recyclerView;
    RecyclerViewAdapter recyclerViewAdapter;

    /**
     * The one backing list for the adapter. Each page is appended to it, and a new search clears
     * it.
     */
    private ArrayList<ContenedorDiario> listaContenedor_diario = new ArrayList<>();

    private FirebaseAuth mAuth;
    private Spinner spFiltro, spOrden;
    /**
     * Number of diaries received so far for the current search, sent as the offset parameter. It
     * is increased once per parsed item.
     */
    private int offset = 0;
    /**
     * True while a next-page request started from onBindViewHolder is pending. The response also
     * reads it: false builds a new adapter, true only notifies the existing one.
     */
    private boolean loading = false;
    /**
     * Set when the server returns "[]". It stops further paging until a new search resets it.
     */
    private boolean noresults = false;
    /**
     * Current search term. "*" means no term and switches buscarDiarios to its unfiltered query.
     */
    private String busqueda;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_diarios, container, false);

        //Autenticar usuario. Si no existe, mandarlo al login
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser == null) {
            Intent intent = new Intent(getContext(), ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
            // Returns before the spinners are looked up, so no search is issued for a signed-out
            // user.
            return v;
        }

        spFiltro = v.findViewById(R.id.spinner_filtrar);
        spOrden = v.findViewById(R.id.spinner_orden);
        busqueda = "*";
        // The spinners must be assigned first, because buscarDiarios reads their selected
        // positions.
        buscarDiarios(busqueda);
        getSuggestions();

        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.sr);
        // Clears the list, resets paging and repeats the current search. The refresh indicator is
        // hidden right away, before the response arrives.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Do work to refresh the list here.
            if (getFragmentManager() != null) {
                if(listaContenedor_diario != null && recyclerViewAdapter != null){
                    listaContenedor_diario.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                offset = 0;
                noresults = false;
                buscarDiarios(busqueda);
                swipeRefreshLayout.setRefreshing(false);

            } else {
                Toast.makeText(getContext(), "Error - GetFragmentManager", Toast.LENGTH_SHORT).show();
            }
        });

        SearchView buscador = v.findViewById(R.id.diarios_searchview);
        buscador.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Storing s in busqueda lets later pages keep the same term. Returning false leaves
            // the SearchView to its default handling.
            @Override
            public boolean onQueryTextSubmit(String s) {
                buscador.clearFocus();
                listaContenedor_diario.clear();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                offset = 0;
                noresults = false;
                busqueda = s;
                buscarDiarios(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone starts no search. Only a submit or a suggestion click does.
                return false;
            }
        });

        TextView opciones = v.findViewById(R.id.diarios_searchview_options);
        // Toggles the filter row. The current label is compared with R.string.advanced to decide
        // which way to switch.
        opciones.setOnClickListener(view -> {
            TextView options = (TextView) view;
            if (options.getText().toString().equals(getString(R.string.advanced))) {
                options.setText(R.string.basic);
                LinearLayout filtros = v.findViewById(R.id.linearLayout_filtros);
                filtros.setVisibility(View.VISIBLE);
            } else  {
                options.setText(R.string.advanced);
                LinearLayout filtros = v.findViewById(R.id.linearLayout_filtros);
                filtros.setVisibility(View.GONE);
            }

        });

        return v;
    }

    /**
     * Builds the search dropdown from the species array, then adds each returned title and each
     * user not already listed. Titles are added even when repeated. For array [A,B] and a response
     * of (T1,U),(T2,U), the list becomes [A,B,T1,U,T2].
     */
    private void getSuggestions(){
        if (getActivity() != null) {
            StringRequest suggestions = new StringRequest(Request.Method.GET, Constants.URL_BUSCAR_SUGERENCIAS + "?firebase_uid=" + mAuth.getUid(), response -> {
                try {
                    // getView is null if the view was destroyed before the response, and then the
                    // response is dropped.
                    if (getView() != null) {
                        JSONArray jsonArray = new JSONArray(response);

                        String[] autocompletar = getResources().getStringArray(R.array.array_especies);
                        ArrayList<String> autocompletarLista = new ArrayList<>(new ArrayList<>(Arrays.asList(autocompletar)));

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonModel = jsonArray.getJSONObject(i);
                            String title = jsonModel.getString("title");
                            String usuario = jsonModel.getString("usuario");

                            autocompletarLista.add(title);

                            if (!autocompletarLista.contains(usuario)) {
                                autocompletarLista.add(usuario);
                            }
                        }
                        SearchView buscador = getView().findViewById(R.id.diarios_searchview);
                        // search_src_text is the text field inside the AppCompat SearchView. It
                        // accepts an adapter for its dropdown.
                        SearchView.SearchAutoComplete theTextArea = buscador.findViewById(R.id.search_src_text);
                        ArrayAdapter<String> sr_adapter = new ArrayAdapter<>(Objects.requireNonNull(getContext()),
                                android.R.layout.simple_dropdown_item_1line, autocompletarLista);
                        theTextArea.setAdapter(sr_adapter);

                        // Choosing a suggestion runs the same reset-and-search sequence as a
                        // submit.
                        theTextArea.setOnItemClickListener((parent, arg1, pos, id) -> {
                            //The Item that was clicked
                            String queryString = (String) parent.getItemAtPosition(pos);
                            theTextArea.setText(queryString);
                            buscador.clearFocus();
                            listaContenedor_diario.clear();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                            offset = 0;
                            noresults = false;
                            busqueda = queryString;
                            buscarDiarios(queryString);

                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }, error -> {
                Context context = getContext();
                if (context != null) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        // An authorization status goes to login with a cleared task. Other
                        // statuses show their code, and a missing response shows the generic
                        // error.
                        if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(context, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Toast.makeText(context, "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders () {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    params.put("Accept", "application/json");
                    return params;
                }
            };

            if (getActivity() != null) {
                MySingleton.getInstance(getActivity()).addToRequestQueue(suggestions);
            }
        }
    }

    /**
     * Maps spinner positions to query values. Position 0, or any unlisted position, sends the
     * literal string "null". For "*", offset 0 and order position 2, the query becomes
     * ?groupBy=null&orderDir=desc&offset=0&busqueda=null&orderBy=null&firebase_uid=<uid>.
     */
    private void buscarDiarios(String busqueda) {
        if (getActivity() != null) {
            String filtro = "null";
            switch (spFiltro.getSelectedItemPosition()) {
                case 1:
                    filtro = "relevancia";
                    break;
                case 2:
                    filtro = "fecha";
                    break;
                case 3:
                    filtro = "visitas";
                    break;
                case 4:
                    filtro = "likes";
                    break;
                case 5:
                    filtro = "seguidos";
                    break;
            }
            String orden = "null";
            switch (spOrden.getSelectedItemPosition()) {
                case 1:
                    orden = "asc";
                    break;
                case 2:
                    orden = "desc";
                    break;
            }
            String parametros = "";
            parametros += "?groupBy=null&orderDir=" + orden + "&offset="+offset;
            // The filter spinner only affects searches with a term. "*" always sends orderBy=null.
            if (!busqueda.equals("*")) {
                try {
                    // The term is UTF-8 URL-encoded, so "red ant" is sent as "red+ant". If encode
                    // throws, both busqueda and orderBy are left out.
                    parametros += "&busqueda=" + URLEncoder.encode(busqueda, "utf-8");
                    parametros += "&orderBy=" + filtro;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                parametros += "&busqueda=null&orderBy=null";
            }
            parametros += "&firebase_uid=" + mAuth.getUid();

            StringRequest getDiarios = new StringRequest(Request.Method.GET, Constants.URL_BUSCAR_DIARIOS + parametros, response -> {
                try {
                    // Exact string match on an empty JSON array. This marks the end of results and
                    // stops further paging.
                    if(response.equals("[]")){
                        noresults = true;
                    }else if (getView() != null) {
                        JSONArray jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Moves offset past each received item. After two pages of 10, the
                            // next request asks from offset 20.
                            offset++;
                            JSONObject jsonModel = jsonArray.getJSONObject(i);
                            String id_diario = jsonModel.getString("id");
                            String usuario = jsonModel.getString("usuario");
                            String titulo_diario = jsonModel.getString("title");
                            String especie = jsonModel.getString("specie");
                            String fecha_creado = jsonModel.getString("created_at");
                            String fecha_actualizado = jsonModel.getString("updated_at");
                            String imagen = jsonModel.getString("thumbnail");
                            String likes = jsonModel.getString("likes");
                            String visitas = jsonModel.getString("visitas");
                            String seguidores = jsonModel.getString("seguidores");
                            String dias = jsonModel.getString("dias");
                            // A missing key makes getString throw a JSONException. Items added
                            // before it stay in the list.
                            ContenedorDiario mContenedorDiario = new ContenedorDiario(id_diario, titulo_diario, usuario, especie, fecha_creado, fecha_actualizado, imagen, likes, visitas, seguidores, dias);
                            listaContenedor_diario.add(mContenedorDiario);
                        }
                        // The first page, with no paging in progress, creates the layout manager
                        // and a fresh adapter. A paged response only notifies the existing adapter
                        // and clears loading.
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
                } catch (JSONException e) {
                    e.printStackTrace();
                    loading = false;
                }


            }, error -> {
                // Cleared so that binding the last row again can retry the page.
                loading = false;
                Context context = getContext();
                if (context != null) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(context, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Toast.makeText(context, "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                    }
                }

            }) {
                @Override
                public Map<String, String> getHeaders () {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    params.put("Accept", "application/json");
                    return params;
                }
            };
            if (getActivity() != null) {
                MySingleton.getInstance(getActivity()).addToRequestQueue(getDiarios);
            }
        }
    }

    /**
     * Binds rows straight from listaContenedor_diario, so item count and positions follow that
     * list.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return new RecyclerViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, final int position) {
            final ContenedorDiario c = listaContenedor_diario.get(position);

            // Load the next page when the last item is shown
            if (position == getItemCount()-1 && !loading && !noresults) {
                loading = true;
                buscarDiarios(busqueda);
            }

            CardView mCardView = holder.mCardView;
            TextView tvTitulo = mCardView.findViewById(R.id.card_titulo);
            tvTitulo.setText(c.getTitulo());
            TextView tvUsuario = mCardView.findViewById(R.id.card_user);
            tvUsuario.setText(c.getUsuario());
            TextView tvEspecie = mCardView.findViewById(R.id.card_especie);
            tvEspecie.setText(c.getEspecie());
            TextView tvActualizado = mCardView.findViewById(R.id.card_actualizado);
            // The update date is turned into relative time through Functions.
            CharSequence fecha = Functions.getRelativeTime(Functions.formatearFecha(c.getFecha_actualizado()), getContext());
            tvActualizado.setText(fecha);
            TextView tvLikes = mCardView.findViewById(R.id.card_likes);
            // The counts arrive as strings. Integer.parseInt throws NumberFormatException on
            // anything that is not an integer.
            tvLikes.setText(String.valueOf(Functions.format(Integer.parseInt(c.getLikes()))));
            TextView tvVisitas = mCardView.findViewById(R.id.card_visitas);
            tvVisitas.setText(String.valueOf(Functions.format(Integer.parseInt(c.getVisitas()))));
            TextView tvSeguidores = mCardView.findViewById(R.id.card_seguidores);
            tvSeguidores.setText(String.valueOf(Functions.format(Integer.parseInt(c.getSeguidores()))));
            TextView tvDias = mCardView.findViewById(R.id.card_dias);
            tvDias.setText(String.valueOf(Functions.format(Integer.parseInt(c.getDias()))));

            ImageView image = mCardView.findViewById(R.id.card_imagen);
            if (getActivity() != null) {
                // The placeholder drawable shows until Glide has loaded the thumbnail URL.
                Glide.with(getActivity())
                        .load(c.getImagen())
                        .placeholder(R.drawable.placeholder_image)
                        .into(image);
            }

            // Opens ActivityDias with the diary id, title and Modo "0". REORDER_TO_FRONT brings an
            // existing instance forward instead of stacking a new one.
            mCardView.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), ActivityDias.class);
                String diario_titulo = c.getTitulo();
                intent.putExtra("Diario", c.getId_diario());
                intent.putExtra("Titulo", diario_titulo);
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

    /**
     * Inflates card_view and keeps its card container, where onBindViewHolder looks up every
     * field.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {

        private CardView mCardView;

        RecyclerViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.card_view, container, false));
            mCardView = itemView.findViewById(R.id.card_container);
        }
    }
}
