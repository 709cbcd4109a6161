/*
 * Static helpers for a diary app: compact number formatting, MD5 hex digests, UTC and local date
 * parsing and display, a level curve computed from points, folder sizes in MB, Matisse media
 * pickers, and the runtime building of the day editor's content blocks. crearBloque appends a
 * block container with a title and a delete button to the activity's
 * R.id.crear_diario_dia_contenido layout and returns it. crearTexto, crearImagen, crearVideo and
 * crearVideoYT then add their body views below that header. The text block's toolbar buttons walk
 * up the view tree and pick children by index to reach the EditText, so the order in which
 * crearTexto adds children must match those indices. formatText restyles the selection by
 * converting the text to HTML, editing the markup and parsing it back. Block counters live on the
 * hosting editor activity: the delete button decrements them, and crearVideoYT increments
 * bloquesYT.
 */
package com.dranovel.myantdiary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Every member is static; the only shared state is the read-only suffixes table, filled once by
 * the static initializer.
 */
public class Functions {

    /**
     * Maps each power of one thousand to its abbreviation letter; format uses floorEntry to pick
     * the largest threshold that is not above the value.
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();

    static {
        // The thresholds stop at 10^18 because the next power, 10^21, no longer fits in a long,
        // whose maximum is about 9.22 × 10^18.
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
        suffixes.put(1_000_000_000_000L, "T");
        suffixes.put(1_000_000_000_000_000L, "P");
        suffixes.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * Abbreviates a count to at most one decimal and a suffix: 1234 gives "1.2k", 15000 gives
     * "15k", 999999 gives "999k" and values under 1000 are printed as they are.
     */
    public static String format(long value) {
        // Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return Functions.format(Long.MIN_VALUE + 1);
        // Negative values are formatted as their magnitude with a leading minus, so -1500 becomes
        // "-1.5k".
        if (value < 0) return "-" + Functions.format(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        // floorEntry never returns null here, because every value that reaches this line is at
        // least 1000, the smallest key.
        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the threshold keeps one extra digit: for 1234 and the threshold
        // 1000 the divisor is 100, giving 12, which stands for 1.2.
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        // A decimal is shown only while the scaled value is below 100 and its last digit is not
        // zero. 12 gives 1.2, 10 gives "1k" rather than "1.0k", and 105 (from 10500) gives "10k".
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    /**
     * Hashes the string's bytes, taken in the platform default charset, and returns the digest as
     * 32 lowercase hex characters. It returns null if the MD5 algorithm is not available.
     */
    static String MD5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF removes the sign extension of negative bytes, and OR-ing 0x100
                // forces three hex digits so that substring(1, 3) always yields two. For example,
                // byte 0x0a becomes 0x10a, then "10a", then "0a", which keeps the leading zero.
                String h = Integer.toHexString(0xFF & aMessageDigest | 0x100);
                hexString.append(h.substring(1, 3));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" timestamp as UTC. It then writes that instant out as local
     * wall-clock text with a second formatter in the default zone and parses it back with that
     * same formatter. Any failure, such as null or text that doesn't match, is printed and yields
     * null, which getRelativeTime turns into an empty string.
     */
    public static Date formatearFecha(String dateString){
        Date fecha = null;
        try {
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(dateString);
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getDefault());
            fecha = sdf.parse(sdf.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fecha;
    }

    /**
     * Levels use cumulative thresholds. Each level i adds floor(10 × 1.15^i) points to the total
     * needed. Level 1 covers points below 11, level 2 below 24 (11 + 13), and level 3 below 39 (24
     * + 15). Negative points give level 1.
     */
    static int getLevel(long puntos){
        long toNextLevel = 0;
        for (int i = 1; i <= 100; i++) {
            toNextLevel += (long) Math.floor(10 * Math.pow(1.15, i));
            if(puntos < toNextLevel){
                return i;
            }
        }
        // Points at or above the sum of all 100 increments are capped at level 100.
        return 100;
    }

    /**
     * Converts a "yyyy-MM-dd HH:mm:ss" string, read in the default zone, into "dd/MM/yyyy" and
     * drops the time part. It returns null when the input does not parse.
     */
    static String formatearRegistro(String fechaRegistro){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date fecha = null;
        try {
            fecha = sdf.parse(fechaRegistro);

        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        SimpleDateFormat sdfNew;
        sdfNew = new SimpleDateFormat("dd/MM/yyyy");
        return sdfNew.format(fecha);
    }

    /**
     * Reads a "dd/MM/yyyy" string and reformats it with the locale's short date style, so the day
     * and month order follows the device settings.
     */
    static String formatearFechaDia(String fechaRegistro){

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date currentTime = null;
        try {
            currentTime = sdf.parse(fechaRegistro);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        return df.format(currentTime);

    }

    public static CharSequence getRelativeTime(Date date, Context context){
        if (date == null) return "";   // a date formatearFecha could not read shows nothing
        long now = System.currentTimeMillis();

        CharSequence relativeTime;
        // Dates within one minute of now, in the past or the future, show the just_now string.
        // Anything further away goes through DateUtils at minute resolution with abbreviated units
        // and the numeric-date and year flags.
        if (Math.abs(now - date.getTime()) > DateUtils.MINUTE_IN_MILLIS) {
            relativeTime = DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        } else {
            relativeTime = context.getString(R.string.just_now);
        }

        return relativeTime;
    }

    /**
     * Opens the Matisse gallery limited to one image with request code 1. The calling activity's
     * onActivityResult has to tell this apart from the video picker's code 2.
     */
    static void showImageChooser(Activity activity){
        Matisse.from(activity)
                .choose(MimeType.ofImage())
                .countable(false)
                .showSingleMediaType(true)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(1);
    }

    /**
     * Same picker setup as showImageChooser but for videos, and it reports back with request code
     * 2.
     */
    static void showVideoChooser(Activity activity){
        Matisse.from(activity)
                .choose(MimeType.ofVideo())
                .countable(false)
                .showSingleMediaType(true)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(2);
    }

    // Devuelve el tamaño en MB
    static double getFolderSize(File f) {
        // Totals are kept in bytes. Each recursive call returns MB, which is multiplied back to
        // bytes and truncated to a long before it is added.
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                // La llamada recursiva devuelve MB, se vuelve a pasar a bytes
                size += (long) (getFolderSize(file) * 1024.0 * 1024.0);
            }
        } else {
            // For a plain file the byte length is used directly. For a non-directory path that
            // does not exist, File.length() gives 0.
            size = f.length();
        }
        // Converts bytes to MB with binary units, so 3,145,728 bytes gives 3.0.
        return size/1024.0/1024.0;
    }

    /**
     * Builds an empty block at the bottom of the editor's content layout and returns it. Child 0
     * of the block is a header row holding the title and the delete button, and callers add their
     * body views after it. tipoBloque says which counter the delete button decrements: 0 text, 1
     * image, 2 video, 3 YouTube, the codes used by crearTexto, crearImagen, crearVideo and
     * crearVideoYT.
     */
    private static LinearLayout crearBloque(String nombreBloque, final Activity activity, final int tipoBloque){

        // ******************** Buscamos el LinearLayout principal ********************
        LinearLayout linearLayout = activity.findViewById(R.id.crear_diario_dia_contenido);

        // ******************** Creamos el nuevo LinearLayout ********************
        LinearLayout nuevoLinearLayout = new LinearLayout(activity);
        // The block fills the width and wraps its height so it grows with whatever body views the
        // caller adds.
        nuevoLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ******************** Añadimos al LinearLayout principal el LinearLayout creado (al ser orientacion
        // vertical se pondra debajo) ********************
        nuevoLinearLayout.setOrientation(LinearLayout.VERTICAL);
        // The block is attached before it is filled. Because the content layout is vertical, each
        // new block appears below the existing ones.
        linearLayout.addView(nuevoLinearLayout);

        // ******************** Creamos la cabecera del bloque (titulo y boton eliminar) ********************
        LinearLayout nuevoSubLinearLayout = new LinearLayout(activity);
        nuevoSubLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ******************** Orientacion horizontal y color de fondo colorPrimary ********************
        nuevoSubLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The header row gets the colorPrimary background, which sets it apart from the block
        // body.
        nuevoSubLinearLayout.setBackgroundResource(R.color.colorPrimary);
        nuevoLinearLayout.addView(nuevoSubLinearLayout);

        // ******************** Creamos el TextView ********************
        TextView textView = new TextView(activity);
        // Asignamos el mismo tamaño que el LinearLayout padre y le asignamos un peso de 1 para que lo ocupe todo,
        // empujando el boton eliminar a la derecha del todo
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);

        // ******************** Margen (8dp) que tendra al inicio ********************
        int dp8End = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics());
        // The 8dp start margin is converted to pixels for the current screen density. For example,
        // it becomes 16px at a density of 2.0.
        textViewParams.setMarginStart(dp8End);

        // ******************** Colocamos el LinearLayout ********************
        textView.setLayoutParams(textViewParams);

        // ******************** Padding de 5dp ********************
        int dp5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics());
        textView.setPadding(dp5, dp5, dp5, dp5);

        // ******************** Le asignamos el nombre que se le ha metido por parametro ********************
        textView.setText(nombreBloque);

        // ******************** Ponemos que la fuente sea en negrita ********************
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        // ******************** Ponemos el tamaño y el color de la fuente en blanco ********************
        textView.setTextSize(Float.parseFloat("15"));
        textView.setTextColor(Color.parseColor("#ffffff"));

        nuevoSubLinearLayout.addView(textView);

        // The delete button is added after the weighted title, so it sits at the end of the header
        // row.
        Button boton = new Button(activity);

        boton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        boton.setText(R.string.eliminar);
        // The button's parent is the header row, its parent is the block and the next one up is
        // the content layout. The block is removed from the content layout as a whole.
        boton.setOnClickListener(v -> {
            // ******************** Al pulsar el boton eliminamos el LinearLayout del cual es hijo ********************
            ViewGroup layoutContenido = (ViewGroup) v.getParent().getParent().getParent();
            layoutContenido.removeView((ViewGroup) v.getParent().getParent());

            // Only the two editor activities hold block counters. Any other host loses the view,
            // but no counter changes.
            if (activity instanceof ActivityCrearDia) {

                switch (tipoBloque) {
                    case 0:
                        ((ActivityCrearDia) activity).bloquesTexto--;
                        break;
                    case 1:
                        ((ActivityCrearDia) activity).bloquesImagen--;
                        break;
                    case 2:
                        ((ActivityCrearDia) activity).bloquesVideo--;
                        break;
                    case 3:
                        ((ActivityCrearDia) activity).bloquesYT--;
                        break;
                }

            } else if (activity instanceof ActivityEditarDia) {

                switch (tipoBloque) {
                    case 0:
                        ((ActivityEditarDia) activity).bloquesTexto--;
                        break;
                    case 1:
                        ((ActivityEditarDia) activity).bloquesImagen--;
                        break;
                    case 2:
                        ((ActivityEditarDia) activity).bloquesVideo--;
                        break;
                    case 3:
                        ((ActivityEditarDia) activity).bloquesYT--;
                        break;
                }

            }

        });

        nuevoSubLinearLayout.addView(boton);

        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(activity);

        horizontalScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        horizontalScrollView.setBackgroundColor(Color.parseColor("#bbbbbb"));

        return nuevoLinearLayout;
    }

    /**
     * Builds a text block and returns its EditText. After the header at index 0, the toolbar
     * scroller is at index 1, then the hidden colour palette at index 2 on Android N (API 24) and
     * above, then the EditText last. That puts the EditText at index 3 on N and above and index 2
     * below. Every toolbar listener climbs from the button to the row, to the scroller, to the
     * block, and relies on these indices.
     */
    static TextView crearTexto(final Activity activity){

        LinearLayout nuevoLinearLayout = crearBloque(activity.getString(R.string.text_block), activity, 0);

        EditText editText = new EditText(activity);

        // Parametros
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Metemos el margen de izquierda derecha y abajo en 8dp
        int dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics());
        // The EditText gets 8dp margins on the left, right and bottom, with no top margin, so it
        // sits directly under the toolbar.
        editTextParams.setMargins(dp8, 0, dp8, dp8);

        editText.setLayoutParams(editTextParams);

        editText.setBackgroundColor(Color.parseColor("#ffffff"));
        editText.setFocusable(true);
        editText.setTextColor(Color.parseColor("#000000"));

        // Ponemos un padding para que no este pegado a los extremos
        int dp5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics());
        editText.setPadding(dp5, dp5, dp5, dp5);

        // Asignamos el mensaje que apareccera cuando este vacio el cuadro de texto
        editText.setHint(R.string.insert_text);

        // Creamos el HorizontalScrollView
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(activity);

        horizontalScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        horizontalScrollView.setHorizontalScrollBarEnabled(false);

        // The toolbar scroller is added straight after crearBloque, so it is always child 1 of the
        // block.
        nuevoLinearLayout.addView(horizontalScrollView);

        // Creamos el LinearLayout de los botones
        LinearLayout linearLayout = new LinearLayout(activity);

        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The buttons go into a wrap_content row inside the scroller so that a toolbar wider than
        // the screen can be scrolled sideways.
        horizontalScrollView.addView(linearLayout);

        // The palette row exists only on API 24 and above, which is also where the strikethrough
        // and colour buttons are added. Its position as child 2 shifts the EditText to index 3.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            HorizontalScrollView horizontalScrollView2 = new HorizontalScrollView(activity);

            horizontalScrollView2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // This padding is in raw pixels, unlike the dp-converted spacing used elsewhere in
            // this method.
            horizontalScrollView2.setPadding(8, 8, 8, 8);
            // The palette starts hidden; the colour button toggles it.
            horizontalScrollView2.setVisibility(View.GONE);
            horizontalScrollView2.setHorizontalScrollBarEnabled(false);

            nuevoLinearLayout.addView(horizontalScrollView2);
            LinearLayout linearLayout2 = new LinearLayout(activity);
            linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
            horizontalScrollView2.addView(linearLayout2);
            // Each swatch's tag holds its drawable id, and colorView maps that id back to the
            // colour applied to the text.
            linearLayout2.addView(colorView(R.drawable.ic_color_select_17202a, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_1b2631, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_424949, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_4d5656, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_626567, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_7b7d7d, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_6e2c00, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_784212, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_7e5109, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_7d6608, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_186a3b, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_145a32, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_0b5345, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_0e6251, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_1b4f72, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_154360, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_4a235a, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_512e5f, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_78281f, activity));
            linearLayout2.addView(colorView(R.drawable.ic_color_select_641e16, activity));
        }

        // Creamos el boton y le ponemos la imagen
        ImageButton boldImageButton = formatButton(activity.getDrawable(R.drawable.ic_format_bold), activity);

        // Metemos el color de fondo de #ffffff
        boldImageButton.setBackgroundColor(Color.parseColor("#ffffff"));

        // Al clickar en el boton para negrita, se cambia el texto de negrita a no negrita y viceversa
        boldImageButton.setOnClickListener(v -> {

            // Buscamos el LinearLayout padre del bloque
            ViewGroup viewGroup = (ViewGroup) v.getParent().getParent().getParent();

            // Buscamos el EditText
            EditText editT;
            // The index depends on whether the palette row was inserted before the EditText.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                editT = (EditText) viewGroup.getChildAt(3);
            } else {
                editT = (EditText) viewGroup.getChildAt(2);
            }

            // Y llamamos a la funcion
            if (editT != null) {
                // The colour argument is 0 because formatText reads it only for the "color"
                // format.
                formatText("bold", editT, 0, activity);
            }
        });

        // Agregamos el boton al LinearLayout de botones
        linearLayout.addView(boldImageButton);

        ImageButton italicImageButton = formatButton(activity.getDrawable(R.drawable.ic_format_italic), activity);
        italicImageButton.setBackgroundColor(Color.parseColor("#ffffff"));
        italicImageButton.setOnClickListener(v -> {
            // Buscamos el LinearLayout padre del bloque
            ViewGroup viewGroup = (ViewGroup) v.getParent().getParent().getParent();

            // Buscamos el EditText
            EditText editT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                editT = (EditText) viewGroup.getChildAt(3);
            } else {
                editT = (EditText) viewGroup.getChildAt(2);
            }
            // Y llamamos a la funcion
            if (editT != null) {
                formatText("italic", editT, 0, activity);
            }
        });
        linearLayout.addView(italicImageButton);

        ImageButton underlineImageButton = formatButton(activity.getDrawable(R.drawable.ic_format_underlined), activity);
        underlineImageButton.setBackgroundColor(Color.parseColor("#ffffff"));
        underlineImageButton.setOnClickListener(v -> {
            // Buscamos el LinearLayout padre del bloque
            ViewGroup viewGroup = (ViewGroup) v.getParent().getParent().getParent();

            // Buscamos el EditText
            EditText editT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                editT = (EditText) viewGroup.getChildAt(3);
            } else {
                editT = (EditText) viewGroup.getChildAt(2);
            }
            // Y llamamos a la funcion
            if (editT != null) {
                formatText("underlined", editT, 0, activity);
            }
        });
        linearLayout.addView(underlineImageButton);

        // Strikethrough and colour are offered only on API 24 and above. There the HTML
        // conversions in formatText use the flag overloads of Html.toHtml and Html.fromHtml.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ImageButton strikethroughImageButton = formatButton(activity.getDrawable(R.drawable.ic_format_strikethrough), activity);
            strikethroughImageButton.setBackgroundColor(Color.parseColor("#ffffff"));
            strikethroughImageButton.setOnClickListener(v -> {
                // Buscamos el LinearLayout padre del bloque
                ViewGroup viewGroup = (ViewGroup) v.getParent().getParent().getParent();

                // Buscamos el EditText
                EditText editT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    editT = (EditText) viewGroup.getChildAt(3);
                } else {
                    editT = (EditText) viewGroup.getChildAt(2);
                }
                // Y llamamos a la funcion
                formatText("strikethrough", editT, 0, activity);

            });
            linearLayout.addView(strikethroughImageButton);
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ImageButton colorImageButton = formatButton(activity.getDrawable(R.drawable.ic_format_color_text), activity);
            colorImageButton.setBackgroundColor(Color.parseColor("#ffffff"));
            colorImageButton.setOnClickListener(v -> {

                ViewGroup viewGroup = (ViewGroup) v.getParent().getParent().getParent();
                // Index 2 is the palette scroller, which exists only in this API 24 and above
                // branch where the button is created.
                HorizontalScrollView hsv = (HorizontalScrollView) viewGroup.getChildAt(2);
                // Each press flips the palette between GONE and VISIBLE.
                if(hsv.getVisibility() == View.GONE) {
                    hsv.setVisibility(View.VISIBLE);
                }else{
                    hsv.setVisibility(View.GONE);
                }
            });
            linearLayout.addView(colorImageButton);
        }

        // The alignment buttons set the gravity of the whole EditText, not just the selected text,
        // and don't go through formatText.
        ImageButton leftImageButton = formatButton(activity.getDrawable(R.drawable.ic_format_align_left), activity);
        leftImageButton.setBackgroundColor(Color.parseColor("#ffffff"));
        leftImageButton.setOnClickListener(v -> {
            // Buscamos el LinearLayout padre del bloque
            ViewGroup viewGroup = (ViewGroup) v.getParent().getParent().getParent();

            // Buscamos el EditText
            EditText editT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                editT = (EditText) viewGroup.getChildAt(3);
            } else {
                editT = (EditText) viewGroup.getChildAt(2);
            }
            if (editT != null) {
                // Cambiamos la alineacion
                editT.setGravity(Gravity.START);
            }
        });
        linearLayout.addView(leftImageButton);

        ImageButton centerImageButton = formatButton(activity.getDrawable(R.drawable.ic_format_align_center), activity);
        centerImageButton.setBackgroundColor(Color.parseColor("#ffffff"));
        centerImageButton.setOnClickListener(v -> {

            // Buscamos el LinearLayout padre del bloque
            ViewGroup viewGroup = (ViewGroup) v.getParent().getParent().getParent();

            // Buscamos el EditText
            EditText editT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                editT = (EditText) viewGroup.getChildAt(3);
            } else {
                editT = (EditText) viewGroup.getChildAt(2);
            }
            if (editT != null) {
                // Cambiamos la alineacion
                editT.setGravity(Gravity.CENTER);
            }
        });
        linearLayout.addView(centerImageButton);

        ImageButton rightImageButton = formatButton(activity.getDrawable(R.drawable.ic_format_align_right), activity);
        rightImageButton.setBackgroundColor(Color.parseColor("#ffffff"));
        rightImageButton.setOnClickListener(v -> {
            // Buscamos el LinearLayout padre del bloque
            ViewGroup viewGroup = (ViewGroup) v.getParent().getParent().getParent();

            // Buscamos el EditText
            EditText editT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                editT = (EditText) viewGroup.getChildAt(3);
            } else {
                editT = (EditText) viewGroup.getChildAt(2);
            }
            // Cambiamos la alineacion
            if (editT != null) {
                editT.setGravity(Gravity.END);
            }
        });
        linearLayout.addView(rightImageButton);

        // Añadimos el editText al nuevo LinearLayout
        nuevoLinearLayout.addView(editText);

        return editText;

    }

    /**
     * Creates one palette swatch showing the given drawable. On a click it finds the block's
     * EditText and applies the colour that matches the swatch's drawable id as a color span over
     * the selection.
     */
    private static ImageView colorView(int id, Activity activity) {
        ImageView colorImageView = new ImageView(activity);
        LinearLayout.LayoutParams  colorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in raw pixels.
        colorParams.setMargins(5, 0, 5, 0);
        colorImageView.setLayoutParams(colorParams);
        colorImageView.setImageDrawable(activity.getDrawable(id));
        colorImageView.setTag(id);
        colorImageView.setOnClickListener(v -> {
            // Buscamos el LinearLayout padre del bloque
            ViewGroup viewGroup = (ViewGroup) v.getParent().getParent().getParent();

            // Buscamos el EditText
            EditText editT;
            // Swatches exist only on API 24 and above, where the EditText is always child 3.
            editT = (EditText) viewGroup.getChildAt(3);
            // A tag that matches none of the ids below leaves the colour black.
            int color = Color.BLACK;

            int drawableId = (int) v.getTag();

            if(drawableId == R.drawable.ic_color_select_17202a){
                color = Color.parseColor("#17202a");
            }else if(drawableId == R.drawable.ic_color_select_1b2631){
                color = Color.parseColor("#1b2631");
            }else if(drawableId == R.drawable.ic_color_select_424949){
                color = Color.parseColor("#424949");
            }else if(drawableId == R.drawable.ic_color_select_4d5656){
                color = Color.parseColor("#4d5656");
            }else if(drawableId == R.drawable.ic_color_select_626567){
                color = Color.parseColor("#626567");
            }else if(drawableId == R.drawable.ic_color_select_7b7d7d){
                color = Color.parseColor("#7b7d7d");
            }else if(drawableId == R.drawable.ic_color_select_6e2c00){
                color = Color.parseColor("#6e2c00");
            }else if(drawableId == R.drawable.ic_color_select_784212){
                color = Color.parseColor("#784212");
            }else if(drawableId == R.drawable.ic_color_select_7e5109){
                color = Color.parseColor("#7e5109");
            }else if(drawableId == R.drawable.ic_color_select_7d6608){
                color = Color.parseColor("#7d6608");
            }else if(drawableId == R.drawable.ic_color_select_186a3b){
                color = Color.parseColor("#186a3b");
            }else if(drawableId == R.drawable.ic_color_select_145a32){
                color = Color.parseColor("#145a32");
            }else if(drawableId == R.drawable.ic_color_select_0b5345){
                color = Color.parseColor("#0b5345");
            }else if(drawableId == R.drawable.ic_color_select_0e6251){
                color = Color.parseColor("#0e6251");
            }else if(drawableId == R.drawable.ic_color_select_1b4f72){
                color = Color.parseColor("#1b4f72");
            }else if(drawableId == R.drawable.ic_color_select_154360){
                color = Color.parseColor("#154360");
            }else if(drawableId == R.drawable.ic_color_select_4a235a){
                color = Color.parseColor("#4a235a");
            }else if(drawableId == R.drawable.ic_color_select_512e5f){
                color = Color.parseColor("#512e5f");
            }else if(drawableId == R.drawable.ic_color_select_78281f){
                color = Color.parseColor("#78281f");
            }else if(drawableId == R.drawable.ic_color_select_641e16){
                color = Color.parseColor("#641e16");
            }
            formatText("color", editT, color, activity);

        });
        return colorImageView;
    }

    /**
     * Creates a wrap-content ImageButton with 6px side margins showing the given icon. Callers set
     * the background and the click listener.
     */
    private static ImageButton formatButton(Drawable drawable, Activity activity) {
        ImageButton imageButton = new ImageButton(activity);
        LinearLayout.LayoutParams imageButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageButtonParams.setMargins(6, 0, 6, 0);
        imageButton.setLayoutParams(imageButtonParams);
        imageButton.setImageDrawable(drawable);
        return imageButton;
    }

    /**
     * Applies or removes one style on the selected text. The text is split at the selection into
     * before, selected and after parts, and each part goes through Html.toHtml. The paragraph
     * wrappers are trimmed off by fixed character offsets, the style tag on the selected part is
     * toggled, the pieces are joined again, and the result is parsed back into the EditText. The
     * cursor then ends up at the old selection start.
     */
    private static void formatText(String tipoFormato, EditText textoAFormatear, int color, Activity activity) {
        int longitudTexto = textoAFormatear.length();
        int textoAntesInicial = textoAFormatear.getSelectionStart();
        int textoAntesFinal = textoAFormatear.getSelectionEnd();
        // A selection made backwards reports its start after its end, so the bounds are swapped
        // before subSequence is used.
        if(textoAntesInicial > textoAntesFinal){
            int auxInicial = textoAntesInicial;
            textoAntesInicial = textoAntesFinal;
            textoAntesFinal = auxInicial;
        }

        // Texto antes del seleccionado
        String htmlAntes;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            htmlAntes = Html.toHtml(new SpannableString(textoAFormatear.getText().subSequence(0, textoAntesInicial)), 63);
        }else{
            htmlAntes = Html.toHtml(new SpannableString(textoAFormatear.getText().subSequence(0, textoAntesInicial)));
        }

        // Scans from the last character backwards to find the last '>', then keeps length - (i +
        // 3) characters. That drops the four characters ending at that '>' plus anything after it.
        // For instance, text ending in "</p>\n" finds '>' at i = 2 and removes all five
        // characters.
        if (htmlAntes != null && htmlAntes.length() > 0) {
            for (int i = 1; i < htmlAntes.length(); i++) {
                if (htmlAntes.charAt(htmlAntes.length() - i) == '>') {
                    htmlAntes = htmlAntes.substring(0, htmlAntes.length() - (i + 3));
                    break;
                }
            }
        }

        // Texto seleccionado a formatear
        String htmlSeleccionado;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            htmlSeleccionado = Html.toHtml(new SpannableString(textoAFormatear.getText().subSequence(textoAntesInicial, textoAntesFinal)), 63);
        }else{
            htmlSeleccionado = Html.toHtml(new SpannableString(textoAFormatear.getText().subSequence(textoAntesInicial, textoAntesFinal)));
        }

        // When the selection is empty, toHtml is expected to return an empty string, which skips
        // this trimming and leads to the toast below.
        if (htmlSeleccionado != null && htmlSeleccionado.length() > 0) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                htmlSeleccionado = htmlSeleccionado.substring(52, htmlSeleccionado.length() - 5);
            }else {
                // On older versions the wrapper is stripped only when it begins with the
                // 13-character <p dir="ltr"> tag; the last five characters are removed with it.
                if (htmlSeleccionado.startsWith("<p dir=\"ltr\">")) {
                    htmlSeleccionado = htmlSeleccionado.substring(13, htmlSeleccionado.length() - 5);
                }
            }
        }

        String htmlDespues;
        String aux = "";
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            htmlDespues = Html.toHtml(new SpannableString(textoAFormatear.getText().subSequence(textoAntesFinal, longitudTexto)), 63);
        }else{
            htmlDespues = Html.toHtml(new SpannableString(textoAFormatear.getText().subSequence(textoAntesFinal, longitudTexto)));
        }

        // Looks for the first 'p' from index 1, which is meant to land on the opening paragraph
        // tag of the text after the selection. Anything before i - 2 is kept in aux and later
        // re-inserted between the selected part and the rest. When the 'p' sits at index 1,
        // checkPos is -1 and aux stays empty.
        if (htmlDespues != null && htmlDespues.length() > 0) {
            boolean encontrado = false;
            for (int i = 1; i < htmlDespues.length(); i++) {
                if (htmlDespues.charAt(i) == 'p') {
                    int checkPos = i - 2;
                    if (checkPos > 0) {
                        aux = htmlDespues.substring(0, checkPos);
                    }
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        htmlDespues = htmlDespues.substring(i + 51);
                    }else{
                        // On older versions the tag <p dir="ltr"> starts at i - 1 and is 13
                        // characters long, so i + 12 is the first character after it.
                        htmlDespues = htmlDespues.substring(i + 12);
                    }
                    encontrado = true;
                    break;
                }
            }
            // If no 'p' is found, aux stays empty and htmlDespues keeps its full markup.
            if (!encontrado) {
                aux = "";
            }
        }

        // With no selection, only a hint is shown and the text is not changed.
        if(htmlSeleccionado.equals("") && textoAntesInicial == textoAntesFinal){
            Toast.makeText(activity, R.string.select_text, Toast.LENGTH_SHORT).show();

        }else {

            String htmlFormateado;

            switch (tipoFormato) {
                case "bold":
                    // If the selected markup already holds both the opening and the closing tag,
                    // every occurrence is removed. Otherwise the whole selection is wrapped, so
                    // "abc" becomes "<b>abc</b>" and pressing bold again on that same selection
                    // removes the tags.
                    if (htmlSeleccionado.contains("<b>") && htmlSeleccionado.contains("</b>")) {
                        htmlSeleccionado = htmlSeleccionado.replaceAll("<b>", "").replaceAll("</b>", "");
                    } else {
                        htmlSeleccionado = "<b>" + htmlSeleccionado + "</b>";
                    }
                    break;
                case "italic":
                    if (htmlSeleccionado.contains("<i>") && htmlSeleccionado.contains("</i>")) {
                        htmlSeleccionado = htmlSeleccionado.replaceAll("<i>", "").replaceAll("</i>", "");
                    } else {
                        htmlSeleccionado = "<i>" + htmlSeleccionado + "</i>";
                    }
                    break;
                case "underlined":
                    if (htmlSeleccionado.contains("<u>") && htmlSeleccionado.contains("</u>")) {
                        htmlSeleccionado = htmlSeleccionado.replaceAll("<u>", "").replaceAll("</u>", "");
                    } else {
                        htmlSeleccionado = "<u>" + htmlSeleccionado + "</u>";
                    }
                    break;
                case "strikethrough":
                    if (htmlSeleccionado.contains("<span style=\"text-decoration:line-through;\">") && htmlSeleccionado.contains("</span>")) {
                        htmlSeleccionado = htmlSeleccionado.replaceAll("<span style=\"text-decoration:line-through;\">", "").replaceAll("</span>", "");
                    } else {
                        htmlSeleccionado = "<span style=\"text-decoration:line-through;\">" + htmlSeleccionado + "</span>";
                    }
                    break;
                case "color":
                    if (htmlSeleccionado.contains("<span style=\"color:") && htmlSeleccionado.contains("</span>")) {
                        // The lazy regex removes each colour span opener whatever its colour
                        // value, and every closing span tag in the selection goes with it.
                        htmlSeleccionado = htmlSeleccionado.replaceAll("<span style=\"color:(.*?);\">", "").replaceAll("</span>", "");
                    } else {
                        // Masking drops the alpha byte so the colour prints as six hex digits, for
                        // example Color.BLACK, 0xFF000000, becomes "#000000".
                        color &= 0xffffff;
                        htmlSeleccionado = "<span style=\"color:" + String.format ("#%06X", color ) + ";\">" + htmlSeleccionado + "</span>";
                    }
                    break;
                default:
                    // The shown callers pass only bold, italic, underlined, strikethrough and
                    // color. Any other name replaces the selected part with nothing.
                    htmlSeleccionado = "";
                    break;
            }

            // A trailing <br> is cut so that rebuilding the text doesn't add an extra line break
            // at the end.
            if (htmlDespues != null && htmlDespues.endsWith("<br>")) {
                htmlDespues = htmlDespues.substring(0, htmlDespues.length() - 4);
            }

            // aux, the markup found before the paragraph tag of the text after the selection, goes
            // between the styled part and the rest.
            htmlFormateado = htmlAntes + htmlSeleccionado + aux + htmlDespues;

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // COMPACT mode is used on API 24 and above; older versions use the single-argument
                // fromHtml.
                textoAFormatear.setText(Html.fromHtml(htmlFormateado, Html.FROM_HTML_MODE_COMPACT));
            }else{
                textoAFormatear.setText(Html.fromHtml(htmlFormateado));
            }
            // The selection collapses to a cursor at the old start, so the user has to select
            // again before applying another format.
            textoAFormatear.setSelection(textoAntesInicial);
        }
    }

    /**
     * Builds an image block showing the insertar_imagen placeholder, loaded with Glide, and
     * returns the ImageView so the caller can replace the placeholder with a chosen image.
     */
    static ImageView crearImagen(final Activity activity){

        LinearLayout nuevoLinearLayout = crearBloque(activity.getString(R.string.image_block), activity, 1);

        ImageView imageView = new ImageView(activity);

        // Metemos un margen de 8 por abajo
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 8-pixel bottom margin is in raw pixels.
        imageViewParams.setMargins(0, 0, 0, 8);

        imageView.setLayoutParams(imageViewParams);

        // FIT_XY together with adjustViewBounds lets the view's height follow the drawable's
        // aspect ratio across the full width.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        Glide.with(activity).load(R.drawable.insertar_imagen).into(imageView);
        nuevoLinearLayout.addView(imageView);
        return imageView;
    }

    /**
     * Adds a YouTube block titled with the youtube_video string followed by the id. It embeds a
     * player that cues that video once the player is ready, and counts the new block on the
     * hosting editor.
     */
    static void crearVideoYT(final String videoId, final Activity activity){
        LinearLayout nuevoLinearLayout = crearBloque(activity.getString(R.string.youtube_video) + videoId, activity, 3);
        YouTubePlayerView youTubePlayerView = new YouTubePlayerView(activity);
        // Automatic initialization is turned off because the player is initialized below with this
        // method's own listener.
        youTubePlayerView.setEnableAutomaticInitialization(false);
        // The editor's lifecycle releases the player when the editor is destroyed
        ((ActivityCrearDia) activity).getLifecycle().addObserver(youTubePlayerView);
        // Only onReady does any work; the other callbacks are empty.
        youTubePlayerView.initialize(new YouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                // cueVideo loads the video at 0 seconds without starting playback.
                youTubePlayer.cueVideo(videoId, 0);
            }

            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState playerState) {

            }

            @Override
            public void onPlaybackQualityChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackQuality playbackQuality) {

            }

            @Override
            public void onPlaybackRateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackRate playbackRate) {

            }

            @Override
            public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError playerError) {

            }

            @Override
            public void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float v) {

            }

            @Override
            public void onVideoDuration(@NonNull YouTubePlayer youTubePlayer, float v) {

            }

            @Override
            public void onVideoLoadedFraction(@NonNull YouTubePlayer youTubePlayer, float v) {

            }

            @Override
            public void onVideoId(@NonNull YouTubePlayer youTubePlayer, String s) {

            }

            @Override
            public void onApiChange(@NonNull YouTubePlayer youTubePlayer) {

            }

        });
        LinearLayout.LayoutParams youTubePlayerViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        youTubePlayerViewParams.setMargins(0, 0, 0, 8);
        youTubePlayerView.setLayoutParams(youTubePlayerViewParams);
        // The player is the block's only body view, below the header row.
        nuevoLinearLayout.addView(youTubePlayerView);

        // Incrementar el contador de videos de YT
        if (activity instanceof ActivityCrearDia) {
            ((ActivityCrearDia) activity).bloquesYT++;
        } else if (activity instanceof ActivityEditarDia) {
            ((ActivityEditarDia) activity).bloquesYT++;
        }

    }

    /**
     * Asks for a YouTube video id in a dialog built from R.layout.dialog_edittext. When OK is
     * pressed, crearVideoYT builds the block.
     */
    static void alertDialogVideoYoutube(final Activity activity){

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_edittext, null);
        alertDialog.setView(dialogView);
        TextView textView = dialogView.findViewById(R.id.titulo);
        textView.setText(activity.getString(R.string.insert_video_id));
        final EditText edittext = dialogView.findViewById(R.id.edittext);
        edittext.setHint("https://www.youtube.com/watch?v=XXXXXXX");

        alertDialog.setPositiveButton("OK",
                (dialog, whichButton) -> {
                    // The text is used as the id exactly as typed, without trimming or any other
                    // checks.
                    String idVideo = edittext.getText().toString();
                    if(!idVideo.startsWith("https://") && !idVideo.startsWith("http://")) {
                        crearVideoYT(idVideo, activity);
                    }else{
                        Snackbar.make(activity.findViewById(R.id.scrollView2), R.string.that_is_not_an_id, Snackbar.LENGTH_LONG).show();
                    }
                });

        alertDialog.setNegativeButton(R.string.cancelar,
                        (dialog, whichButton) -> dialog.cancel());

        alertDialog.create().show();

    }

    /**
     * Adds a video block whose BloqueVideo fills the screen width, with a height of width / 1.77.
     * For example, a width of 1080 gives a height of 610. The BloqueVideo is returned so the
     * caller can attach the chosen video.
     */
    static BloqueVideo crearVideo(final Activity activity){

        LinearLayout nuevoLinearLayout = crearBloque(activity.getString(R.string.video_block), activity, 2);

        BloqueVideo bloqueVideo = new BloqueVideo(activity);

        // The display size here is the full window size in pixels, not the width of the block's
        // parent.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Metemos un margen de 8 por abajo
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(width, (int) (width / 1.77f));
        // The 8-pixel bottom margin is in raw pixels, the same as in the image and YouTube blocks.
        videoParams.setMargins(0, 0, 0, 8);
        bloqueVideo.setLayoutParams(videoParams);

        nuevoLinearLayout.addView(bloqueVideo);

        return bloqueVideo;

    }

}
