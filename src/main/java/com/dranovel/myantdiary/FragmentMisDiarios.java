/*
 * Lists the signed-in user's own diaries and lets them edit or delete each one. buscarDiarios
 * fetches up to 1000 diaries in one request and rebuilds the list and adapter on each success.
 * Tapping a card opens a menu: the two edit screens are started for a result, and a RESULT_OK
 * return reloads the list. Deleting first asks for confirmation, then shows a blocking progress
 * dialog while a POST removes the diary. The storage files named in the reply are deleted from
 * Firebase Storage and the list is fetched again. The list, adapter and progress dialog are shared
 * by these callbacks.
 */
package com.dranovel.myantdiary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMisDiarios extends Fragment{
    RecyclerView recyclerView;
    private FirebaseAuth mAuth;
    private ArrayList<ContenedorDiario> listaContenedor_diario = new ArrayList<>();
    RecyclerViewAdapter recyclerViewAdapter;
    private ProgressDialog pDialog;
    /**
     * Root of Firebase Storage; file names returned by the delete request are resolved as children
     * of this root.
     */
    private StorageReference mStorageRef;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_misdiarios, container, false);
        mAuth = FirebaseAuth.getInstance();
        // Without a signed-in user the login screen replaces the task, and the view is returned
        // before storage, refresh or the recycler view are set up.
        if(mAuth.getCurrentUser() == null){
            Intent intent = new Intent(getContext(), ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return rootview;
        }
        //Storage
        mStorageRef = FirebaseStorage.getInstance().getReference();
        SwipeRefreshLayout sr =rootview.findViewById(R.id.sr);
        // Refresh clears the list and notifies so old cards vanish, then refetches everything; the
        // spinner is stopped at once rather than when the response arrives.
        sr.setOnRefreshListener(() -> {
            if(getFragmentManager() != null){
                if (listaContenedor_diario != null && recyclerViewAdapter != null) {
                    listaContenedor_diario.clear(); //clear list
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                buscarDiarios();
                sr.setRefreshing(false);
            }else{
                Toast.makeText(getContext(), "Error - GetFragmentManager", Toast.LENGTH_SHORT).show();
            }
        });
        // This must be assigned before buscarDiarios runs, because its response handler sets the
        // layout manager and adapter on this field directly.
        recyclerView = rootview.findViewById(R.id.recycler_view);
        buscarDiarios();
        return rootview;
    }

    /**
     * Both edit screens use request code 0 and the code is not checked, so any RESULT_OK return
     * reloads the list; edits can only be started from a bound card, so the adapter already exists
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            listaContenedor_diario.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            buscarDiarios();
        }
    }

    /**
     * Each call builds a new ProgressDialog and stores it in pDialog, replacing the earlier
     * reference; it cannot be cancelled, so it stays up until the delete response or error
     * dismisses it.
     */
    private void displayLoader(@NonNull String message) {
        pDialog = new ProgressDialog(getContext());
        // Set progressbar message
        pDialog.setMessage(message);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        // Show progressbar
        pDialog.show();
    }

    /**
     * Shows the progress dialog, then POSTs a JSON body holding the diary id and the Firebase uid
     * to the delete endpoint.
     */
    private void eliminarDiario(String diario) {
        if (getActivity() != null) {
            displayLoader(getString(R.string.removing_diary));
            //Preparar el json con los datos para el servidor
            JSONObject jsonbody = new JSONObject();
            try {
                jsonbody.put("diary_id", diario);
                jsonbody.put("firebase_uid", mAuth.getUid());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.URL_ELIMINAR_DIARIO,
                    jsonbody, response -> {
                        // The reply's "contenido" field is read as a string and holds a JSON array
                        // of objects whose "valor" is a storage file name; "[]" means there are no
                        // files to remove.
                        pDialog.dismiss();
                        try {
                            //Revisar si hay imagenes
                            String jsonstring = response.getString("contenido");
                            // Both branches end the same way, clearing the list and reloading it;
                            // they differ only in whether storage files are deleted first.
                            if (!jsonstring.equals("[]")) {
                                //Existen imagenes
                                JSONArray jsonArray = new JSONArray(response.getString("contenido"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    //Obtener el objeto en la posicion i
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String filename = jsonObject.getString("valor");
                                    //Eliminar de Firebase
                                    StorageReference fileRef = mStorageRef.child(filename);
                                    // Delete the file
                                    fileRef.delete();
                                }
                                pDialog.dismiss();
                                listaContenedor_diario.clear();
                                recyclerViewAdapter.notifyDataSetChanged();
                                buscarDiarios();
                            }  else {
                                pDialog.dismiss();
                                pDialog.dismiss();
                                listaContenedor_diario.clear();
                                recyclerViewAdapter.notifyDataSetChanged();
                                buscarDiarios();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pDialog.dismiss();
                            this.listaContenedor_diario.clear();
                            recyclerViewAdapter.notifyDataSetChanged();
                            buscarDiarios();
                        }
                    }, error -> {
                        // The dialog is closed first; a "not found" status
                        // (ESTADO_SERVIDOR_ERROR_NOENCONTRADO) gets its own message, any other
                        // status shows its code, and no response shows the generic error.
                        pDialog.dismiss();
                        if (error.networkResponse != null && error.networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO) {
                            //No se encontro el diario
                            Toast.makeText(getContext(), R.string.diary_not_found, Toast.LENGTH_SHORT).show();
                        } else if (error.networkResponse != null) {
                            //Otro error
                            Toast.makeText(getContext(), "ERROR " + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                        } else {
                            //Error desconocido
                            Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            // Sets an initial timeout of 0 ms with Volley's default retry count and backoff
            // multiplier; HttpURLConnection reads a 0 timeout as having no limit.
            jsonObjectRequest.setRetryPolicy(
                    new DefaultRetryPolicy(0,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            if (getContext() != null) {
                MySingleton.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
            }
        }
    }

    /**
     * Always asks for offset 0 and limit 1000 with user_id=self, so the whole list comes in one
     * response with no paging.
     */
    private void buscarDiarios() {
        if(getContext() != null){
            if (getActivity() != null) {
                StringRequest stringrequest =
                        new StringRequest(Request.Method.GET, Constants.URL_BUSCAR_DIARIOS_USER + "?user_id=self&firebase_uid="
                                + mAuth.getUid() + "&offset=0&limit=1000", response -> {
                                    try {
                                        JSONArray jsonArray = new JSONArray(response);
                                        // The list is cleared inside the response so each
                                        // successful fetch replaces the content, even when the
                                        // caller did not clear it first.
                                        listaContenedor_diario.clear();
                                        for (int i = 0; i < jsonArray.length(); i++) {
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
                                            ContenedorDiario contenedor = new ContenedorDiario(id,
                                                    title, usuario, specie,
                                                    created_at, updated_at, thumbnail, likes, visitas, seguidores, dias);
                                            listaContenedor_diario.add(contenedor);
                                        }//For
                                        // Every successful response attaches a new layout manager
                                        // and adapter instead of notifying the old one.
                                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                                        recyclerViewAdapter = new RecyclerViewAdapter();
                                        recyclerView.setAdapter(recyclerViewAdapter);
                                    } catch (JSONException e) {
                                        // If the body is not a JSON array the previous list stays
                                        // as it was; if one object lacks a field, the list keeps
                                        // the diaries parsed before it but no new adapter is
                                        // attached.
                                        e.printStackTrace();
                                    }
                                }, error -> {
                            if (getContext() != null) {
                                if (error.networkResponse != null) {
                                    // An authorization failure sends the user to login with a
                                    // cleared task; other statuses show their code.
                                    if (error.networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                                        Intent intent = new Intent(getContext(), ActivityLogin.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(getContext(), "Error " + error.networkResponse.statusCode, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    //No response from the server
                                    Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        }) {
                            public Map<String, String> getHeaders() {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("Content-Type", "application/json");
                                return params;
                            }
                        };
                // The context is checked again because the queue is created from it.
                if (getContext() != null) {
                    MySingleton.getInstance(getContext()).addToRequestQueue(stringrequest);
                }
            }else{
                Toast.makeText(getContext(), "ERROR - Context", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a confirmation dialog; only the remove button calls eliminarDiario, and cancel just
     * closes the dialog.
     */
    private void popUp(String diario){
        if(getContext() != null){
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), R.style.AlertDialogTheme);
            builder.setMessage(R.string.confirm_delete_diary)
                    .setPositiveButton(R.string.remove, (dialog, id) -> eliminarDiario(diario))
                    .setNegativeButton(R.string.cancelar, (dialog, id) -> {
                    });
            // Create the AlertDialog object
            builder.create();
            builder.show();
        }
    }

    /**
     * Holds one inflated card and keeps its container for binding.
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
            // Binding starts no further requests here, because buscarDiarios already loads the
            // full list.
            final ContenedorDiario contenedor = listaContenedor_diario.get(position);
            CardView cardView = holder.mCardView;

            String titulo = contenedor.getTitulo();
            TextView cardtitulo = cardView.findViewById(R.id.card_titulo);
            cardtitulo.setText(titulo);
            TextView cardUser = cardView.findViewById(R.id.card_user);
            cardUser.setText(contenedor.getUsuario());
            TextView cardespecie = cardView.findViewById(R.id.card_especie);
            cardespecie.setText(contenedor.getEspecie());
            TextView cardactualizado = cardView.findViewById(R.id.card_actualizado);
            // A JSON null arrives as the text "null" and is shown as a blank update time.
            if(contenedor.getFecha_actualizado().equals("null")){
                cardactualizado.setText("");
            }else{
                cardactualizado.setText(Functions.getRelativeTime(Functions.formatearFecha(
                        contenedor.getFecha_actualizado()), getContext()));
            }

            TextView cardlikes = cardView.findViewById(R.id.card_likes);
            int likes;
            String slikes = contenedor.getLikes();
            // A "null" count becomes 0; any other value must parse as an integer, and the same
            // holds for visits, followers and days below.
            if (slikes.equals("null")){
                likes = 0;
            }else{
                likes = Integer.parseInt(slikes);
            }
            cardlikes.setText(String.valueOf(Functions.format(likes)));
            TextView cardvisitas = cardView.findViewById(R.id.card_visitas);
            int visitas;
            String svisitas = contenedor.getVisitas();
            if (svisitas.equals("null")){
                visitas = 0;
            }else{
                visitas = Integer.parseInt(svisitas);
            }
            cardvisitas.setText(String.valueOf(Functions.format(visitas)));

            TextView cardseguidores = cardView.findViewById(R.id.card_seguidores);
            int seguidores;
            String sseguidores = contenedor.getSeguidores();
            if(sseguidores.equals("null")){
                seguidores = 0;
            }else{
                seguidores = Integer.parseInt(sseguidores);
            }
            cardseguidores.setText(String.valueOf(Functions.format(seguidores)));
            TextView carddias = cardView.findViewById(R.id.card_dias);
            int dias;
            String sdias = contenedor.getDias();
            if(sdias.equals("null")){
                dias = 0;
            }else{
                dias = Integer.parseInt(sdias);
            }
            carddias.setText(String.valueOf(Functions.format(dias)));
            //Imagen
            ImageView cardimagen = cardView.findViewById(R.id.card_imagen);
            // The image is only requested while the fragment is attached to an activity.
            if (getActivity() != null) {
                Glide.with(getActivity()).load(contenedor.getImagen())
                        .placeholder(R.drawable.placeholder_image).into(cardimagen);
            }
            // Each tap builds a new popup menu anchored to the tapped card, offering edit days,
            // edit diary and delete.
            cardView.setOnClickListener(view -> {
                //Menu editar/eliminar
                //Instantiating the PopupMenu class
                PopupMenu popup = new PopupMenu(getContext(), view);
                //Inflating the Popup using xml file
                popup.getMenuInflater()
                        .inflate(R.menu.menu_misdiarios, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        // Opens the day editor with the diary id and title; because it is started
                        // for a result, a RESULT_OK return reloads the list.
                        case R.id.item_misdiarios_editardias:
                            Intent diasintent = new Intent(getContext(), ActivityMisDias.class);
                            diasintent.putExtra("Diario", contenedor.getId_diario());
                            diasintent.putExtra("Titulo", contenedor.getTitulo());
                            startActivityForResult(diasintent, 0);
                            if(getContext() != null) {
                                Animatoo.animateZoom(getContext());
                            }
                            break;
                        // Opens the diary editor with only the id; a RESULT_OK return reloads the
                        // list through onActivityResult.
                        case R.id.item_misdiarios_editardiario:
                            Intent intent = new Intent(getContext(), ActivityEditarDiario.class);
                            intent.putExtra("Diario", contenedor.getId_diario());
                            startActivityForResult(intent, 0);
                            if(getContext() != null) {
                                Animatoo.animateSlideLeft(getContext());
                            }
                            break;
                        // Deletion goes through the confirmation dialog rather than calling the
                        // server directly.
                        case R.id.item_misdiarios_eliminardiario:
                            popUp(contenedor.getId_diario());
                            break;
                    }
                    // Returns true for every item, so the menu always treats the click as handled.
                    return true;
                });
                popup.show();
            });
        }
        @Override
        public int getItemCount() {
            // The count follows the shared list, which each fetch clears and refills.
            return listaContenedor_diario.size();
        }
    }
}
