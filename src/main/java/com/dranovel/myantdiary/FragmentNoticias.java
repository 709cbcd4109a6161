/*
 * Shows a paged list of news cards for the signed-in Firebase user, loaded ten at a time from
 * Constants.URL_BUSCAR_NOTICIAS with the bearer token kept in shared preferences. onCreateView
 * sends a signed-out user to ActivityLogin and otherwise starts the first request, whose response
 * fills listaContenedor_notificacion and builds the adapter. Binding the last row asks for the
 * next page: offset says where it starts, loading stops another request while one is pending, and
 * noresults ends paging once the server answers "[]". Tapping a card opens its link with an
 * ACTION_VIEW intent, and each created_at is shown relative to now.
 */
package com.dranovel.myantdiary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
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

public class FragmentNoticias extends Fragment {

    private FirebaseAuth mAuth;

    RecyclerView recyclerView;
    /**
     * Each response appends to this list and the adapter reads it by position; it is never
     * cleared, so pages build up in order.
     */
    private ArrayList<ContenedorNotificacion> listaContenedor_notificacion = new ArrayList<>();
    RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Counts the items received so far and is sent as the next request's offset, so after a first
     * page of 10 items the next request asks for offset=10.
     */
    private int offset = 0;
    /**
     * True while a later page is pending; false when the next successful response is the first
     * page and must create the adapter rather than refresh it.
     */
    private boolean loading = false;
    /**
     * Set once the server returns "[]"; from then on binding the last row no longer asks for more.
     */
    private boolean noresults = false;

    public FragmentNoticias() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notificaciones, container, false);

        mAuth = FirebaseAuth.getInstance();
        // Check if user is signed in (non-null)
        if ( mAuth.getCurrentUser() == null) {
            // The new-task and clear-task flags start login as the only activity, and the early
            // return skips the fetch, leaving an empty list.
            Intent i = new Intent(getContext(), ActivityLogin.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            return rootView;
        }

        // The request is asynchronous, so its response finds the RecyclerView again through
        // getView() instead of relying on the field assigned below.
        buscarNoticias();
        recyclerView = rootView.findViewById(R.id.recycler_view);
        return rootView;
    }

    /**
     * Requests one page of up to ten news items starting at offset and, on success, appends them
     * and either builds the adapter for the first page or notifies it for a later one. Does
     * nothing without a context, and only toasts when the context exists but the activity does
     * not.
     */
    private void buscarNoticias() {
        if (getContext() != null) {
            if (getActivity() != null) {
                SharedPreferences prefs = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                // Read on every call, so a token stored later is used by the next page.
                String token = prefs.getString("token", "");

                StringRequest stringRequest = new StringRequest
                            (Request.Method.GET, Constants.URL_BUSCAR_NOTICIAS + "?offset=" + offset + "&limit=10&firebase_uid=" + mAuth.getUid(),
                                response -> {
                                    // Only the exact text "[]" counts as the end; when that is the
                                    // very first page, news_not_found is also shown.
                                    if (response.equals("[]")) {
                                        if (offset == 0) {
                                            Context context = getContext();
                                            if (context != null) {
                                                Toast.makeText(context, R.string.news_not_found, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        noresults = true;
                                    } else {
                                        // A response that arrives after the view is gone is
                                        // dropped without touching the list or offset.
                                        if (getView() != null) {
                                            try {
                                                JSONArray jsonArray = new JSONArray(response);

                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    // Incremented per parsed item, so a page of 7 items
                                                    // moves offset from 10 to 17 and the next request
                                                    // starts there.
                                                    offset++;
                                                    JSONObject jsonobject = jsonArray.getJSONObject(i);
                                                    // The "link" value becomes the card's tap target.
                                                    // getString throws JSONException when a key is
                                                    // missing, which skips the rest of this page while
                                                    // keeping the items already added.
                                                    String noticiaId = jsonobject.getString("link");
                                                    String titulo = jsonobject.getString("titulo");
                                                    String text = jsonobject.getString("description");
                                                    // created_at is read as UTC by formatearFecha and
                                                    // turned into relative text once, at load time, so
                                                    // the shown age does not change while the list stays
                                                    // open.
                                                    String fecha = getRelativeTime(formatearFecha(jsonobject.getString("created_at"))).toString();
                                                    ContenedorNotificacion noticia = new ContenedorNotificacion(titulo, text, fecha, "noticia", noticiaId);
                                                    listaContenedor_notificacion.add(noticia);
                                                }
                                                // loading is still false only for the first page,
                                                // because onBindViewHolder sets it before asking for
                                                // later ones.
                                                if (!loading) {
                                                    recyclerView = getView().findViewById(R.id.recycler_view);
                                                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                                    recyclerViewAdapter = new RecyclerViewAdapter();
                                                    recyclerView.setAdapter(recyclerViewAdapter);
                                                    recyclerView.setHasFixedSize(true);
                                                } else {
                                                    // Rebinds the whole list so the new rows appear,
                                                    // then allows the next page request.
                                                    recyclerViewAdapter.notifyDataSetChanged();
                                                    loading = false;
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                loading = false;
                                            }
                                        }
                                    }


                                },
                                error -> {
                                    // A failed page clears loading, so binding the last row asks again.
                                    loading = false;
                                    Context context = getContext();
                                    if (context != null) {
                                        // No networkResponse means no HTTP reply came back and
                                        // shows unknown_error; the status named by
                                        // ESTADO_SERVIDOR_ERROR_AUTORIZACION sends the user to
                                        // login in a cleared task, and any other status is toasted
                                        // with its code.
                                        if (error.networkResponse != null) {
                                            if (error.networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                                                Intent i = new Intent(context, ActivityLogin.class);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(i);
                                            } else {
                                                Toast.makeText(context, "Error " + error.networkResponse.statusCode, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }) {
                            @Override
                            public Map<String,String> getHeaders() {
                                Map<String,String> headers = new HashMap<>();
                                headers.put("Content-Type","application/json");
                                // Sends the stored token as a bearer credential with every page
                                // request.
                                headers.put("Authorization", "Bearer " + token);
                                return headers;
                            }
                        };
                if (getActivity() != null) {
                    // Volley performs the request in the background and calls the response or
                    // error lambda back on the main thread.
                    MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
                }
            }
            else {
                Toast.makeText(getContext(), "ERROR - Context", Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Binds listaContenedor_notificacion to card views and, through onBindViewHolder, drives
     * paging.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        @NonNull
        @Override
        public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            return new RecyclerViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
            ContenedorNotificacion noticia = listaContenedor_notificacion.get(position);
            // Binding the last row, e.g. position 9 of 10 items, starts the next page; loading is
            // set before the call so rebinding that row before the reply sends nothing more.
            if (position == getItemCount() - 1) {
                if (loading == false) {
                    if (noresults == false) {
                        loading = true;
                        buscarNoticias();
                    }
                }
            }
            CardView mCardView = holder.mCardView;
            TextView titulo = mCardView.findViewById(R.id.card_notification_titulo);
            titulo.setText(noticia.getTitulo());
            TextView texto = mCardView.findViewById(R.id.card_notification_text);
            texto.setText(noticia.getText());
            // Long descriptions are cut to six lines on the card.
            texto.setMaxLines(6);
            TextView fecha_txt = mCardView.findViewById(R.id.card_notification_creado);
            fecha_txt.setText(noticia.getFecha());
            // org.json's getString turns a JSON null into the text "null". Such items get no click
            // listener, and a recycled card drops the one of its earlier item.
            mCardView.setOnClickListener(null);
            if (!noticia.getValor().equals("null")) {
                mCardView.setOnClickListener(v -> {
                        Uri uri = Uri.parse(noticia.getValor());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                });
            }
        }

        @Override
        public int getItemCount() {
            return listaContenedor_notificacion.size();
        }
    }

    /**
     * Holds the card_container view of one inflated card_view_notification row; the text views are
     * still looked up on each bind.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {

        private CardView mCardView;

        private RecyclerViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.card_view_notification, parent, false));
            mCardView = itemView.findViewById(R.id.card_container);
        }
    }
    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string as UTC, writes it in the default zone as "yyyy/MM/dd
     * HH:mm:ss" and parses that back in the same zone; 12:00:00 UTC becomes 14:00:00 in that text
     * on a UTC+2 device. Any failure is printed and yields null, which getRelativeTime shows as
     * empty text.
     */
    public Date formatearFecha(String string_fecha){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date_fecha = sdf.parse(string_fecha);

            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdf2.setTimeZone(TimeZone.getDefault());
            string_fecha = sdf2.format(date_fecha);
            return sdf2.parse(string_fecha);

        } catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Any time within one minute of now, ahead or behind, shows just_now. Otherwise a relative
     * span with minute resolution is shown. A null date (a time formatearFecha could not parse) shows
     * nothing.
     */
    private CharSequence getRelativeTime(Date date) {
        if (date == null) return "";
        long currenttime = System.currentTimeMillis();

        //if less than a minute return 'just now'
        if (Math.abs(currenttime - date.getTime()) > DateUtils.MINUTE_IN_MILLIS) {
            // Reached for a gap of 90 seconds, which exceeds MINUTE_IN_MILLIS (60000 ms), in the
            // past or the future; exactly 60000 ms still shows just_now because the test is
            // strict.
            return DateUtils.getRelativeTimeSpanString(date.getTime(), currenttime, DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        } else {
            return getString(R.string.just_now);
        }
    }
}
