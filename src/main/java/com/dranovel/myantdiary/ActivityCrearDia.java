/*
 * Screen that composes a new diary day from text, image, local-video and YouTube blocks and
 * publishes it to the server in two POST requests. On creation it reads the diary id from the
 * intent and fetches the diary's first day and the user's points. The level derived from those
 * points limits how many blocks of each kind may be added and how large a video may be. Publishing
 * first sends the title, day number and date to get a day id, then serializes every block into a
 * JSON array. Local videos are uploaded to Firebase Storage under that day id, and their
 * placeholders are replaced by storage paths before the second POST. The counter contenidoPorSubir
 * and the shared diaObj tie the upload callbacks to that final request.
 */
package com.dranovel.myantdiary;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.zhihu.matisse.Matisse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCrearDia extends AppCompatActivity
{
    /**
     * Captured once when the activity is created; the three fields below read today's month, day
     * and year from it so the date picker opens on that date. Calendar.MONTH is zero-based, which
     * is why the picker callback adds one before display.
     */
    public final Calendar c = Calendar.getInstance();
    final int c_mes = c.get(Calendar.MONTH);
    final int c_dia = c.get(Calendar.DAY_OF_MONTH);
    final int c_anio = c.get(Calendar.YEAR);
    /**
     * Request codes compared in onActivityResult to tell an image pick from a video pick.
     */
    final int PICK_IMAGE_REQUEST = 1;
    final int PICK_VIDEO_REQUEST = 2;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the storage permission
     * request.
     */
    private static final int STORAGE_PERMISSION_CODE = 123;
    private FirebaseAuth mAuth;
    ProgressDialog pDialog;
    /**
     * Separator and padding digit used by obtenerFecha to build dd/MM/yyyy text that checkFecha
     * can parse back with the same pattern.
     */
    private static final String BARRA = "/";
    private static final String CERO = "0";
    private Button fecha;
    private EditText titulo, dia;
    /**
     * Block chosen for replacement: set when the user taps an existing image block, then used and
     * cleared by the next image result. While null, the next pick creates a new block.
     */
    private ImageView imageView;
    /**
     * Same replacement handshake as imageView, but for video blocks.
     */
    private BloqueVideo videoView;
    /**
     * firstDate stays null until getFirstDay gets a usable answer; while it is null, picking a
     * date skips the day-number check. id_diario comes from the launching intent.
     */
    private String firstDate, id_diario;
    /**
     * Server id of the day, set by the first save response and used both in the storage path of
     * uploaded videos and in the second POST.
     */
    String id_dia;
    /**
     * contenidoPorSubir counts video uploads still running for the current publish; firstDay is
     * the day number that belongs to firstDate.
     */
    private int contenidoPorSubir = 0, firstDay;
    /**
     * Body of the second POST; built by guardarDia2 and rewritten by each video upload callback.
     */
    JSONObject diaObj;
    private StorageReference mStorageRef;
    /**
     * Blocks added so far, per kind; each add button asks DesbloqueosNivel whether one more (count
     * + 1) is allowed at the current level.
     */
    int bloquesTexto = 0, bloquesImagen = 0, bloquesVideo = 0, bloquesYT = 0;
    /**
     * Level derived from the user's points; it stays -1 until getUserPoints answers, and the
     * unlock checks use whatever value it holds at click time.
     */
    private int nivel = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crear_dia);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);

        //Firebase Authentication
        mAuth = FirebaseAuth.getInstance();

        // With no signed-in user the screen hands over to the login activity; the two flags start
        // login in a cleared task so Back cannot return here.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser == null)
        {
            //User is not signed in
            //Return to log in screen
            Intent intent = new Intent(ActivityCrearDia.this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        // The toolbar arrow goes through the same exit confirmation as the Back key.
        toolbar.setNavigationOnClickListener(view -> popUp());

        //SD Card Permission
        requestStoragePermission();

        ImageView btn_add_text = findViewById(R.id.btn_add_text);
        btn_add_text.setOnClickListener(v -> {
            // Text blocks are counted here because they are created at once; image and video
            // counters grow in onActivityResult, only once media is actually picked.
            if(DesbloqueosNivel.estaDesbloqueado(nivel, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, bloquesTexto+1)){
                Functions.crearTexto(ActivityCrearDia.this);
                bloquesTexto++;
            }
            else Snackbar.make(findViewById(R.id.root), getString(R.string.level_up_to_unlock_more), Snackbar.LENGTH_LONG).show();
        });

        final ImageView btn_add_image = findViewById(R.id.btn_add_image);
        btn_add_image.setOnClickListener(v -> {
            // Opening the chooser adds no block yet, so the gate is checked again on every click
            // with the current count.
            if(DesbloqueosNivel.estaDesbloqueado(nivel, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, bloquesImagen+1))
                Functions.showImageChooser(ActivityCrearDia.this);
            else
                Snackbar.make(findViewById(R.id.root), getString(R.string.level_up_to_unlock_more), Snackbar.LENGTH_LONG).show();
        });

        final ImageView btn_add_video = findViewById(R.id.btn_add_video);
        btn_add_video.setOnClickListener(v -> {
            if(DesbloqueosNivel.estaDesbloqueado(nivel, Desbloqueo.CANTIDAD_BLOQUE_VIDEO, bloquesVideo+1))
                Functions.showVideoChooser(ActivityCrearDia.this);
            else
                Snackbar.make(findViewById(R.id.root), getString(R.string.level_up_to_unlock_more), Snackbar.LENGTH_LONG).show();
        });

        final ImageView btn_add_yt_video = findViewById(R.id.btn_add_yt_video);
        btn_add_yt_video.setOnClickListener(v -> {
            if(DesbloqueosNivel.estaDesbloqueado(nivel, Desbloqueo.CANTIDAD_BLOQUE_YOUTUBE, bloquesYT+1))
                Functions.alertDialogVideoYoutube(ActivityCrearDia.this);
            else
                Snackbar.make(findViewById(R.id.root), getString(R.string.level_up_to_unlock_more), Snackbar.LENGTH_LONG).show();
        });

        titulo = findViewById(R.id.diario_editardia_titulo);
        dia = findViewById(R.id.diario_editardia_dia);

        fecha = findViewById(R.id.diario_editardia_creado);

        ((ScrollView)findViewById(R.id.scrollView2)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((LinearLayout)findViewById(R.id.linear_buttons)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Must run before getFirstDay, whose URL needs id_diario.
        recibirDatos();

        fecha.setOnClickListener(v -> obtenerFecha());

        // Both requests are asynchronous; firstDate, firstDay and nivel are filled later, so code
        // that reads them must cope with their starting values.
        getFirstDay();
        getUserPoints();

        //Get a reference to the Firebase Storage service
        mStorageRef = FirebaseStorage.getInstance().getReference();
    }

    /**
     * Asks the server for the diary's first day. The fecha and dia fields of the JSON reply fill
     * firstDate and firstDay; malformed JSON is only logged. An authorization status sends the
     * user to login, and other statuses are shown as a toast.
     */
    private void getFirstDay()
    {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_GET_FIRST_DAY + "?diary_id="+id_diario, response ->
        {
            // A body of "0" means the diary has no first day yet, leaving firstDate null.
            if (!response.equals("0"))
            {
                try
                {
                    //Encontrar primer dia de este diario
                    JSONObject jresponse = new JSONObject(response);
                    firstDate = (jresponse.getString("fecha"));
                    firstDay = (jresponse.getInt("dia"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, error ->
        {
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
                else
                    Toast.makeText(this, "Error " + networkResponse.statusCode , Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }){
            // JSON Content-Type and Accept headers; unlike the two POSTs below there is no
            // X-Requested-With header.
            @Override
            public Map<String, String> getHeaders()
            {
                final Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        //Add the request to the RequestQueue.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Shows a date picker opened on the activity's creation date and writes the choice into the
     * fecha button as zero-padded dd/MM/yyyy. Example: day 5 of month index 2 in year Y becomes
     * 05/03/Y, because monthOfYear is zero-based and gets +1 before padding.
     */
    private void obtenerFecha()
    {
        DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityCrearDia.this, (view, year, monthOfYear, dayOfMonth) ->
        {
            final String selectedDate;

            String diaS = dayOfMonth < 10 ? CERO + dayOfMonth : String.valueOf(dayOfMonth);
            String mesS = (monthOfYear + 1 < 10) ? CERO + (monthOfYear + 1) : String.valueOf(monthOfYear + 1);

            selectedDate = String.format("%s%s%s%s%d", diaS, BARRA, mesS, BARRA, year);

            fecha.setText(selectedDate);

            // The day-number check needs the first day; without it the date is accepted as it is.
            if(firstDate!=null)
                checkFecha();
        }, c_anio, c_mes, c_dia);

        datePickerDialog.show();
    }

    /**
     * Compares the typed day number with the one implied by the picked date: firstDay plus whole
     * days since firstDate. Example: firstDay 3 and a date 4 days later give a difference of 4 ×
     * 86,400,000 ms, which converts to 4, so the expected number is 7. If the field says 6, the
     * dialog offers 7. Dates before firstDate give a negative difference and a smaller number.
     */
    private void checkFecha()
    {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setTimeZone(TimeZone.getTimeZone("UTC")); //Dias enteros, sin cambios de hora
        Date date1;

        try
        {
            date1 = format.parse(firstDate);
            Date date2 = format.parse(fecha.getText().toString());

            long difference = date2.getTime() - date1.getTime();
            long daysDiff = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);

            //Add how many days have pass since first day date
            long dayNumber = firstDay + daysDiff;

            // An empty field becomes 0 so that parseInt below does not throw; non-numeric text
            // still throws and is only logged by the catch.
            if(dia.getText().toString().isEmpty()) dia.setText("0");

            //If the day number does not match the calculated day number ask to change day number
            if(dayNumber != Integer.parseInt(dia.getText().toString()))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The message format gets the computed number and then firstDay. Yes overwrites
                // the day field with the computed number; Cancel keeps the user's value.
                builder.setMessage(String.format(getString(R.string.day_corrector), dayNumber, firstDay))
                        .setPositiveButton(R.string.yes, (dialog, id) -> dia.setText(String.valueOf(dayNumber)))
                        .setNegativeButton(R.string.cancelar, (dialog, id) -> {

                        });
                builder.create();
                builder.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the diary id stored under the extra key "Diario".
     */
    private void recibirDatos()
    {
        Intent intent = getIntent();
        id_diario = intent.getStringExtra("Diario");
    }

    /**
     * Fetches the user's total points as a plain number in the response body and turns it into
     * nivel with Functions.getLevel. Errors follow the same pattern of login redirect or status
     * message, shown here as snackbars.
     */
    private void getUserPoints()
    {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.URL_GET_USER_POINTS + "?firebase_uid="+mAuth.getUid(), response ->
        {
            nivel = Functions.getLevel(Long.parseLong(response));
        }, error ->
        {
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null)
            {
                if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_AUTORIZACION)
                {
                    //Unauthorized
                    //Return to log in screen
                    Intent intent = new Intent(ActivityCrearDia.this, ActivityLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else
                    Snackbar.make(findViewById(R.id.root),"Error" + networkResponse.statusCode , Snackbar.LENGTH_LONG).show();
            }
            else
                Snackbar.make(findViewById(R.id.root), R.string.unknown_error, Snackbar.LENGTH_LONG).show();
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_editardia_3dots, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Publishing starts only after title, day and date pass validation; the item is consumed
        // either way, so the superclass never handles it.
        if(id == R.id.action_publicar)
        {
            if(camposRellenados())
            {
                guardarDia();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first Back event is sent to the exit dialog; auto-repeat events from a held key
        // go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        popUp();
    }

    /**
     * Asks before leaving, because finishing discards the blocks being composed; Cancel only
     * closes the dialog.
     */
    public void popUp()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_exit_day)
                .setPositiveButton(R.string.exit, (dialog, id) -> finish())
                .setNegativeButton(R.string.cancelar, (dialog, id) -> {

                });
        builder.create();
        builder.show();
    }

    /*
     * Subir video a Firebase Storage y colocar su ruta en el JSON del dia
     * */
    private void subirVideo(final String uriv, final String posicion)
    {
        // Uploads one local video and, on success, replaces its placeholder in diaObj with the
        // storage path. It relies on id_dia already being set by the first save response, since
        // the path contains it.
        final File videoFile = new File(uriv);
        final Uri file = Uri.fromFile(videoFile);

        //Make name unique
        Timestamp time = new Timestamp(System.currentTimeMillis());
        // Prefixing the timestamp makes the hash differ between uploads of the same file, so
        // repeated picks get separate storage objects.
        String nameString = time+ videoFile.getName();
        String nameHash = Functions.MD5(nameString);
        String name = nameHash+".mp4";

        // Layout: users/<uid>/diaries/<diary id>/days/<day id>/<hash>.mp4. This path, not a
        // download URL, is what goes into the day JSON.
        String videoPath = "users/"+ mAuth.getUid()+"/diaries/"+id_diario+"/days/"+id_dia+"/" + name;

        mStorageRef.child(videoPath)
            .putFile(file)
            .addOnSuccessListener(taskSnapshot -> {
                /*
                 * Reemplazar el marcador con la ruta del video en el JSONArray
                 * */
                //Publicacion parada (bloque vacio o subida fallida): nada espera este video
                if (contenidoPorSubir <= 0)
                    return;
                try
                {
                    // The array is serialized, each occurrence of this block's placeholder (for
                    // example INDEX-2-) is replaced by the path, and the text is parsed back.
                    // replaceAll reads posicion as a regular expression and the path as a
                    // replacement string.
                    JSONArray views = new JSONArray(diaObj.getJSONArray("views").toString().replaceAll(posicion, new JSONObject().put("downloadEscaped", videoPath).getString("downloadEscaped")));
                    diaObj.put("views", views);
                    // Each success decrements the counter once; whichever upload brings it to zero
                    // sends the second request, whatever order the uploads finish in.
                    contenidoPorSubir--;
                    if (contenidoPorSubir <= 0)
                    {
                        guardarDia2Request();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

        })
            .addOnFailureListener(e -> {
                // Zeroing the counter stops the publish: other uploads that succeed later hit the
                // early return, so the day content is not posted.
                contenidoPorSubir = 0;
                pDialog.dismiss();
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick changes nothing.
        if (resultCode == RESULT_OK)
        {
            // Only the first selected path is used, so each pick fills one block.
            String path = Matisse.obtainPathResult(data).get(0);

            if (requestCode == PICK_IMAGE_REQUEST)
            {
                //Reuse the block selected for replacement or create a new one
                ImageView imagen = imageView;
                // A new block is made clickable so that tapping it later marks it for replacement
                // and reopens the chooser.
                if(imagen == null)
                {
                    imagen = Functions.crearImagen(ActivityCrearDia.this);
                    bloquesImagen++;
                    final ImageView finalImageView = imagen;
                    imagen.setOnClickListener(v -> {
                        imageView = finalImageView;
                        Functions.showImageChooser(ActivityCrearDia.this);
                    });
                }
                else
                    imageView = null;

                // Loads the picked file scaled to fit within 1920 × 1920 pixels; guardarDia2 later
                // compresses this displayed bitmap rather than reading the file again.
                Glide.with(this)
                        .load(path)
                        .override(1920,1920)
                        .fitCenter()
                        .into(imagen);
            }
            else if (requestCode == PICK_VIDEO_REQUEST)
            {
                //Max video size for this level
                int maxVideoSize = DesbloqueosNivel.obtenerMaximoValor(nivel, Desbloqueo.PESO_VIDEO);
                File folder = new File(path);
                double videoMB = Functions.getFolderSize(folder);

                // The size of the file is compared with the level's limit, which the refusal
                // message reports in MB. A video at or above the limit is rejected, and no block
                // is created or replaced.
                if(videoMB < maxVideoSize)
                {
                    //Reuse the block selected for replacement or create a new one
                    BloqueVideo video = videoView;
                    if(video == null)
                    {
                        video = Functions.crearVideo(ActivityCrearDia.this);
                        bloquesVideo++;
                        final BloqueVideo finalVideoView = video;
                        video.setOnClickListener(v -> {
                            videoView = finalVideoView;
                            Functions.showVideoChooser(ActivityCrearDia.this);
                        });
                    }
                    else
                        videoView = null;

                    // Both the playback path and the stored URL point to the local file;
                    // guardarDia2 reads the URL back to upload it. seekTo(1) places playback at 1
                    // ms before the user presses play.
                    video.setVideoPath(path);
                    video.setVideoURL(path);
                    video.seekTo(1);

                    // Each pick gets a fresh controller, bound to this block's playback.
                    MediaController mediaController = new MediaController(this);
                    mediaController.setMediaPlayer(video);
                    video.setMediaController(mediaController);
                }
                else
                {
                    Snackbar.make(findViewById(R.id.root), String.format("%s %d MB", getString(R.string.size_limit), maxVideoSize), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /*
     * Requesting permission
     * */
    private void requestStoragePermission()
    {
        // Checked on every creation; when the permission is already granted, nothing is requested.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            //If we have already permission then do nothing
            return;
        }

        //Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            //Show an explanation to the user
            Toast.makeText(this, R.string.need_permission, Toast.LENGTH_LONG).show();
        }
        //Request for permissions
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
    }

    /*
     * When the user responds to requesting permission
     * */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the storage request code is handled, and an empty result array counts as a denial.
        if (requestCode == STORAGE_PERMISSION_CODE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                //Permission granted
            }
            else
                //Display error
                Toast.makeText(this, R.string.error_permisoDenegado, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First publish step: needs at least one content block, shows a loader and POSTs title, day
     * number (as text), date, diary id and uid to obtain a day id. On failure the loader closes
     * and the status picks the message, and an authorization error sends the user to login.
     */
    void guardarDia()
    {
        if(((LinearLayout)findViewById(R.id.crear_diario_dia_contenido)).getChildCount() > 0)
        {
            displayLoader(getString(R.string.saving_day));

            String titulo_String = titulo.getText().toString();
            String dia_String = dia.getText().toString();
            String fecha_String = fecha.getText().toString();

            JSONObject jsonBody = new JSONObject();

            try
            {
                jsonBody.put("title", titulo_String);
                jsonBody.put("day", dia_String);
                jsonBody.put("fecha", fecha_String);
                jsonBody.put("diary_id", id_diario);
                jsonBody.put("firebase_uid", mAuth.getUid());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constants.URL_CREAR_DIA, jsonBody,
                    response ->
                    {
                        //Remove progress dialog
                        pDialog.dismiss();
                        try
                        {
                            // id_dia must be set before guardarDia2 runs, since both the video
                            // storage paths and diaObj contain it.
                            id_dia = response.getString("day_id");

                            guardarDia2();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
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
                    {
                        //Prompt to verify account
                        Toast.makeText(this, R.string.verify_account, Toast.LENGTH_LONG).show();
                    }
                    else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO)
                        //Not Found
                        Toast.makeText(this, R.string.auth_diary_failed, Toast.LENGTH_LONG).show();
                    else
                        //Display error
                        Toast.makeText(this, "Error " + networkResponse.statusCode , Toast.LENGTH_LONG).show();
                }
                else
                    //Display error
                    Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            })
            {
                // Adds X-Requested-With alongside the JSON headers for this POST.
                @Override
                public Map<String, String> getHeaders() {
                    final Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("X-Requested-With", "XMLHttpRequest");
                    headers.put("Accept", "application/json");
                    return headers;
                }
            };

            //Add the request to the RequestQueue
            MySingleton.getInstance(this).addToRequestQueue(request);
        }
        else
        {
            //Remove progress dialog
            if (pDialog != null)
                pDialog.dismiss();

            //Display error
            Toast.makeText(this, getString(R.string.please_add_content), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Second publish step: walks the content layout, turns each block into {tipo, valor, posicion,
     * gravedad}, starts uploads for new local videos and sends diaObj once no upload is pending.
     * tipo is 0 for text, 1 for image, 2 for YouTube and 3 for video.
     */
    void guardarDia2()
    {
        //Mostrar mensaje
        displayLoader(getString(R.string.uploading_content));
        //Agarrar las vistas de bloques y ponerlas en un JSONArray
        JSONArray views = new JSONArray();

        LinearLayout layoutContenido = findViewById(R.id.crear_diario_dia_contenido);
        int cantidadBloques = layoutContenido.getChildCount();

        if(cantidadBloques > 0)
        {
            for(int i = 0; i < cantidadBloques; i++)
            {
                // Each block is a LinearLayout whose first child is a header row; the first
                // TextView of that row carries the YouTube label on YouTube blocks.
                LinearLayout bloque = (LinearLayout) layoutContenido.getChildAt(i);
                LinearLayout manager = (LinearLayout) bloque.getChildAt(0);
                TextView inicioYoutube = (TextView) manager.getChildAt(0);
                View view;
                // The media view sits at a different child index depending on SDK level (3 from
                // Android N on, 2 before), with index 1 as fallback when that child is absent.
                if(!inicioYoutube.getText().toString().startsWith(getString(R.string.youtube_video)))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        view = bloque.getChildAt(3);

                        if (view == null)
                            view = bloque.getChildAt(1);
                    }
                    else
                    {
                        view = bloque.getChildAt(2);

                        if (view == null)
                            view = bloque.getChildAt(1);
                    }
                else
                    view = inicioYoutube;

                // Blocks without a media view are skipped, but posicion keeps the layout index, so
                // positions can have gaps, for example 0 and 2 when block 1 is skipped.
                if (view == null)
                    continue;

                JSONObject bloqueJSON = new JSONObject();

                int tipoInt = 0;
                String valorString = "";
                int posicion = i;
                int gravedad = 0;

                try
                {
                    // Branch order matters: the tagged-image test must come before the plain
                    // ImageView test, and EditText must be tested before TextView because EditText
                    // is a TextView subclass.
                    if(view instanceof ImageView && view.getTag() instanceof String)
                    {
                        //Imagen ya subida (ActivityEditarDia): se conserva su URL
                        tipoInt = 1;
                        valorString = (String) view.getTag();
                    }
                    else if(view instanceof ImageView)
                    {
                        Drawable drawable = ((ImageView) view).getDrawable();
                        // New images are re-encoded from the bitmap shown in the view as JPEG at
                        // quality 60 and sent inline as Base64 text.
                        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                        byte[] imageBytes = baos.toByteArray();
                        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                        tipoInt = 1;
                        valorString = encodedImage; //Pasar mapa de bits a base64
                    }
                    else if(view instanceof EditText)
                    {
                        tipoInt = 0;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            valorString = Html.toHtml(new SpannableString(((EditText) view).getText()), Html.FROM_HTML_MODE_COMPACT);
                        else
                            valorString = Html.toHtml(new SpannableString(((EditText) view).getText()));

                        // Stops the publish at the first empty text block: the field shows the
                        // error, the loader closes and the second request is not sent. Zeroing
                        // contenidoPorSubir makes uploads already started by earlier blocks return
                        // early.
                        if(valorString.isEmpty())
                        {
                            ((EditText) view).requestFocus();
                            ((EditText) view).setError(getString(R.string.no_empty));
                            pDialog.dismiss();
                            contenidoPorSubir = 0;

                            return;
                        }

                        // The text block's gravity flags are sent as gravedad; other block types
                        // keep 0.
                        gravedad = ((EditText) view).getGravity();
                    }
                    else if(view instanceof TextView)
                    {
                        tipoInt = 2;
                        String texto = ((TextView) view).getText().toString();
                        // Only the text after the YouTube label is stored as the value.
                        if(texto.startsWith(getString(R.string.youtube_video)))
                            valorString = texto.replace(getString(R.string.youtube_video), "");
                    }
                    else if(view instanceof BloqueVideo && ((BloqueVideo) view).original)
                    {
                        //Video ya subido (ActivityEditarDia): se conserva su ruta
                        tipoInt = 3;
                        valorString = ((BloqueVideo) view).getVideoURL();
                    }
                    else if(view instanceof BloqueVideo)
                    {
                        tipoInt = 3;
                        String uri = ((BloqueVideo) view).getVideoURL();
                        // The counter is raised before the upload starts, so it stays above zero
                        // while this block's upload is in flight. A block at index 4 gets
                        // placeholder INDEX-4-, which subirVideo later replaces.
                        contenidoPorSubir++;
                        valorString = "INDEX-"+i+"-"; //El "-" final: INDEX-1 no es el comienzo de INDEX-10
                        subirVideo(uri, valorString);
                    }

                    bloqueJSON.put("tipo", tipoInt);
                    bloqueJSON.put("valor", valorString);
                    bloqueJSON.put("posicion", posicion);
                    bloqueJSON.put("gravedad", gravedad);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // Appended in layout order, so the array order follows posicion.
                views.put(bloqueJSON);
            }

            //Hacer objeto JSON para ser posteado con todos los datos
            diaObj = new JSONObject();

            try
            {
                diaObj.put("views", views);
                diaObj.put("diary_id", id_diario);
                diaObj.put("firebase_uid", mAuth.getUid());
                diaObj.put("day_id", id_dia);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            //Si no hay videos por subir entonces enviar el dia directamente
            if(contenidoPorSubir == 0)
            {
                guardarDia2Request();
            }
        }
        else
        {
            //Remove progress dialog
            pDialog.dismiss();

            //Display error
            Toast.makeText(this, getString(R.string.please_add_content), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Final POST of diaObj with every serialized block. Success shows a confirmation and closes
     * the screen; errors close the loader and map the status to a message or to the login screen.
     */
    void guardarDia2Request()
    {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constants.URL_CREAR_DIA2, diaObj,
            response ->
            {
                //Remove progress dialog
                pDialog.dismiss();
                Toast.makeText(ActivityCrearDia.this, R.string.day_published, Toast.LENGTH_LONG).show();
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
                {
                    //Prompt to verify account
                    Toast.makeText(ActivityCrearDia.this, R.string.verify_account , Toast.LENGTH_LONG).show();
                }
                else if (networkResponse.statusCode == Constants.ESTADO_SERVIDOR_ERROR_NOENCONTRADO)
                {
                    //Not Found
                    //Display error
                    Toast.makeText(ActivityCrearDia.this, R.string.auth_diary_failed, Toast.LENGTH_LONG).show();
                }
                else
                    //Display error
                    Toast.makeText(ActivityCrearDia.this, "Error " + networkResponse.statusCode, Toast.LENGTH_LONG).show();
            }
            else
                //Display error
                Toast.makeText(ActivityCrearDia.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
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
        MySingleton.getInstance(ActivityCrearDia.this).addToRequestQueue(request);
    }

    /**
     * Each call creates a new non-cancelable dialog and replaces pDialog, so later dismiss() calls
     * act on the latest one.
     */
    void displayLoader(String mensaje)
    {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(mensaje);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * Validates title, day number and date in that order and flags only the first empty field. The
     * date also counts as empty while it still shows the placeholder text dia_fecha.
     */
    private boolean camposRellenados()
    {
        if(titulo.getText().toString().equals(""))
        {
            titulo.setError(getString(R.string.please_title));
            titulo.requestFocus();
            return false;
        }
        else if(dia.getText().toString().equals(""))
        {
            dia.setError(getString(R.string.please_day));
            dia.requestFocus();
            return false;
        }
        else if(fecha.getText().toString().equals("") || fecha.getText().toString().equals(getString(R.string.dia_fecha)))
        {
            fecha.setError(getString(R.string.please_date));
            fecha.requestFocus();
            return false;
        }
        else
            return true;
    }
}
