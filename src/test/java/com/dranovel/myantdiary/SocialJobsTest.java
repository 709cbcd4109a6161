/*
 * Drives the app's social screens, push message and job service under Robolectric against a local
 * server, checking both what the screens show and what the server store ends up holding. Each test
 * seeds data with post calls that name a firebase_uid, signs in last as the user whose view is
 * checked, builds the activity, and polls with waitFor until rows or store records reach the
 * expected state. The helpers at the end tie this together: id pulls a field from a JSON reply,
 * newDay creates a diary and then a day in it, and row runs the main looper before searching the
 * list for a row with an exact text. The order matters because seeding happens before the last
 * signIn, and the screens then act as that user.
 */
package com.dranovel.myantdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.jobdispatcher.JobParameters;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.Store;

/**
 * Comments and replies, my profile, another user's profile, followers and following, account,
 * about, push message, job service.
 */
public class SocialJobsTest extends AppTestBase {

    @Test
    public void commentsAreListedWrittenAndDeleted() {
        // The owner writes the day and its first comment, and "me" signs in afterwards, so the
        // screen sees that comment as someone else's and must hide its delete button.
        String owner = signIn("owner");
        String day = newDay(owner);
        post("comment/create", "firebase_uid", owner, "day_id", day, "text", "Their comment");
        signIn("me");

        ActivityComentarios a = Robolectric.buildActivity(ActivityComentarios.class,
                new Intent().putExtra("idDia", day)).setup().get();
        // Loading is asynchronous; each recheck of row idles the main looper, so the reply from
        // the server gets bound into the list.
        waitFor(() -> row(a, "Their comment") != null);
        assertEquals(View.GONE, row(a, "Their comment").findViewById(R.id.card_comentario_eliminar).getVisibility());

        ((EditText) a.findViewById(R.id.comentarios_input)).setText("My comment");
        a.findViewById(R.id.comentarios_enviar).performClick();
        waitFor(() -> row(a, "My comment") != null);
        // Two comments are expected: the one seeded for the owner and the one just sent.
        assertEquals(2, server.store().comments().size());

        View delete = row(a, "My comment").findViewById(R.id.card_comentario_eliminar);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Delete only asks for confirmation; the positive button of the latest platform dialog
        // confirms it.
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are waited for together, so a list that was only emptied, not reloaded,
        // does not pass.
        waitFor(() -> row(a, "My comment") == null && row(a, "Their comment") != null);
        // Only the owner's comment is left at index 0, which shows that the right one was removed.
        assertEquals("Their comment", server.store().comments().get(0).text);
    }

    @Test
    public void repliesAreListedWrittenAndDeleted() {
        String owner = signIn("owner");
        String day = newDay(owner);
        // The comment id from the create reply is needed to attach the reply to that comment.
        String comment = id(post("comment/create", "firebase_uid", owner, "day_id", day, "text", "A question"), "comment_id");
        post("reply/create", "firebase_uid", owner, "comment_id", comment, "text", "Their reply");
        signIn("me");

        ActivityComentarios list = Robolectric.buildActivity(ActivityComentarios.class,
                new Intent().putExtra("idDia", day)).setup().get();
        waitFor(() -> row(list, "A question") != null);
        row(list, "A question").findViewById(R.id.card_comentario_responder).performClick();
        // The tap only records a started intent. The test builds ActivityComentario from that
        // intent itself, so the extras the list passed are what the reply screen gets.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityComentario.class.getName(), open.getComponent().getClassName());

        ActivityComentario a = Robolectric.buildActivity(ActivityComentario.class, open).setup().get();
        waitFor(() -> row(a, "Their reply") != null);
        assertEquals(View.GONE, row(a, "Their reply").findViewById(R.id.card_respuesta_eliminar).getVisibility());

        ((EditText) a.findViewById(R.id.comentarios_input)).setText("My reply");
        a.findViewById(R.id.comentarios_enviar).performClick();
        waitFor(() -> row(a, "My reply") != null);
        assertEquals(2, server.store().replies().size());

        row(a, "My reply").findViewById(R.id.card_respuesta_eliminar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(a, "My reply") == null && row(a, "Their reply") != null);
        // Only the owner's reply is left after the delete.
        assertEquals(1, server.store().replies().size());
    }

    /** A row reused for another user's comment or reply keeps no delete button. */
    @Test
    public void recycledRowsShowDeleteOnlyOnOwnCommentsAndReplies() {
        // "other" owns the day, and "me" signs in last, so both lists are shown from my side.
        String other = signIn("other");
        String day = newDay(other);
        String me = signIn("me");
        String comment = id(post("comment/create", "firebase_uid", other, "day_id", day, "text", "theirs 0"), "comment_id");
        // Authors in an order with no period (odd bit count = mine), so a row that showed one of
        // mine is reused for another's whatever number of rows fits on the screen.
        for (int i = 1; i < 30; i++) {
            // Worked: i=1 (one bit) is mine, 2 mine, 3 (two bits) theirs, 4 mine, 5 theirs, 6
            // theirs, 7 mine.
            boolean mine = Integer.bitCount(i) % 2 == 1;
            String who = mine ? "mine " : "theirs ";
            String c = id(post("comment/create", "firebase_uid", mine ? me : other, "day_id", day, "text", who + i), "comment_id");
            // Every third comment (3, 6, … 27) gets one reply, and checkRowsWhileScrolling expects
            // the see-answers link exactly on those rows.
            if (i % 3 == 0) post("reply/create", "firebase_uid", other, "comment_id", c, "text", "a reply");
            // Each pass also adds a reply to "theirs 0" under the same mine/theirs label, so the
            // reply screen gets 29 rows with the same ownership pattern.
            post("reply/create", "firebase_uid", mine ? me : other, "comment_id", comment, "text", who + i);
        }

        ActivityComentarios comments = Robolectric.buildActivity(ActivityComentarios.class,
                new Intent().putExtra("idDia", day)).setup().get();
        waitFor(() -> row(comments, "theirs 0") != null);
        // "theirs 0" parses to 0, and 0 % 3 == 0, so its link must show; it does have the 29
        // replies.
        checkRowsWhileScrolling(comments, R.id.card_comentario_texto, R.id.card_comentario_eliminar, R.id.card_comentario_respuestas);

        ActivityComentario replies = Robolectric.buildActivity(ActivityComentario.class,
                new Intent().putExtra("idComentario", comment)).setup().get();
        waitFor(() -> row(replies, "mine 1") != null);
        // An answersId of 0 turns off the see-answers check, since reply rows have no such link.
        checkRowsWhileScrolling(replies, R.id.card_respuesta_texto, R.id.card_respuesta_eliminar, 0);
    }

    @Test
    public void myProfileShowsPanelSavesDescriptionSharesInviteAndOpensFollowLists() {
        String fan = signIn("fan");
        String me = signIn("me");
        // account/follow takes the numeric account id as user_id, not the firebase uid, so the
        // stored account is looked up first.
        Store.Account mine = server.store().accountByUid(me);
        post("account/follow", "firebase_uid", fan, "user_id", String.valueOf(mine.id));

        ActivityMiPerfil a = Robolectric.buildActivity(ActivityMiPerfil.class).setup().get();
        TextView seguidores = a.findViewById(R.id.cuenta_seguidores);
        // The count of 1 comes from fan's follow, made before the screen was built.
        waitFor(() -> "1".equals(seguidores.getText().toString()));
        assertEquals(mine.name, ((TextView) a.findViewById(R.id.cuenta_usuario)).getText().toString());

        // Tapping the description opens its editor, and boton_guardar saves it; the result is
        // checked in the store rather than on screen.
        a.findViewById(R.id.cuenta_descripcion).performClick();
        ((EditText) a.findViewById(R.id.cuenta_edit_descripcion)).setText("Lasius keeper");
        a.findViewById(R.id.boton_guardar).performClick();
        waitFor(() -> "Lasius keeper".equals(server.store().accountByUid(me).descripcion));

        a.findViewById(R.id.tvInvite).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared invite text must end in a /r/ path naming this user.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/r/" + mine.name));

        a.findViewById(R.id.seguidores).performClick();
        Intent followers = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivitySeguidoresSeguidos.class.getName(), followers.getComponent().getClassName());
        assertEquals("followers", followers.getStringExtra("search"));
        a.findViewById(R.id.seguidos).performClick();
        // Both counters open the same list activity; only the search extra tells followers from
        // follows.
        assertEquals("follows", shadowOf(a).getNextStartedActivity().getStringExtra("search"));
    }

    @Test
    public void anotherProfileShowsPanelFollowsAndListsTheirDiaries() {
        String ana = signIn("ana");
        newDiary(ana, "Formica diary");
        newDiary(ana, "Messor diary");
        String me = signIn("me");
        Store.Account anaAccount = server.store().accountByUid(ana);

        // As on a device, the screen's first frame (which builds the toolbar menu) comes before the
        // panel's reply: the server holds its replies until then.
        ActivityPerfil a;
        // The activity is set up and one frame is run while this lock is held. Leaving the block
        // lets the panel's reply through, so the menu already exists when it arrives.
        synchronized (server.store()) {
            a = Robolectric.buildActivity(ActivityPerfil.class,
                    new Intent().putExtra("user_id", String.valueOf(anaAccount.id))).setup().get();
            frame();
        }
        TextView nombre = a.findViewById(R.id.cuenta_usuario);
        waitFor(() -> anaAccount.name.equals(nombre.getText().toString()));
        // ana created exactly two diaries, so the panel counts 2.
        assertEquals("2", ((TextView) a.findViewById(R.id.cuenta_diarios)).getText().toString());

        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // On another user's profile the follow item must be visible; performIdentifierAction fires
        // it as a tap would.
        assertTrue(toolbar.getMenu().findItem(R.id.item_seguir).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.item_seguir, 0);
        // following holds account ids, so it is checked against anaAccount.id.
        waitFor(() -> server.store().accountByUid(me).following.contains(anaAccount.id));

        a.findViewById(R.id.cuenta_ver_todos).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityDiariosUsuario.class.getName(), open.getComponent().getClassName());
        ActivityDiariosUsuario diarios = Robolectric.buildActivity(ActivityDiariosUsuario.class, open).setup().get();
        waitFor(() -> row(diarios, "Formica diary") != null && row(diarios, "Messor diary") != null);
    }

    /** The follow from the popup names the user (firebase_uid), so the server keeps it. */
    @Test
    public void followersListPopupFollowsBack() {
        String fan = signIn("fan");
        String me = signIn("me");
        Store.Account fanAccount = server.store().accountByUid(fan);
        // fan follows me first so that fan appears in my followers list.
        post("account/follow", "firebase_uid", fan, "user_id", String.valueOf(server.store().accountByUid(me).id));

        ActivitySeguidoresSeguidos a = Robolectric.buildActivity(ActivitySeguidoresSeguidos.class,
                new Intent().putExtra("search", "followers")).setup().get();
        waitFor(() -> row(a, fanAccount.name) != null);
        row(a, fanAccount.name).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(fanAccount.name, ((TextView) popup.findViewById(R.id.popup_username)).getText().toString());

        Button follow = popup.findViewById(R.id.btnfollow);
        follow.performClick();
        // The button text turns into the followed string once the server answers, and only then is
        // the store checked.
        waitFor(() -> a.getString(R.string.followed).equals(follow.getText().toString()));
        assertTrue(server.store().accountByUid(me).following.contains(fanAccount.id));
    }

    /** The delete names the user, so the server no longer holds the account. */
    @Test
    public void accountUsernameIsSavedAndAccountDeleted() {
        String me = signIn("me");
        ActivityCuenta a = Robolectric.buildActivity(ActivityCuenta.class).setup().get();
        String name = server.store().accountByUid(me).name;
        waitFor(() -> name.equals(((TextView) a.findViewById(R.id.account_username)).getText().toString()));

        a.findViewById(R.id.card_view_username).performClick();
        // This editor is the appcompat AlertDialog, while the delete confirmation below is the
        // platform one, so the casts differ.
        androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edittext)).setText("queen_ant");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "queen_ant".equals(server.store().accountByUid(me).name));

        a.findViewById(R.id.card_view_eliminar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek waits without consuming the started intent, so the next line can still read it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ActivityLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // accountByUid returns null once the server no longer holds the account.
        assertNull(server.store().accountByUid(me));
        assertNull("signed out", FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void aboutOpensPolicyPage() {
        ActivityAbout a = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        a.findViewById(R.id.card_view_politica_privacidad).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri page = view.getData();
        assertEquals("https", page.getScheme());
        // Only the scheme and the page name are checked; the host is not.
        assertTrue(page.getPath().endsWith("privacy-policy.html"));
    }

    /** The tap goes through the splash screen, which turns value into the target's extra. */
    @Test
    public void pushMessageNotifiesAndItsTapOpensTheTarget() {
        signIn("me");
        ServiceMessaging service = Robolectric.setupService(ServiceMessaging.class);
        Map<String, String> data = new HashMap<>();
        data.put("openActivity", "dia");
        data.put("value", "7");
        // The same map is rewritten for the second message, so data must be read when each message
        // arrives.
        service.onMessageReceived(new RemoteMessage(data, "Another new day"));
        // The newest message, before any tap: its own target is the one opened.
        data.put("openActivity", "comentarios");
        data.put("value", "42");
        service.onMessageReceived(new RemoteMessage(data, "New comment on your day"));

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Only one notification is expected after two messages, so the second one stands in place
        // of the first.
        assertEquals(1, shown.size());
        assertEquals("New comment on your day", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the intent wrapped in the PendingIntent without firing it.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(ActivitySplashScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals("comentarios", tap.getStringExtra("openActivity"));
        assertEquals("42", tap.getStringExtra("value"));

        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class, tap).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent target = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityComentarios.class.getName(), target.getComponent().getClassName());
        // The splash turns value 42 into idDia, the extra the comments screen reads as its day id,
        // as the comment tests above pass it.
        assertEquals("42", target.getStringExtra("idDia"));

        service.onNewToken("token-123");
        // The refreshed token must be kept in the myPrefs preferences under device_token.
        assertEquals("token-123", service.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("device_token", null));
    }

    @Test
    public void jobServiceIsDeclaredAndAnswers() {
        Context app = RuntimeEnvironment.getApplication();
        // Querying by the execute action, limited to this package, checks the manifest
        // declaration: exactly one service must answer.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.firebase.jobdispatcher.ACTION_EXECUTE").setPackage(app.getPackageName()), 0);
        assertEquals(1, found.size());
        assertEquals(MyJobService.class.getName(), found.get(0).serviceInfo.name);

        MyJobService service = Robolectric.setupService(MyJobService.class);
        // An empty anonymous implementation is enough because the interface has no methods.
        JobParameters params = new JobParameters() { };
        // Both callbacks answer false: no work is left running, and no retry is asked for.
        assertFalse(service.onStartJob(params));
        assertFalse(service.onStopJob(params));
    }

    // ---- helpers ----

    private static String id(String reply, String key) {
        // A parse error or a missing key becomes an AssertionError that names the key and the raw
        // reply, so a failing seed call shows the server's answer.
        try {
            return new JSONObject(reply).getString(key);
        } catch (Exception e) {
            throw new AssertionError("no " + key + " in " + reply);
        }
    }

    private String newDiary(String uid, String title) {
        return id(post("diary/create", "firebase_uid", uid, "title", title, "specie", "Lasius niger"), "diary_id");
    }

    private String newDay(String uid) {
        // Each call creates a new diary titled "Colony" to hold the day, so every newDay also adds
        // one diary to that user.
        String diary = newDiary(uid, "Colony");
        return id(post("day/create", "firebase_uid", uid, "diary_id", diary, "title", "Day one", "day", "1",
                "fecha", "01/05/2024"), "day_id");
    }

    /** Lets the main looper's clock run on so that pending layout and menu work is done. */
    private void frame() {
        // 100 ms of looper time lets queued posts and delayed callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The shown row of the activity's recycler_view that holds a TextView with this text, or null. */
    private View row(android.app.Activity a, String text) {
        // The frame comes first, so rows bound from a reply that just arrived are laid out. Only
        // attached children are searched, so a row scrolled off screen gives null.
        frame();
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        // The null check covers a layout whose recycler_view is not there yet; the result is then
        // null.
        for (int i = 0; rv != null && i < rv.getChildCount(); i++)
            if (hasText(rv.getChildAt(i), text)) return rv.getChildAt(i);
        return null;
    }

    private static boolean hasText(View v, String text) {
        // The whole text must match, so "mine 1" does not match "mine 12".
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Scrolls the list to its end and back, and checks every shown row on the way: the delete
     * button only on "mine" rows and the see-answers link only on rows the server gave replies.
     */
    private void checkRowsWhileScrolling(android.app.Activity a, int textId, int deleteId, int answersId) {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        List<String> seen = new ArrayList<>();
        // The list is scrolled down (1) and then back up (-1), 150 px a step. Each pass stops at
        // its end or after 200 steps, so a list that never ends cannot loop forever.
        for (int dir : new int[]{1, -1}) {
            for (int step = 0; step < 200 && rv.canScrollVertically(dir); step++) {
                rv.scrollBy(0, dir * 150);
                frame();
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View row = rv.getChildAt(i);
                    // The text view id differs between comment and reply rows, so the caller
                    // supplies it.
                    String text = ((TextView) row.findViewById(textId)).getText().toString();
                    seen.add(text);
                    assertEquals(text, text.startsWith("mine") ? View.VISIBLE : View.GONE,
                            row.findViewById(deleteId).getVisibility());
                    if (answersId != 0) {
                        // Worked: for "mine 7" the part after the space is "7", and 7 % 3 = 1, so
                        // the link must be GONE; for "theirs 6", 6 % 3 = 0, so it must be VISIBLE.
                        int n = Integer.parseInt(text.substring(text.indexOf(' ') + 1));
                        assertEquals(text, n % 3 == 0 ? View.VISIBLE : View.GONE,
                                row.findViewById(answersId).getVisibility());
                    }
                }
            }
        }
        // 29 is 11101 in binary, with four bits, so its row reads "theirs 29". It is the last row,
        // and seeing it proves the downward pass reached the end.
        assertTrue("the list did not scroll", seen.contains("theirs 29"));
    }
}
