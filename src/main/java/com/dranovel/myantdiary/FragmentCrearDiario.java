/*
 * Runs a form that creates a diary on the server from a title, a species, a language and one
 * image. The choose button checks the storage permission and opens the Matisse picker.
 * onActivityResult stores the picked path in filePath and has Glide draw the image into imageView.
 * The upload button runs camposRellenados, which checks filePath, and then crearDiario, which
 * reads the bitmap from imageView, compresses and Base64-encodes it, and posts it as JSON through
 * the MySingleton queue. On success the host activity, which must implement
 * OnFragmentInteractionListener, is told to switch fragments.
 */
package com.dranovel.myantdiary;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCrearDiario extends Fragment {

    private EditText titulo;
    private AutoCompleteTextView especie;
    private ImageView imageView;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Request code passed to Matisse and matched again in onActivityResult.
     */
    private int PICK_IMAGE_REQUEST = 1;
    /**
     * Request code for the storage permission dialog, checked in onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_CODE = 123;
    /**
     * Path of the picked image. It stays null until a pick succeeds, and camposRellenados rejects
     * both null and empty.
     */
    private String filePath;
    private FirebaseAuth mAuth;
    /**
     * Host activity, cast in onCreateView. Only the upload success callback uses it.
     */
    private OnFragmentInteractionListener mListener;
    private Spinner idioma;
    /**
     * Created by displayLoader just before the request is queued, and closed by either Volley
     * callback.
     */
    private ProgressDialog pDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_crear, container, false);

        //Autenticar usuario. Si no existe, mandarlo al login
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // With no signed-in user, the login screen opens in a fresh task that clears the back
        // stack, but the method still goes on to build the view.
        if (currentUser == null) {
            Intent intent = new Intent(getContext(), ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
        }

        //Inicializar analytics
        Context context = getContext();
        // Analytics is only set up when a context exists. The success callback relies on this
        // field.
        if (context != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }

        //Autocompletado con especies
        especie = v.findViewById(R.id.editText_nombreEspecie);
        String[] autocompletar = getResources().getStringArray(R.array.array_especies);
        // requireNonNull throws if the fragment is not attached to an activity.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Objects.requireNonNull(getActivity()), android.R.layout.simple_list_item_1, autocompletar);
        especie.setAdapter(adapter);

        Button buttonChoose = v.findViewById(R.id.buttonChoose);
        Button buttonUpload = v.findViewById(R.id.buttonUpload);
        imageView = v.findViewById(R.id.imageView);
        titulo = v.findViewById(R.id.editText_nombreDiario);

        //Open file picker
        buttonChoose.setOnClickListener(v1 -> {

            // True only when the permission is already granted. Otherwise the system dialog
            // appears and the user has to tap again after allowing it.
            if(requestStoragePermission()){
                showFileChooser();
            }

        });

        //Validar campos y crear diario

        buttonUpload.setOnClickListener(v12 -> {

            // camposRellenados shows its own error messages, so a failed check just skips the
            // upload.
            if (camposRellenados()) {
                crearDiario();
            }
        });

        // Spinner idioma
        idioma = v.findViewById(R.id.spinner_idioma);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapterIdiomas = ArrayAdapter.createFromResource(getActivity(),
                R.array.idiomas, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapterIdiomas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        idioma.setAdapter(adapterIdiomas);

        try {
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }

        return v;
    }

    /**
     * Turns the form into a JSON POST. The language label becomes a code, and the image comes from
     * imageView's bitmap, not from filePath. Results are handled asynchronously in the Volley
     * callbacks.
     */
    private void crearDiario() {
        if (getActivity() != null) {
            final String titulo_diario = titulo.getText().toString();
            final String especie_diario = especie.getText().toString();
            // The spinner holds localized display labels, not codes.
            final String idioma_diario = idioma.getSelectedItem().toString();
            String lang = idioma_diario;
            String idioma_ingles = getString(R.string.idioma_en);
            String idioma_espanol = getString(R.string.idioma_es);
            String idioma_catalan = getString(R.string.idioma_ca);
            String idioma_aleman = getString(R.string.idioma_de);
            String idioma_frances = getString(R.string.idioma_fr);
            String idioma_italiano = getString(R.string.idioma_it);
            String idioma_holandes = getString(R.string.idioma_nl);
            String idioma_portugues = getString(R.string.idioma_pt);

            // Compares the label against the localized name resources to get a two-letter code.
            // For example, if the selected text equals R.string.idioma_de, lang becomes "de". A
            // label that matches none of them is sent unchanged.
            if (idioma_diario.equals(idioma_espanol)) {
                lang = "es";
            } else if (idioma_diario.equals(idioma_ingles)) {
                lang = "en";
            } else if (idioma_diario.equals(idioma_catalan)) {
                lang = "ca";
            } else if (idioma_diario.equals(idioma_aleman)) {
                lang = "de";
            } else if (idioma_diario.equals(idioma_frances)) {
                lang = "fr";
            } else if (idioma_diario.equals(idioma_italiano)) {
                lang = "it";
            } else if (idioma_diario.equals(idioma_holandes)) {
                lang = "nl";
            } else if (idioma_diario.equals(idioma_portugues)) {
                lang = "pt";
            }
            // An effectively final copy so the response lambda can capture it.
            final String finalLang = lang;

            if (imageView.getDrawable() != null) {
                // The cast needs a BitmapDrawable, or it throws ClassCastException. Glide was
                // asked for a bitmap in onActivityResult.
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 60 of 100. The bitmap is at most 1920 px on each side because of
                // the Glide override.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                byte[] imageBytes = baos.toByteArray();
                // Base64.DEFAULT breaks the output into lines, so the image string contains
                // newline characters.
                final String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                // Shown before the request is built, so both callbacks can close it.
                displayLoader();
                JSONObject postData = new JSONObject();
                // If a put throws, the trace is logged and the request is still sent with the keys
                // added so far.
                try {
                    postData.put("title", titulo_diario);
                    postData.put("specie", especie_diario);
                    postData.put("image", encodedImage);
                    postData.put("lang", finalLang);
                    // The Firebase uid is sent in the body. It is null if no user is signed in.
                    postData.put("firebase_uid", mAuth.getUid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // On success, logs a "diary_created" event with the language code and species,
                // closes the dialog, and passes 1 to the host's changeFragment.
                final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Constants.URL_CREAR_DIARIO, postData, response -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("language", finalLang);
                    bundle.putString("specie", especie_diario);
                    mFirebaseAnalytics.logEvent("diary_created", bundle);

                    pDialog.cancel();
                    mListener.changeFragment(1);

                }, error -> {
                    pDialog.dismiss();
                    // Volley leaves networkResponse null when no HTTP response arrived, such as on
                    // a timeout or with no connection.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        // An authorization status sends the user to login with a cleared task. A
                        // rejected status shows the verify-account message. Any other status shows
                        // its numeric code.
                        if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION) {
                            Intent intent = new Intent(getContext(), ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(intent);
                        } else if (response.statusCode == Constants.ESTADO_SERVIDOR_ERROR_RECHAZADO) { // non verified account
                            Toast.makeText(getContext(), R.string.verify_account, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), "Error " + response.statusCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }

                }) {
                    // Same JSON headers as the other requests in this app. The body is already
                    // JSON.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");
                        params.put("Accept", "application/json");
                        return params;
                    }
                };
                MySingleton.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);

            } else {
                // Reached when validation passed but the drawable is not set yet. Glide loads
                // asynchronously after filePath is stored.
                Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    //method to show file chooser
    private void showFileChooser() {
        // Single image, images only, no numbered badges, any orientation, and Glide thumbnails at
        // 0.85 scale. The result comes back in onActivityResult with PICK_IMAGE_REQUEST.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(false)
                .showSingleMediaType(true)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(PICK_IMAGE_REQUEST);
    }

    private void displayLoader() {
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Creando diario...");
        pDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss it while the request is running.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or another request code leaves the previous path and image as they
        // were.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_IMAGE_REQUEST) {
            // get(0) is enough because maxSelectable(1) allows only one item.
            filePath = Matisse.obtainPathResult(data).get(0);
            // Loads asynchronously and scales the image to fit inside 1920x1920, keeping the
            // aspect ratio. crearDiario later reads this bitmap.
            Glide.with(this)
                    .asBitmap()
                    .load(filePath)
                    .override(1920, 1920)
                    .fitCenter()
                    .into(imageView);
        }
    }

    /**
     * Checks title, then species, then image, and stops at the first failure. With both title and
     * species empty, only the title error shows.
     */
    private boolean camposRellenados() {
        // TITLE VALIDATION
        final String titulo_diario = titulo.getText().toString();

        // Only the exact empty string fails, so a title of spaces passes.
        if (titulo_diario.equals("")) {
            titulo.setError(getString(R.string.please_title));
            titulo.requestFocus();
            return false;
        }

        // SPECIE VALIDATION
        final String especie_diario = especie.getText().toString();

        if (especie_diario.equals("")) {
            especie.setError(getString(R.string.please_specie));
            especie.requestFocus();
            return false;
        }

        // IMAGE VALIDATION
        if (filePath != null) {
            if (filePath.isEmpty()) {
                Toast.makeText(getActivity(), R.string.please_image, Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            Toast.makeText(getActivity(), R.string.please_image, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;

    }

    //Requesting permission
    private boolean requestStoragePermission() {

        if(ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;

        // The rationale toast shows only when the system reports an earlier denial. The request
        // below is made either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)){
            Toast.makeText(getActivity(), R.string.need_permission, Toast.LENGTH_LONG).show();
        }

        // Returns false so this tap does not open the picker. The user taps again once permission
        // is granted.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},STORAGE_PERMISSION_CODE);
        return false;
    }

    //This method will be called when the user will tap on allow or deny
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_CODE)  {
            // Only one permission is requested, so only the first result is read.
            if (grantResults.length > 0) {
                boolean permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            }
        }
    }

}
