/*
 * Opens an existing day in ActivityCrearDia's editor and saves the edits in a single request.
 * onCreate reads the day id and calls buscarDia, which fills the title, day number and date
 * fields. buscarDia then rebuilds each stored block (text, image, YouTube or Firebase Storage
 * video) as an editor view and keeps the inherited block counters in step. Saving reuses the
 * parent's flow. guardarDia hands the existing id to guardarDia2 instead of creating a day, and
 * guardarDia2Request adds the header fields to diaObj and posts everything to URL_EDITAR_DIA.
 */
package com.dranovel.myantdiary;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Editor de un dia ya publicado. Es el mismo editor que ActivityCrearDia (layout, botones de bloques
 * con los limites del nivel, imagenes y videos elegidos, bloques de Functions y su paso a JSON):
 * solo carga el dia (URL_BUSCAR_DIA) en esos bloques y lo guarda con URL_EDITAR_DIA en vez de
 * day/create + day/create2. Los contadores bloquesTexto, bloquesImagen, bloquesVideo y bloquesYT
 * son los heredados de ActivityCrearDia.
 * Extras: "Dia" (id del dia) y "Diario" (id del diario).
 */
public class ActivityEditarDia extends ActivityCrearDia
{
    /**
     * Id of the day being edited, taken from the "Dia" extra. It is sent to URL_BUSCAR_DIA and
     * reused as id_dia when saving.
     */
    private String idDia;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a signed-in user nothing is loaded and no title is set.
        if (FirebaseAuth.getInstance().getCurrentUser() == null)
            return;

        setTitle(R.string.editardia_titulo);

        idDia = getIntent().getStringExtra("Dia");

        buscarDia();
    }

    /*
     * Cargar el dia y crear sus bloques
     * */
    private void buscarDia()
    {
        // The loader is dismissed in both the success and the error callback, so it never stays
        // open after the request ends.
        displayLoader(getString(R.string.editardia_cargando));

        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_BUSCAR_DIA + "?day_id=" + idDia + "&firebase_uid=" + FirebaseAuth.getInstance().getUid(), response ->
        {
            pDialog.dismiss();
            try
            {
                JSONObject obj = new JSONObject(response);

                ((EditText) findViewById(R.id.diario_editardia_titulo)).setText(obj.getString("titulo"));
                ((EditText) findViewById(R.id.diario_editardia_dia)).setText(obj.getString("dia"));
                ((Button) findViewById(R.id.diario_editardia_creado)).setText(obj.getString("fecha"));

                // "views" arrives as a string that contains a JSON array, so it is parsed a second
                // time. Blocks are added in array order, and any tipo other than 0 to 3 is skipped
                // by the switch.
                JSONArray views = new JSONArray(obj.getString("views"));
                for (int i = 0; i < views.length(); i++)
                {
                    JSONObject bloque = views.getJSONObject(i);
                    int tipo = bloque.getInt("tipo");
                    String valor = bloque.getString("valor");

                    switch (tipo)
                    {
                        case 0: //Texto
                            EditText texto = (EditText) Functions.crearTexto(this);
                            // Each counter is raised as its block is rebuilt, so the parent's
                            // per-level limits count the blocks that already exist.
                            bloquesTexto++;
                            CharSequence html;
                            // FROM_HTML_MODE_COMPACT needs API 24 (N). Older devices use the
                            // one-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                html = Html.fromHtml(valor, Html.FROM_HTML_MODE_COMPACT);
                            else
                                html = Html.fromHtml(valor);
                            //Html.fromHtml deja un salto de linea al final de cada parrafo
                            while (html.length() > 0 && html.charAt(html.length() - 1) == '\n')
                                html = html.subSequence(0, html.length() - 1);
                            // With the loop above, text such as "hola\n\n" ends up as "hola", and
                            // a block made only of line breaks becomes empty.
                            texto.setText(html);
                            // The stored "gravedad" integer is applied to the text as it is.
                            texto.setGravity(bloque.getInt("gravedad"));
                            break;
                        case 1: //Imagen: se guarda su URL, ActivityCrearDia la conserva al guardar
                            ImageView imagen = Functions.crearImagen(this);
                            bloquesImagen++;
                            // The tag keeps the image's URL, which marks it as an already-uploaded
                            // image rather than a newly picked one.
                            imagen.setTag(valor);
                            // Decoding is capped at 1920 by 1920 pixels and scaled to fit inside
                            // the view.
                            Glide.with(this)
                                    .load(valor)
                                    .override(1920, 1920)
                                    .fitCenter()
                                    .into(imagen);
                            break;
                        case 2: //YouTube (crearVideoYT cuenta el bloque)
                            Functions.crearVideoYT(valor, this);
                            break;
                        case 3: //Video de Firebase Storage: se conserva su ruta
                            BloqueVideo video = Functions.crearVideo(this);
                            bloquesVideo++;
                            // original marks the video as already in storage, and setVideoURL
                            // keeps its storage path. The local copy below is only for playback in
                            // the editor.
                            video.original = true;
                            video.setVideoURL(valor);
                            descargarVideo(video, valor);
                            break;
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }, error ->
        {
            pDialog.dismiss();

            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null)
            {
                if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION)
                {
                    //Unauthorized
                    //Return to log in screen
                    Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO)
                {
                    Toast.makeText(this, R.string.dia_no_encontrado, Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                    Toast.makeText(this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }){
            @Override
            public Map<String, String> getHeaders()
            {
                final Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        //Add the request to the RequestQueue
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /*
     * Copia local del video para poder verlo en el editor
     * */
    private void descargarVideo(final BloqueVideo video, String ruta)
    {
        // Copies the stored video into a temporary file, and the video block plays that copy. If
        // the download fails, the block stays without playback, and if the temp file cannot be
        // created, the error is only printed.
        try
        {
            final File localFile = File.createTempFile("videos", "mp4");
            FirebaseStorage.getInstance().getReference().child(ruta).getFile(localFile).addOnSuccessListener(taskSnapshot -> {
                video.setVideoPath(localFile.getPath());
                // Once the file is ready, the player seeks to 1 ms and gets playback controls.
                video.seekTo(1);
                MediaController mediaController = new MediaController(this);
                mediaController.setMediaPlayer(video);
                video.setMediaController(mediaController);
            }).addOnFailureListener(e -> {
            });
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /*
     * El dia ya existe: no hay day/create, se pasa directamente a los bloques
     * */
    @Override
    void guardarDia()
    {
        // An editor with no blocks is refused with a message. Otherwise id_dia is set to the
        // existing day, because this override skips the day/create step that would normally supply
        // it before guardarDia2.
        if(((LinearLayout)findViewById(R.id.crear_diario_dia_contenido)).getChildCount() > 0)
        {
            id_dia = idDia;
            guardarDia2();
        }
        else
            Toast.makeText(this, getString(R.string.please_add_content), Toast.LENGTH_SHORT).show();
    }

    /*
     * Enviar el dia completo (datos y bloques) a day/edit
     * */
    @Override
    void guardarDia2Request()
    {
        try
        {
            // Title, day number and date are read from the fields at save time and added to
            // diaObj. A JSONException here is only printed, and the request is still sent.
            diaObj.put("title", ((EditText) findViewById(R.id.diario_editardia_titulo)).getText().toString());
            diaObj.put("day", ((EditText) findViewById(R.id.diario_editardia_dia)).getText().toString());
            diaObj.put("fecha", ((Button) findViewById(R.id.diario_editardia_creado)).getText().toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // POSTs diaObj as JSON to URL_EDITAR_DIA.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constants.URL_EDITAR_DIA, diaObj,
            response ->
            {
                //Remove progress dialog
                pDialog.dismiss();
                Toast.makeText(ActivityEditarDia.this, R.string.editardia_guardado, Toast.LENGTH_LONG).show();
                // RESULT_OK lets a caller that started this editor for a result know that the day
                // was saved before the editor closes.
                setResult(RESULT_OK);
                finish();

            }, error ->
        {
            //Remove progress dialog
            pDialog.dismiss();

            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null)
            {
                if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION)
                {
                    //Unauthorized
                    //Return to log in screen
                    Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_RECHAZADO)
                    //Not the owner of the diary
                    Toast.makeText(ActivityEditarDia.this, R.string.auth_diary_failed, Toast.LENGTH_LONG).show();
                else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO)
                    Toast.makeText(ActivityEditarDia.this, R.string.dia_no_encontrado, Toast.LENGTH_LONG).show();
                else
                    //Display error
                    Toast.makeText(ActivityEditarDia.this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
            }
            else
                //Display error
                Toast.makeText(ActivityEditarDia.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                final Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        //Add the request to the RequestQueue
        MySingleton.getInstance(ActivityEditarDia.this).addToRequestQueue(request);
    }
}
