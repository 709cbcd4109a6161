/*
 * Loads one diary from the server, fills in its title, species and language, and lets the
 * signed-in user change those fields and pick a new cover image. onCreate binds the views and
 * calls buscarDiario, whose GET response fills them in. The save button runs camposRellenados,
 * then guardarDiario posts the text fields; on success it either calls guardarImagen, which posts
 * the picture as Base64 JPEG inside JSON, or goes straight to terminar. Two fields carry state
 * through this chain: filePath, set in onActivityResult, decides whether the image step runs, and
 * pDialog is opened at the start of a save and closed by whichever step ends it.
 */
package com.dranovel.myantdiary;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.zhihu.matisse.Matisse;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Editar uno de mis diarios: titulo, especie, idioma (URL_EDITAR_DIARIO) y su imagen
 * (URL_EDITAR_DIARIO_IMG), como se crean en FragmentCrearDiario.
 * Extra: "Diario" (id del diario).
 */
public class ActivityEditarDiario extends AppCompatActivity {

    /**
     * Request code that onActivityResult checks; only a result with this code and RESULT_OK
     * updates filePath and the preview.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Request code sent along with the storage permission request in requestStoragePermission.
     */
    private static final int STORAGE_PERMISSION_CODE = 123;
    //Codigos de idioma del servidor y su nombre en el spinner (R.array.idiomas)
    private static final String[] IDIOMAS = {"es", "en", "ca", "de", "fr", "it", "nl", "pt"};
    /**
     * Runs in step with IDIOMAS: index i of both arrays is the same language, so index 1 pairs
     * "en" with R.string.idioma_en. Both arrays must keep the same length and order, or the
     * spinner-to-code lookups in buscarDiario and guardarDiario give the wrong code.
     */
    private static final int[] NOMBRES_IDIOMAS = {R.string.idioma_es, R.string.idioma_en, R.string.idioma_ca,
            R.string.idioma_de, R.string.idioma_fr, R.string.idioma_it, R.string.idioma_nl, R.string.idioma_pt};

    private EditText titulo;
    private AutoCompleteTextView especie;
    private Spinner idioma;
    private ImageView imageView;
    /**
     * idDiario is sent with every request. filePath stays null until the user picks an image, and
     * guardarDiario only starts the image upload when it is not null.
     */
    private String idDiario, filePath;
    private FirebaseAuth mAuth;
    /**
     * displayLoader creates a new dialog on each save, and the save callbacks dismiss it, so those
     * callbacks rely on guardarDiario having called displayLoader first.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_diario);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.editardiario_titulo);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        mAuth = FirebaseAuth.getInstance();
        // Returns before any view is bound or any request is queued, because every request sends
        // mAuth.getUid().
        if (mAuth.getCurrentUser() == null) {
            Intent intent = new Intent(this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        idDiario = getIntent().getStringExtra("Diario");

        titulo = findViewById(R.id.editText_nombreDiario);

        //Autocompletado con especies
        especie = findViewById(R.id.editText_nombreEspecie);
        // The species list only offers suggestions; AutoCompleteTextView still accepts any text
        // typed.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.array_especies));
        especie.setAdapter(adapter);

        //Spinner idioma
        idioma = findViewById(R.id.spinner_idioma);
        // The spinner shows the strings from R.array.idiomas. The language lookups compare these
        // strings with getString(NOMBRES_IDIOMAS[i]), so the two resources must use the same
        // wording.
        ArrayAdapter<CharSequence> adapterIdiomas = ArrayAdapter.createFromResource(this,
                R.array.idiomas, android.R.layout.simple_spinner_item);
        adapterIdiomas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        idioma.setAdapter(adapterIdiomas);

        imageView = findViewById(R.id.imageView);

        Button buttonChoose = findViewById(R.id.buttonChoose);
        // The chooser only opens when permission has already been granted. Otherwise
        // requestStoragePermission asks for it and returns false, and the user has to tap the
        // button again.
        buttonChoose.setOnClickListener(v -> {
            if (requestStoragePermission()) {
                Functions.showImageChooser(this);
            }
        });

        Button buttonUpload = findViewById(R.id.buttonUpload);
        // An empty title or species stops the save here, before the loader is shown or anything is
        // sent.
        buttonUpload.setOnClickListener(v -> {
            if (camposRellenados()) {
                guardarDiario();
            }
        });

        // Runs last because its response callback writes into the views bound above.
        buscarDiario();
    }

    private void displayLoader(String mensaje) {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(mensaje);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * Fetches the diary with the diary id and uid in the query string. The fields are filled in
     * order, so a missing key stops at that point: if "lang" is absent, the title and species are
     * already set, but the JSONException skips the language selection and the image load.
     */
    private void buscarDiario() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                Constants.URL_GET_DIARIO + "?diary_id=" + idDiario + "&firebase_uid=" + mAuth.getUid(), response -> {
            try {
                JSONObject diario = new JSONObject(response);
                titulo.setText(diario.getString("title"));
                especie.setText(diario.getString("specie"));

                //Seleccionar el idioma del diario
                String lang = diario.getString("lang");
                // Two-step lookup from code to string resource to spinner position. For "fr", i =
                // 4 gives getString(R.string.idioma_fr), and the spinner item with that text is
                // selected. An unknown code leaves the spinner on its default item.
                for (int i = 0; i < IDIOMAS.length; i++) {
                    if (IDIOMAS[i].equals(lang)) {
                        String nombre = getString(NOMBRES_IDIOMAS[i]);
                        for (int j = 0; j < idioma.getCount(); j++) {
                            if (idioma.getItemAtPosition(j).toString().equals(nombre)) {
                                idioma.setSelection(j);
                            }
                        }
                    }
                }

                // The server image goes into imageView, and guardarImagen later reads its bitmap
                // from there. That bitmap is what Glide rendered, fitted within 1920×1920.
                Glide.with(this)
                        .load(diario.getString("image"))
                        .override(1920, 1920)
                        .fitCenter()
                        .into(imageView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, this::mostrarError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void guardarDiario() {
        // The dialog cannot be cancelled. It stays until terminar, an error callback, or the
        // no-bitmap branch of guardarImagen dismisses it.
        displayLoader(getString(R.string.editardiario_guardando));

        final String titulo_diario = titulo.getText().toString();
        final String especie_diario = especie.getText().toString();
        final String idioma_diario = idioma.getSelectedItem().toString();
        // Reverse mapping from the selected name to a code: if the selected text equals
        // getString(R.string.idioma_de), lang becomes "de". If no name matches, the displayed text
        // itself is sent as lang.
        String lang = idioma_diario;
        for (int i = 0; i < IDIOMAS.length; i++) {
            if (idioma_diario.equals(getString(NOMBRES_IDIOMAS[i]))) {
                lang = IDIOMAS[i];
            }
        }
        // Effectively final copy so the anonymous request class can capture it in getParams.
        final String finalLang = lang;

        // Form-encoded POST of the text fields. The response body is ignored; only filePath
        // decides whether the image step follows.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL_EDITAR_DIARIO, response -> {
            //Si se eligio una imagen nueva, subirla despues de los datos
            if (filePath != null) {
                guardarImagen();
            } else {
                terminar();
            }
        }, error -> {
            pDialog.dismiss();
            mostrarError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Declares a form body, matching the map that Volley encodes from getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body. It uses the values captured when Save
                // was pressed, so edits made while the request is pending are not sent.
                Map<String, String> params = new HashMap<>();
                params.put("diary_id", idDiario);
                params.put("title", titulo_diario);
                params.put("specie", especie_diario);
                params.put("lang", finalLang);
                params.put("firebase_uid", mAuth.getUid());
                return params;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void guardarImagen() {
        // The upload uses the bitmap shown in imageView, not the file at filePath. If the drawable
        // is not a BitmapDrawable, the step stops with a toast, after the text fields have already
        // been saved by guardarDiario.
        if (!(imageView.getDrawable() instanceof BitmapDrawable)) {
            pDialog.dismiss();
            Toast.makeText(this, R.string.please_image, Toast.LENGTH_LONG).show();
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encodes the image as JPEG at quality 60. Base64.DEFAULT wraps the output with line
        // breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

        JSONObject postData = new JSONObject();
        try {
            postData.put("diary_id", idDiario);
            postData.put("image", encodedImage);
            postData.put("firebase_uid", mAuth.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // JSON POST carrying the image; the response object is ignored, and success ends the save
        // chain through terminar.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.URL_EDITAR_DIARIO_IMG, postData,
                response -> terminar(), error -> {
            pDialog.dismiss();
            mostrarError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Final step of a successful save: closes the loader, reports success and returns RESULT_OK to
     * the activity that started this one.
     */
    private void terminar() {
        pDialog.dismiss();
        Toast.makeText(this, R.string.editardiario_guardado, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Maps server status codes to messages. networkResponse is null when no HTTP response arrived,
     * for example on a timeout or with no connection, and that case gives the generic error. The
     * authorization status sends the user to login with a cleared task.
     */
    private void mostrarError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_RECHAZADO) {
                Toast.makeText(this, R.string.auth_diary_failed, Toast.LENGTH_LONG).show();
            } else if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO) {
                Toast.makeText(this, R.string.diary_not_found, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Error " + response.statusCode, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE_REQUEST) {
            // Takes the first path from the Matisse result and shows it. Setting filePath here is
            // what makes the next save also upload the image.
            filePath = Matisse.obtainPathResult(data).get(0);
            Glide.with(this)
                    .load(filePath)
                    .override(1920, 1920)
                    .fitCenter()
                    .into(imageView);
        }
    }

    /**
     * Title is checked first, then species, so only the first empty field gets the error and
     * focus. A value made only of spaces passes.
     */
    private boolean camposRellenados() {
        if (titulo.getText().toString().equals("")) {
            titulo.setError(getString(R.string.please_title));
            titulo.requestFocus();
            return false;
        }
        if (especie.getText().toString().equals("")) {
            especie.setError(getString(R.string.please_specie));
            especie.requestFocus();
            return false;
        }
        return true;
    }

    //Requesting permission
    private boolean requestStoragePermission() {
        // Returns true at once if the permission is already granted. Otherwise it shows a
        // rationale toast when the system asks for one, requests the permission, and returns
        // false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Toast.makeText(this, R.string.need_permission, Toast.LENGTH_LONG).show();
        }

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        return false;
    }
}
