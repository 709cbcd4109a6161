/*
 * Drives the app's diary and day screens under Robolectric against a local server, then checks
 * both what the screens show and what the server's store holds. Each test seeds its data over HTTP
 * through diary, day and postJson while signed in as one account, often signs in as another, then
 * builds activities from intents that carry the diary id and position extras. The helpers lay
 * lists and pagers out at a fixed size so that RecyclerView rows and pager fragments exist, then
 * read texts or views from them, while waitFor polls until background loads land. Pictures come
 * from a small PNG written into the JUnit temporary folder.
 */
package com.dranovel.myantdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import localserver.Store;

/**
 * Create a diary; my diaries (open days and editor, delete a diary); a diary's days; read and like
 * a day, its image full screen; write a day; edit and delete a day; rename a diary.
 */
public class DiaryJobsTest extends AppTestBase {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; the picked PNG, GIF and
     * video files are made here, and one test points the storage property at a plain file made
     * here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fills the create form, picks a cover through the chooser, uploads it, and expects the app to
     * land on my diaries with the new row.
     */
    @Test
    public void createDiaryWithCoverThenMyDiariesListsIt() throws Exception {
        // The returned uid is later mapped to the account id that must own the diary.
        String uid = signIn("creator");
        // Granted before the activity is built, as writeDay also does, ahead of picking a gallery
        // file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_crear);
        // Switching the bottom navigation swaps the fragment later, so the test waits until the
        // container holds the create form.
        waitFor(() -> fragment(main) instanceof FragmentCrearDiario);
        View form = fragment(main).getView();

        ((EditText) form.findViewById(R.id.editText_nombreDiario)).setText("Messor colony");
        ((EditText) form.findViewById(R.id.editText_nombreEspecie)).setText("Messor barbarus");
        form.findViewById(R.id.buttonChoose).performClick();
        // The shadow records each startActivityForResult; the cover chooser must be a GET_CONTENT
        // request.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Answers the chooser as a gallery would, with a file URI to a fresh PNG.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        ImageView cover = form.findViewById(R.id.imageView);
        // The cover is uploaded only once a decoded bitmap is on screen.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
        form.findViewById(R.id.buttonUpload).performClick();

        // Waits both for the screen switch and for exactly one row, since the list fills after the
        // fragment appears.
        waitFor(() -> fragment(main) instanceof FragmentMisDiarios && rowTexts(fragment(main).getView(), R.id.card_titulo).size() == 1);
        assertEquals("Messor colony", rowTexts(fragment(main).getView(), R.id.card_titulo).get(0));
        // The server's view of the new diary: its species, its owner's account id and the stored
        // cover's type.
        Store.Diary held = server.store().diaries().get(0);
        assertEquals("Messor barbarus", held.specie);
        assertEquals(server.store().accountByUid(uid).id, held.ownerId);
        // A PNG was picked, yet the stored cover must be image/jpeg.
        assertEquals("image/jpeg", server.store().file(held.image).contentType);
    }

    /**
     * Same flow as the PNG cover, but the picked file is a GIF.
     */
    @Test
    public void aGifCoverIsSentAsAJpeg() throws Exception {
        signIn("creator");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_crear);
        waitFor(() -> fragment(main) instanceof FragmentCrearDiario);
        View form = fragment(main).getView();
        ((EditText) form.findViewById(R.id.editText_nombreDiario)).setText("Gif colony");
        ((EditText) form.findViewById(R.id.editText_nombreEspecie)).setText("Lasius niger");
        form.findViewById(R.id.buttonChoose).performClick();
        File gif = tmp.newFile("picked.gif");
        // TYPE_BYTE_INDEXED gives a palette image that ImageIO can write as a GIF; 8 by 6 pixels
        // like png().
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(gif)));
        ImageView cover = form.findViewById(R.id.imageView);
        // Waits for any drawable at all, not only a BitmapDrawable as the PNG test does.
        waitFor(() -> cover.getDrawable() != null);
        form.findViewById(R.id.buttonUpload).performClick();

        // Waits on the server's diary count rather than on the list's rows.
        waitFor(() -> fragment(main) instanceof FragmentMisDiarios && server.store().diaries().size() == 1);
        // The GIF, like the PNG, must be held as image/jpeg.
        assertEquals("image/jpeg", server.store().file(server.store().diaries().get(0).image).contentType);
    }

    /**
     * Both menu entries of a my-diaries row start screens that load this diary's data.
     */
    @Test
    public void myDiariesMenuOpensTheDiarysDaysAndItsEditor() throws Exception {
        String uid = signIn("owner");
        String diary = diary(uid, "Lasius niger nest");
        // One day is seeded so that the days screen has a row to show.
        day(uid, diary, 1, "Queen found", text("<p>A queen</p>"));
        ActivityMain main = myDiaries();

        // Row 0 is the only diary, so the days entry must start the days screen for it.
        Intent days = pick(main, 0, R.id.item_misdiarios_editardias);
        assertEquals(ActivityMisDias.class.getName(), days.getComponent().getClassName());
        // The started intent is built as is, so the extras the menu put on it reach the days
        // screen.
        ActivityMisDias misDias = Robolectric.buildActivity(ActivityMisDias.class, days).setup().get();
        waitFor(() -> rowTexts(decor(misDias), R.id.card_titulo).equals(Collections.singletonList("Queen found")));

        // The same row's editor entry, on the same main activity, after the days screen was
        // handled.
        Intent editor = pick(main, 0, R.id.item_misdiarios_editardiario);
        assertEquals(ActivityEditarDiario.class.getName(), editor.getComponent().getClassName());
        ActivityEditarDiario editar = Robolectric.buildActivity(ActivityEditarDiario.class, editor).setup().get();
        EditText titulo = editar.findViewById(R.id.editText_nombreDiario);
        // The editor fills its title from the server, so it is polled until "Lasius niger nest"
        // appears.
        waitFor(() -> titulo.getText().toString().equals("Lasius niger nest"));
    }

    /**
     * Two diaries are listed; removing one through its confirm dialog leaves only the other, on
     * the screen and on the server.
     */
    @Test
    public void deletingADiaryReloadsTheOthers() throws Exception {
        String uid = signIn("owner");
        diary(uid, "Old nest");
        String gone = diary(uid, "Failed nest");
        ActivityMain main = myDiaries();
        waitFor(() -> rowTexts(fragment(main).getView(), R.id.card_titulo).size() == 2);
        // The list's order is not assumed; the row is found by its title.
        int row = rowTexts(fragment(main).getView(), R.id.card_titulo).indexOf("Failed nest");

        // Deleting starts no activity, so pick returns null; the next line confirms the dialog it
        // opens.
        assertNull(pick(main, row, R.id.item_misdiarios_eliminardiario));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The list reloads from the server, so it is polled down from 2 rows to 1.
        waitFor(() -> rowTexts(fragment(main).getView(), R.id.card_titulo).size() == 1);
        assertEquals("Old nest", rowTexts(fragment(main).getView(), R.id.card_titulo).get(0));
        assertEquals(1, server.store().diaries().size());
        // diary() returns the id as a string and the store holds it as a number, so the two are
        // compared as strings.
        assertFalse(String.valueOf(server.store().diaries().get(0).id).equals(gone));
    }

    /**
     * The editor saves a new title, finishes with RESULT_OK, and main's list shows the new title.
     */
    @Test
    public void renamingADiaryIsHeldByTheServerAndShownInMyDiaries() {
        String uid = signIn("owner");
        diary(uid, "Camponotus");
        ActivityMain main = myDiaries();
        Intent editor = pick(main, 0, R.id.item_misdiarios_editardiario);
        ActivityEditarDiario editar = Robolectric.buildActivity(ActivityEditarDiario.class, editor).setup().get();
        EditText titulo = editar.findViewById(R.id.editText_nombreDiario);
        // The form is edited only after the server's title has been loaded into it.
        waitFor(() -> titulo.getText().toString().equals("Camponotus"));

        titulo.setText("Camponotus cruentatus");
        editar.findViewById(R.id.buttonUpload).performClick();

        // Saving ends the editor; polled because the save goes through the server first.
        waitFor(editar::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editar).getResultCode());
        // The two activities were built separately, so the editor's result is handed to main by
        // hand, with the same request intent.
        shadowOf(main).receiveResult(editor, shadowOf(editar).getResultCode(), shadowOf(editar).getResultIntent());
        waitFor(() -> rowTexts(fragment(main).getView(), R.id.card_titulo).equals(Collections.singletonList("Camponotus cruentatus")));
        assertEquals("Camponotus cruentatus", server.store().diaries().get(0).title);
        // diary() always seeds "Messor barbarus", and renaming must leave the species as it was.
        assertEquals("Messor barbarus", server.store().diaries().get(0).specie);
    }

    /**
     * A reader sees the days in creation order, and tapping a row opens the reader on that day's
     * page.
     */
    @Test
    public void diaryDaysAreListedAndOneOpensOnItsPage() throws Exception {
        String owner = signIn("owner");
        String diary = diary(owner, "Formica rufa");
        day(owner, diary, 1, "Founding", text("<p>one</p>"));
        day(owner, diary, 2, "First eggs", text("<p>two</p>"));
        day(owner, diary, 3, "Larvae", text("<p>three</p>"));
        // A second account reads; the days belong to the owner.
        signIn("reader");
        // The days screen reads the diary id, title and mode from string extras.
        ActivityDias dias = Robolectric.buildActivity(ActivityDias.class, new Intent().putExtra("Diario", diary)
                .putExtra("Titulo", "Formica rufa").putExtra("Modo", "0")).setup().get();
        waitFor(() -> rowTexts(decor(dias), R.id.card_dia_titulo).size() == 3);
        assertEquals(Arrays.asList("Founding", "First eggs", "Larvae"), rowTexts(decor(dias), R.id.card_dia_titulo));

        // Row 1 is "First eggs", the second day.
        Intent open = tapRow(dias, 1);
        assertEquals(ActivityDia.class.getName(), open.getComponent().getClassName());
        ActivityDia dia = Robolectric.buildActivity(ActivityDia.class, open).setup().get();
        // The page at index 1 must hold the tapped day, and the pager must be opened on it.
        waitFor(() -> "First eggs".equals(pageText(dia, 1, R.id.diario_dia_titulo)));
        assertEquals(1, ((ViewPager) dia.findViewById(R.id.container)).getCurrentItem());
    }

    /**
     * A reader's like shows at once and reaches the server, and the day's image opens in the
     * full-screen viewer.
     */
    @Test
    public void readerLikesADayAndOpensItsImageFullScreen() throws Exception {
        String owner = signIn("owner");
        String diary = diary(owner, "Tetramorium");
        // The day has a text block at position 0 and an image block at position 1; its id prefixes
        // the image's URL.
        String day = day(owner, diary, 1, "Nuptial flight", text("<p>They flew</p>"), image());
        String reader = signIn("reader");
        ActivityDias dias = Robolectric.buildActivity(ActivityDias.class, new Intent().putExtra("Diario", diary)
                .putExtra("Titulo", "Tetramorium").putExtra("Modo", "0")).setup().get();
        waitFor(() -> rowTexts(decor(dias), R.id.card_dia_titulo).size() == 1);
        ActivityDia dia = Robolectric.buildActivity(ActivityDia.class, tapRow(dias, 0)).setup().get();
        waitFor(() -> "Nuptial flight".equals(pageText(dia, 0, R.id.diario_dia_titulo)));

        TextView like = likeView(dia, 0);
        assertEquals("0", like.getText().toString());
        // The count is checked right after the click with no wait, so the screen updates before
        // the server answers.
        like.performClick();
        assertEquals("1", like.getText().toString());
        int readerId = server.store().accountByUid(reader).id;
        // The server must record the reader's account id among the day's likes.
        waitFor(() -> server.store().days(Integer.parseInt(diary)).get(0).likes.contains(readerId));

        ViewGroup contenido = page(dia, 0).findViewById(R.id.diario_dia_contenido);
        // Child 0 of the content is the text block, child 1 the image.
        ImageView image = (ImageView) contenido.getChildAt(1);
        // Tapping is done only once the image has a click listener.
        waitFor(image::hasOnClickListeners);
        image.performClick();
        Intent full = shadowOf(dia).getNextStartedActivity();
        assertEquals(ActivityFullImage.class.getName(), full.getComponent().getClassName());
        ActivityFullImage fullImage = Robolectric.buildActivity(ActivityFullImage.class, full).setup().get();
        ImageView shown = fullImage.findViewById(R.id.full_image);
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
        // Image URLs are under /files/days/ and start with the day id and a dash, e.g. days/7- for
        // day 7.
        assertTrue(full.getStringExtra("URL").startsWith(server.baseUrl() + "/files/days/" + day + "-"));
    }

    /** An image that does not load leaves a text in its place that the reader can tap to retry. */
    @Test
    public void anImageThatDoesNotLoadShowsItsRetryText() throws Exception {
        String owner = signIn("owner");
        String diary = diary(owner, "Myrmica");
        // An image block whose value is a file URL on the server that no day uploaded.
        day(owner, diary, 1, "Lost picture", new JSONObject().put("tipo", 1).put("gravedad", 0)
                .put("valor", server.baseUrl() + "/files/days/gone.jpg"));
        // These reader extras are strings: diary id, position "0", sum "1".
        ActivityDia dia = Robolectric.buildActivity(ActivityDia.class, new Intent().putExtra("idDiario", diary)
                .putExtra("position", "0").putExtra("sum", "1")).setup().get();
        String retry = dia.getString(R.string.image_no_load);
        // page() is null until the pager has laid out page 0, so it is checked before its texts
        // are read.
        waitFor(() -> page(dia, 0) != null && texts(page(dia, 0)).contains(retry));
    }

    /** Report does nothing until the day count has answered, then opens its dialog. */
    @Test
    public void reportBeforeTheDayCountDoesNothingThenOpens() throws Exception {
        String owner = signIn("owner");
        String diary = diary(owner, "Lasius");
        day(owner, diary, 1, "Reported", text("<p>one</p>"));
        ActivityDia dia;
        // The store's monitor is held across building the reader and the first report tap, so that
        // tap comes before the day count can be answered; the dialog must not appear yet.
        synchronized (server.store()) {
            dia = Robolectric.buildActivity(ActivityDia.class, new Intent().putExtra("idDiario", diary)
                    .putExtra("position", "0").putExtra("sum", "1")).setup().get();
            shadowOf(dia).clickMenuItem(R.id.action_report);
        }
        assertNull(ShadowDialog.getLatestDialog());
        // Once page 0 shows its title, the count has come back and the same tap must open a
        // dialog.
        waitFor(() -> "Reported".equals(pageText(dia, 0, R.id.diario_dia_titulo)));
        shadowOf(dia).clickMenuItem(R.id.action_report);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Paging: a second page follows the first, an empty reply ends the list, and a diary without days says so. */
    @Test
    public void daysBeyondTheFirstPageFollowAndAnEmptyDiarySaysItHasNone() throws Exception {
        String owner = signIn("owner");
        String empty = diary(owner, "Empty");
        String diary = diary(owner, "Long diary");
        // 21 days is one more than the 20 of the first page, so a second page must add exactly
        // one.
        for (int n = 1; n <= 21; n++) day(owner, diary, n, "Day " + n, text("<p>" + n + "</p>"));

        // A diary with no days, opened without the title or mode extras.
        ActivityDias none = Robolectric.buildActivity(ActivityDias.class, new Intent().putExtra("Diario", empty)).setup().get();
        waitFor(() -> none.findViewById(R.id.tvNoDays).getVisibility() == View.VISIBLE);

        ActivityDias dias = Robolectric.buildActivity(ActivityDias.class, new Intent().putExtra("Diario", diary)).setup().get();
        RecyclerView list = dias.findViewById(R.id.recycler_view);
        // The first page holds 20 days.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // Each poll scrolls to the last loaded row, and rowTexts lays the list out again, until
        // the last laid-out row is "Day 21".
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            List<String> shown = rowTexts(decor(dias), R.id.card_dia_titulo);
            return !shown.isEmpty() && shown.get(shown.size() - 1).equals("Day 21");
        });
        // After settling the count stays at 21, so the empty reply after the second page added
        // nothing.
        settle();
        assertEquals(21, list.getAdapter().getItemCount());
        // The no-days notice stays hidden on a diary that has days.
        assertEquals(View.GONE, dias.findViewById(R.id.tvNoDays).getVisibility());
    }

    /** Each page the reader turns to is the day marked as visited and read. */
    @Test
    public void swipingToTheNextDayMarksThatDayRead() throws Exception {
        String owner = signIn("owner");
        String diary = diary(owner, "Aphaenogaster");
        for (int n = 1; n <= 3; n++) day(owner, diary, n, "Day " + n, text("<p>" + n + "</p>"));
        // The reader's account id, looked up from the uid that signIn returns.
        int readerId = server.store().accountByUid(signIn("reader")).id;
        ActivityDia dia = Robolectric.buildActivity(ActivityDia.class, new Intent().putExtra("idDiario", diary)
                .putExtra("position", "0").putExtra("sum", "1")).setup().get();
        waitFor(() -> "Day 1".equals(pageText(dia, 0, R.id.diario_dia_titulo)));

        ((ViewPager) dia.findViewById(R.id.container)).setCurrentItem(1);
        List<Store.Day> days = server.store().days(Integer.parseInt(diary));
        // The server marks a day as read by adding the reader's account id to its readers.
        waitFor(() -> days.get(1).readers.contains(readerId));
        settle();
        // Only the pages turned to count: day 1 when opened, day 2 after the swipe, day 3 not at
        // all, so the visits are 1, 1, 0.
        assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(days.get(0).visitas, days.get(1).visitas, days.get(2).visitas));
    }

    /** Counts of 1000 and more are shown shortened; tapping like or the author must not re-read them. */
    @Test
    public void countsOverAThousandAreShortenedAndTapsStillWork() throws Exception {
        String owner = signIn("owner");
        String diary = diary(owner, "Messor");
        String day = day(owner, diary, 1, "Popular", text("<p>Many</p>"));
        String ownerId = String.valueOf(server.store().accountByUid(owner).id);
        // 50 threads make the 1000 fan accounts in parallel; each runs the three posts of one fan
        // in order.
        ExecutorService fans = Executors.newFixedThreadPool(50);
        for (int i = 0; i < 1000; i++) {
            String uid = "fan-" + i;
            fans.execute(() -> {
                // Each fan registers an account, likes the day, then follows the owner, so the day
                // ends with 1000 likes and the owner with 1000 followers.
                post("account/updateuid", "firebase_uid", uid, "email", uid + "@example.com");
                post("day/like", "firebase_uid", uid, "day_id", day);
                post("account/follow", "firebase_uid", uid, "user_id", ownerId);
            });
        }
        fans.shutdown();
        // All 1000 jobs must end within 60 seconds or the test fails here.
        assertTrue(fans.awaitTermination(60, TimeUnit.SECONDS));
        signIn("reader");
        // Position "1" with no sum extra, yet the test reads the day from page 0.
        ActivityDia dia = Robolectric.buildActivity(ActivityDia.class, new Intent()
                .putExtra("idDiario", diary).putExtra("position", "1")).setup().get();
        waitFor(() -> "Popular".equals(pageText(dia, 0, R.id.diario_dia_titulo)));

        TextView like = likeView(dia, 0);
        // 1000 likes are shown as "1k".
        assertEquals("1k", like.getText().toString());
        like.performClick();
        // The reader's tap makes 1001 likes on the server.
        waitFor(() -> server.store().days(Integer.parseInt(diary)).get(0).likes.size() == 1001);
        // 1001 still reads "1k"; the label stays the same and is not replaced by a fresh number.
        assertEquals("1k", like.getText().toString());

        // Tapping the author block opens a profile popup whose 1000 followers also read "1k".
        page(dia, 0).findViewById(R.id.bloque_perfil).performClick();
        TextView followers = ShadowDialog.getLatestDialog().findViewById(R.id.popup_num_followers);
        assertEquals("1k", followers.getText().toString());
    }

    /**
     * A day written in the editor with a text and an image is held by the server with both blocks,
     * in order.
     */
    @Test
    public void writingADayWithTextAndImageIsHeldByTheServer() throws Exception {
        String owner = signIn("writer");
        String diary = diary(owner, "Pheidole pallidula");
        ActivityCrearDia crear = writeDay(diary);
        ((EditText) crear.findViewById(R.id.diario_editardia_titulo)).setText("First workers");
        ((EditText) crear.findViewById(R.id.diario_editardia_dia)).setText("1");
        // The date button opens a date picker; accepting it sets the date.
        crear.findViewById(R.id.diario_editardia_creado).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

        // The first text block is block 0, so the image added next is block 1.
        crear.findViewById(R.id.btn_add_text).performClick();
        editText(crear, 0).setText("Three nanitics came out");
        ImageView image = addImage(crear);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // Publishing ends with the editor finishing, which the next wait checks.
        shadowOf(crear).clickMenuItem(R.id.action_publicar);

        waitFor(crear::isFinishing);
        List<Store.Day> days = server.store().days(Integer.parseInt(diary));
        assertEquals(1, days.size());
        assertEquals("First workers", days.get(0).titulo);
        // Block types in these tests are 0 for text, 1 for image and 3 for video.
        JSONArray views = days.get(0).views;
        assertEquals(2, views.length());
        assertEquals(0, views.getJSONObject(0).getInt("tipo"));
        // The text is checked with contains, since the stored value may wrap the typed words.
        assertTrue(views.getJSONObject(0).getString("valor").contains("Three nanitics came out"));
        assertEquals(1, views.getJSONObject(1).getInt("tipo"));
        // The image block's value is a stored file's key, held as image/jpeg.
        assertEquals("image/jpeg", server.store().file(views.getJSONObject(1).getString("valor")).contentType);
    }

    /** A video before an empty text: publishing asks for the text, and once it is written the day goes out with the video. */
    @Test
    public void aVideoBeforeAnEmptyTextAsksForTheTextThenPublishes() throws Exception {
        // videoWriter gives the account enough points for video blocks.
        String diary = diary(videoWriter(), "Camponotus");
        ActivityCrearDia crear = dayWithVideo(diary);
        // An empty text block is added after the video, at index 1.
        crear.findViewById(R.id.btn_add_text).performClick();
        shadowOf(crear).clickMenuItem(R.id.action_publicar);
        // Publishing is refused while that text is empty; the field shows an error.
        waitFor(() -> editText(crear, 1).getError() != null);
        settle();
        // After settling, whichever dialog was shown last is no longer up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        editText(crear, 1).setText("Workers out");
        shadowOf(crear).clickMenuItem(R.id.action_publicar);
        waitFor(crear::isFinishing);
        List<Store.Day> days = server.store().days(Integer.parseInt(diary));
        // The newest day of the diary is the one just published.
        JSONArray views = days.get(days.size() - 1).views;
        assertEquals(3, views.getJSONObject(0).getInt("tipo"));
        // The video block's value is a storage path starting with users/.
        assertTrue(views.getJSONObject(0).getString("valor").startsWith("users/"));
    }

    /** A video upload that fails closes the progress dialog and says so; no content is sent. */
    @Test
    public void aFailedVideoUploadClosesTheProgressDialog() throws Exception {
        String diary = diary(videoWriter(), "Polyrhachis");
        ActivityCrearDia crear = dayWithVideo(diary);
        // The storage property points at a plain file, not a folder, which this test expects to
        // make the video upload fail.
        System.setProperty("myantdiary.storage.dir", tmp.newFile().getPath());
        try {
            shadowOf(crear).clickMenuItem(R.id.action_publicar);
            String error = crear.getString(R.string.unknown_error);
            waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Cleared in finally so that later tests do not inherit the setting.
            System.clearProperty("myantdiary.storage.dir");
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The day's row exists from its first step but stays unpublished.
        assertFalse(server.store().days(Integer.parseInt(diary)).get(0).published);
    }

    /** A second tap on a colour swatch takes the colour off the selected text. */
    @Test
    public void aSecondColourTapTakesTheColourOff() throws Exception {
        ActivityCrearDia crear = writeDay(diary(signIn("writer"), "Formica"));
        crear.findViewById(R.id.btn_add_text).performClick();
        EditText text = editText(crear, 0);
        text.setText("Red wood ants");
        // The colour palette is the third child of the text field's parent.
        ViewGroup palette = (ViewGroup) ((ViewGroup) text.getParent()).getChildAt(2);
        // The first swatch of the palette's first row.
        View swatch = ((ViewGroup) palette.getChildAt(0)).getChildAt(0);
        // Two taps on the same whole selection: the first leaves 1 ForegroundColorSpan, the second
        // leaves 0.
        for (int spans = 1; spans >= 0; spans--) {
            text.setSelection(0, text.length());
            swatch.performClick();
            assertEquals(spans, text.getText().getSpans(0, text.length(), ForegroundColorSpan.class).length);
        }
    }

    /** A signed-in account whose level allows video blocks; returns its uid. */
    private String videoWriter() throws Exception {
        String uid = signIn("filmer");
        // Server data keyed by the account's email gives it 5000 points.
        server.data().put("accounts", new JSONObject().put(server.store().accountByUid(uid).email,
                new JSONObject().put("points", 5000)));
        return uid;
    }

    /** The day editor with its fields filled and a picked video as its first block. */
    private ActivityCrearDia dayWithVideo(String diary) throws Exception {
        ActivityCrearDia crear = writeDay(diary);
        ((EditText) crear.findViewById(R.id.diario_editardia_titulo)).setText("Filmed");
        ((EditText) crear.findViewById(R.id.diario_editardia_dia)).setText("1");
        ((Button) crear.findViewById(R.id.diario_editardia_creado)).setText("01/03/2024");
        crear.findViewById(R.id.btn_add_video).performClick();
        // Answers the video chooser with a 1 KiB file of zero bytes.
        Intent picker = shadowOf(crear).getNextStartedActivityForResult().intent;
        File video = tmp.newFile("clip.mp4");
        Files.write(video.toPath(), new byte[1024]);
        shadowOf(crear).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        return crear;
    }

    /**
     * A newcomer's level allows one text and one image block; further taps add nothing.
     */
    @Test
    public void overTheLevelsLimitTheAddButtonsRefuse() throws Exception {
        String owner = signIn("newcomer");
        ActivityCrearDia crear = writeDay(diary(owner, "Lasius flavus"));
        ViewGroup contenido = crear.findViewById(R.id.crear_diario_dia_contenido);
        String refused = crear.getString(R.string.level_up_to_unlock_more);

        crear.findViewById(R.id.btn_add_text).performClick();
        // The second text tap is refused: one block stays, and the refusal text appears somewhere
        // on screen.
        crear.findViewById(R.id.btn_add_text).performClick();
        assertEquals(1, contenido.getChildCount());
        waitFor(() -> texts(decor(crear)).contains(refused));

        addImage(crear);
        // After one image, the image button starts no chooser, so content stays at 2 blocks.
        crear.findViewById(R.id.btn_add_image).performClick();
        assertNull(shadowOf(crear).getNextStartedActivityForResult());
        assertEquals(2, contenido.getChildCount());
    }

    @Test
    public void anUnverifiedAccountIsAskedToVerifyAndNoDayIsSaved() throws Exception {
        String owner = signIn("unverified");
        String diary = diary(owner, "Solenopsis");
        // Server data marks the account's email as not active.
        server.data().put("accounts", new JSONObject().put(server.store().accountByUid(owner).email,
                new JSONObject().put("active", 0)));
        ActivityCrearDia crear = writeDay(diary);
        ((EditText) crear.findViewById(R.id.diario_editardia_titulo)).setText("Hidden");
        ((EditText) crear.findViewById(R.id.diario_editardia_dia)).setText("1");
        ((Button) crear.findViewById(R.id.diario_editardia_creado)).setText("01/03/2024");
        crear.findViewById(R.id.btn_add_text).performClick();
        editText(crear, 0).setText("Not yet");
        shadowOf(crear).clickMenuItem(R.id.action_publicar);

        String verify = crear.getString(R.string.verify_account);
        // Publishing shows the verify toast instead of finishing.
        waitFor(() -> verify.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(crear.isFinishing());
        // No day is held at all, not even an unpublished one.
        assertTrue(server.store().days(Integer.parseInt(diary)).isEmpty());
    }

    /**
     * A text change made in the editor replaces the old text when the day is read, and the image
     * block keeps its value.
     */
    @Test
    public void editingADaysTextShowsOnReading() throws Exception {
        String owner = signIn("owner");
        String diary = diary(owner, "Myrmica rubra");
        day(owner, diary, 1, "Queen", text("<p>Old text</p>"), image());
        // The image block's stored value, to check that editing the text leaves it untouched.
        String picture = server.store().days(Integer.parseInt(diary)).get(0).views.getJSONObject(1).getString("valor");
        ActivityMisDias misDias = Robolectric.buildActivity(ActivityMisDias.class, new Intent()
                .putExtra("Diario", diary).putExtra("Titulo", "Myrmica rubra")).setup().get();
        waitFor(() -> rowTexts(decor(misDias), R.id.card_titulo).size() == 1);

        Intent edit = pick(misDias, 0, R.id.item_misdias_editardia);
        ActivityEditarDia editar = Robolectric.buildActivity(ActivityEditarDia.class, edit).setup().get();
        // The editor's blocks load from the server, so the first text field may still be null; its
        // text is "Old text" without the HTML tags.
        waitFor(() -> editText(editar, 0) != null && editText(editar, 0).getText().toString().equals("Old text"));
        editText(editar, 0).setText("New text");
        shadowOf(editar).clickMenuItem(R.id.action_publicar);
        waitFor(editar::isFinishing);
        // Block 1 must still point at the same picture after publishing.
        assertEquals(picture, server.store().days(Integer.parseInt(diary)).get(0).views.getJSONObject(1).getString("valor"));

        ActivityDia dia = Robolectric.buildActivity(ActivityDia.class, new Intent().putExtra("idDiario", diary)
                .putExtra("position", "0").putExtra("sum", "1")).setup().get();
        waitFor(() -> page(dia, 0) != null && texts(page(dia, 0)).contains("New text"));
        // The old text must be gone from the page, not shown alongside the new one.
        assertFalse(texts(page(dia, 0)).contains("Old text"));
    }

    /**
     * Same flow as deleting a diary, on the days list of my days.
     */
    @Test
    public void deletingADayFromMyDaysRemovesItAndReloads() throws Exception {
        String owner = signIn("owner");
        String diary = diary(owner, "Crematogaster");
        day(owner, diary, 1, "Kept", text("<p>kept</p>"));
        day(owner, diary, 2, "Removed", text("<p>removed</p>"));
        ActivityMisDias misDias = Robolectric.buildActivity(ActivityMisDias.class, new Intent()
                .putExtra("Diario", diary).putExtra("Titulo", "Crematogaster")).setup().get();
        waitFor(() -> rowTexts(decor(misDias), R.id.card_titulo).size() == 2);
        // The row is found by its title; the order of the rows is not assumed.
        int row = rowTexts(decor(misDias), R.id.card_titulo).indexOf("Removed");

        assertNull(pick(misDias, row, R.id.item_misdias_eliminardia));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> rowTexts(decor(misDias), R.id.card_titulo).equals(Collections.singletonList("Kept")));
        assertEquals(1, server.store().days(Integer.parseInt(diary)).size());
    }

    // ---- helpers ----

    /** Main screen on the "my diaries" section. */
    private ActivityMain myDiaries() {
        // setup() takes the activity through create, start and resume before switching section.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_mis_diarios);
        // Also waits for at least one row, so callers must have made a diary first.
        waitFor(() -> fragment(main) instanceof FragmentMisDiarios && !rowTexts(fragment(main).getView(), R.id.card_titulo).isEmpty());
        return main;
    }

    /** Taps a row of the shown list and a choice of its popup menu; returns the screen it starts, if any. */
    private static Intent pick(Activity activity, int row, int menuItem) {
        // On main the list sits in the current fragment; other screens are searched from the whole
        // window.
        View screen = activity instanceof ActivityMain ? fragment((ActivityMain) activity).getView() : decor(activity);
        // Called only to lay the list out so that its row children exist; the result is not used.
        rowTexts(screen, R.id.card_titulo);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Tapping a row opens its popup menu, the latest one tracked by the shadow.
        list.getChildAt(row).performClick();
        // Runs the chosen menu item's action as a tap on it would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(menuItem, 0);
        // Null when the action started no activity, as deleting does.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A diary of that account, through diary/create; returns its id. */
    private String diary(String uid, String title) {
        try {
            // The species is always "Messor barbarus"; the rename test depends on it.
            return new JSONObject(post("diary/create", "firebase_uid", uid, "title", title, "specie", "Messor barbarus"))
                    .getString("diary_id");
        } catch (Exception e) {
            // Checked exceptions are wrapped so that tests without a throws clause can call this.
            throw new RuntimeException(e);
        }
    }

    /** A published day (day/create, then day/create2 with its blocks); returns its id. */
    private String day(String uid, String diary, int number, String title, JSONObject... blocks) {
        try {
            String id = new JSONObject(post("day/create", "firebase_uid", uid, "diary_id", diary, "title", title,
                    "day", String.valueOf(number), "fecha", "0" + number + "/03/2024")).getString("day_id");
            JSONArray views = new JSONArray();
            // Each block is copied through its string form, so the caller's object is not changed,
            // and gets its index as posicion.
            for (int i = 0; i < blocks.length; i++) views.put(new JSONObject(blocks[i].toString()).put("posicion", i));
            // The second step attaches the blocks to the day made by day/create.
            postJson("day/create2", new JSONObject().put("firebase_uid", uid).put("day_id", id).put("views", views));
            return id;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A text block: type 0 with the given HTML as its value.
     */
    private static JSONObject text(String html) throws Exception {
        return new JSONObject().put("tipo", 0).put("valor", html).put("gravedad", 0);
    }

    /** A JSON POST to the local server, as a test's own step; returns the reply body. */
    private String postJson(String path, JSONObject body) throws Exception {
        // Every path is under /api/v2/ on the local server.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v2/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 400 or more fails the test with the path and the code.
        if (c.getResponseCode() >= 400) throw new AssertionError(path + " answered " + c.getResponseCode());
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole body as one token; an empty body gives "".
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    private static Fragment fragment(ActivityMain main) {
        // The fragment currently shown in main's container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View decor(Activity activity) {
        // The window's root view, from which all of a screen's views can be found.
        return activity.getWindow().getDecorView();
    }

    /** Taps a row of a screen's list; returns the screen it starts. */
    private static Intent tapRow(Activity activity, int row) {
        // Lays the day list out so that the row to tap exists.
        rowTexts(decor(activity), R.id.card_dia_titulo);
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(row).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The view of a page of the day reader, once the pager has laid it out. */
    private static View page(ActivityDia dia, int position) {
        View decor = decor(dia);
        // ViewPager only builds its page fragments once laid out, so the window is measured and
        // laid out at 1080 by 1920 on every call.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        // FragmentPagerAdapter tags its fragments "android:switcher:" + pager id + ":" + position;
        // null until that page is built.
        Fragment f = dia.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
        return f == null ? null : f.getView();
    }

    private static String pageText(ActivityDia dia, int position, int id) {
        View page = page(dia, position);
        // Null when the page is not built yet, which is why the waits compare
        // "expected".equals(pageText(...)).
        return page == null ? null : ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The like count under a day's blocks (first item of the last row of the content). */
    private static TextView likeView(ActivityDia dia, int position) {
        ViewGroup contenido = page(dia, position).findViewById(R.id.diario_dia_contenido);
        // The last child of the content is the options row; its first group's first child is the
        // like count.
        ViewGroup options = (ViewGroup) contenido.getChildAt(contenido.getChildCount() - 1);
        return (TextView) ((ViewGroup) options.getChildAt(0)).getChildAt(0);
    }

    /** Every text shown under a view. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Hidden views and everything under them are skipped.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Texts are trimmed and collected depth first, parents before children.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The day editor on a diary of the signed-in account, once it knows the account's level. */
    private ActivityCrearDia writeDay(String diary) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityCrearDia crear = Robolectric.buildActivity(ActivityCrearDia.class, new Intent().putExtra("Diario", diary)).setup().get();
        // Settling lets the editor's level request answer before a test taps its add buttons.
        settle();
        return crear;
    }

    /** The text field of a block of the day editor. */
    private static EditText editText(Activity editor, int block) {
        ViewGroup contenido = editor.findViewById(R.id.crear_diario_dia_contenido);
        // Null when the block does not exist yet, e.g. block 1 of a single-block editor.
        if (contenido.getChildCount() <= block) return null;
        List<View> all = new ArrayList<>();
        collect(contenido.getChildAt(block), all);
        // The first EditText in the block, in depth-first order.
        for (View v : all) if (v instanceof EditText) return (EditText) v;
        return null;
    }

    private static void collect(View view, List<View> into) {
        // Adds the view before its children, so the order is depth first.
        into.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }

    /** Taps the add-image button and answers the picker with the PNG; returns the new block's image. */
    private ImageView addImage(ActivityCrearDia crear) throws Exception {
        // The editor must start a GET_CONTENT chooser, which is answered with a fresh PNG.
        crear.findViewById(R.id.btn_add_image).performClick();
        Intent picker = shadowOf(crear).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(crear).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        ViewGroup contenido = crear.findViewById(R.id.crear_diario_dia_contenido);
        // The new block is the last child of the content, and its image is that block's child 1.
        return (ImageView) ((ViewGroup) contenido.getChildAt(contenido.getChildCount() - 1)).getChildAt(1);
    }

    /** An image block as the app sends it: the picture in base64. */
    private JSONObject image() throws Exception {
        // Each call writes a new PNG and sends its bytes as the base64 value of a type 1 block.
        return new JSONObject().put("tipo", 1).put("gravedad", 0)
                .put("valor", Base64.getEncoder().encodeToString(Files.readAllBytes(png().toPath())));
    }

    /** A small PNG in a temporary folder, as a picked gallery item. */
    private File png() throws Exception {
        // An 8 by 6 RGB image with one pixel set, so that it is not a single flat colour.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff8800);
        // createTempFile gives each call its own name, so several pictures in one test do not
        // collide.
        File file = File.createTempFile("picked", ".png", tmp.getRoot());
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The texts of the view with this id in each shown row of the screen's list. */
    private static List<String> rowTexts(View screen, int id) {
        List<String> out = new ArrayList<>();
        // The screen is null until a fragment's view exists, which gives an empty list.
        if (screen == null) return out;
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Also empty until the list and its adapter exist.
        if (list == null || list.getAdapter() == null) return out;
        // Laid out 1080 by 4000 so that more rows fit than on a phone screen; only laid-out rows
        // are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }
}
