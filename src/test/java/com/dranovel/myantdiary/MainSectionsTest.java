/*
 * Exercises ActivityMain end to end in Robolectric against the local server of AppTestBase:
 * bottom-navigation sections, the toolbar menu, the avatar icon, device topic registration, the ad
 * and level-up dialogs, and the paged lists under home, diaries and updates. Tests seed accounts
 * and diaries through signIn, diary and post before building the activity. They then navigate with
 * openSection and tab, reach rows with row, and read started intents with nextStarted. Paging
 * tests attach a RequestQueue listener through countRequests before stopping the server, so that a
 * failed next page can be shown to be requested again when its last row is bound again.
 */
package com.dranovel.myantdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import com.android.volley.RequestQueue;

import localserver.Store;

/** The main screen, its sections and tabs, device registration and its popups. */
public class MainSectionsTest extends AppTestBase {

    // ---- main screen: sections, menu, avatar, exit ----

    @Test
    public void mainOpensOnHomeAndEachNavigationItemShowsItsSection() {
        signIn("nav");
        ActivityMain main = openMain();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(section(main) instanceof FragmentInicio);
        assertEquals(main.getString(R.string.str_inicio), toolbar.getTitle().toString());

        // Each row holds a nav item id, the fragment class it must show and the toolbar title it
        // must set. The list ends on nav_inicio, so the return to home after leaving it is checked
        // too.
        Object[][] items = {
                {R.id.nav_crear, FragmentCrearDiario.class, R.string.str_crear_diario},
                {R.id.nav_mis_diarios, FragmentMisDiarios.class, R.string.my_diaries},
                {R.id.nav_diarios, FragmentDiariosMain.class, R.string.str_diarios},
                {R.id.nav_actualizaciones, FragmentActualizaciones.class, R.string.str_actualizaciones},
                {R.id.nav_inicio, FragmentInicio.class, R.string.str_inicio}};
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        for (Object[] item : items) {
            nav.setSelectedItemId((Integer) item[0]);
            waitFor(() -> ((Class<?>) item[1]).isInstance(section(main)));
            assertEquals(main.getString((Integer) item[2]), toolbar.getTitle().toString());
            // The two tabbed sections must also have their first tab's fragment resumed with a
            // view, not only the section itself.
            if (item[1] == FragmentDiariosMain.class) assertNotNull(tab(section(main), 0, FragmentDiarios.class));
            if (item[1] == FragmentActualizaciones.class) assertNotNull(tab(section(main), 0, FragmentNoticias.class));
        }
    }

    @Test
    public void toolbarMenuOpensProfileAndSettingsAndLogsOut() {
        signIn("menu");
        ActivityMain main = openMain();
        shadowOf(main).clickMenuItem(R.id.action_perfil);
        assertEquals(ActivityMiPerfil.class.getName(), nextStarted(main).getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_ajustes);
        assertEquals(ActivityAjustes.class.getName(), nextStarted(main).getComponent().getClassName());
        // Logging out must clear the signed-in FirebaseAuth user and finish this activity, not
        // only start ActivityLogin.
        shadowOf(main).clickMenuItem(R.id.action_salir);
        assertEquals(ActivityLogin.class.getName(), nextStarted(main).getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theAvatarBecomesTheAccountIconEvenWhenItArrivesBeforeTheMenu() {
        signIn("avatar");
        // Stopping the controller at start() keeps resume and the toolbar menu from being created.
        // The icon must still land on action_cuenta once the menu exists later.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).create().start();
        settle();   // the avatar is fetched and decoded while the toolbar menu does not exist yet
        ActivityMain main = controller.postCreate(null).resume().visible().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_cuenta) != null
                && toolbar.getMenu().findItem(R.id.action_cuenta).getIcon() instanceof BitmapDrawable);
    }

    @Test
    public void fragmentExtraOneOpensMyDiariesAndStillShowsTheAd() throws Exception {
        signIn("extra");
        server.data().put("ads", new JSONArray().put(new JSONObject()
                .put("id", 8).put("imagen", "files/default.png").put("enlace", "https://example.com/shop")));
        // The string extra fragment = "1" makes the main screen open on My diaries instead of
        // home. The ad dialog must still appear with that first section.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivityMain.class)
                .putExtra("fragment", "1");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        waitFor(() -> section(main) instanceof FragmentMisDiarios);
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.nav_mis_diarios, nav.getSelectedItemId());
        assertEquals(main.getString(R.string.my_diaries), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnEnlace));
    }

    // ---- device registration ----

    @Test
    public void deviceRegistrationSubscribesToTheTopicsOfItsReply() throws Exception {
        String author = signIn("author");
        String diaryId = diary(author, "Followed colony", "Lasius niger");
        String authorId = String.valueOf(server.store().accountByUid(author).id);
        String me = signIn("device");
        post("diary/follow", "firebase_uid", me, "diary_id", diaryId);
        post("account/follow", "firebase_uid", me, "user_id", authorId);
        post("account/country", "firebase_uid", me, "country", "es");
        post("account/notifications", "firebase_uid", me, "news", "0");
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        // Topics are cleared and news-ES is subscribed beforehand. Every expected topic can then
        // only come from the registration reply, and news-ES has to be removed because the account
        // turned news off. The country sent as "es" is expected in the topic as "ES".
        for (String t : new String[]{"main", "diary-" + diaryId, "user-" + authorId, "offers-ES"}) fm.unsubscribeFromTopic(t);
        fm.subscribeToTopic("news-ES");

        ActivityMain main = openMain();
        waitFor(() -> fm.getTopics().contains("main"));
        // The token saved under device_token in myPrefs must equal the one the server stored for
        // the account. Waiting on the "main" topic first lets registration finish.
        String token = main.getSharedPreferences("myPrefs", Activity.MODE_PRIVATE).getString("device_token", "");
        assertEquals(token, server.store().accountByUid(me).deviceToken);
        assertTrue(fm.getTopics().contains("diary-" + diaryId));
        assertTrue(fm.getTopics().contains("user-" + authorId));
        assertTrue(fm.getTopics().contains("offers-ES"));
        assertTrue("news is off: unsubscribed", !fm.getTopics().contains("news-ES"));
    }

    // ---- ad and level-up popups ----

    @Test
    public void adClickIsRecordedThenClosingShowsTheLevelUpPopup() throws Exception {
        String me = signIn("ads");
        server.data().put("ads", new JSONArray().put(new JSONObject()
                .put("id", 7).put("imagen", "files/default.png").put("enlace", "https://example.com/shop")));
        // The points entry is keyed by the account's email in the server data. It sets the level
        // the popup must report.
        server.data().put("accounts", new JSONObject().put(server.store().accountByUid(me).email,
                new JSONObject().put("points", 100)));   // level 7, last level shown 1

        ActivityMain main = openMain();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog ad = ShadowDialog.getLatestDialog();
        ad.findViewById(R.id.btnEnlace).performClick();
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/shop", view.getDataString());
        // The click is recorded by a request to the server, so its count under ad id "7" is
        // awaited rather than checked at once.
        waitFor(() -> server.store().adClicks("7") == 1);

        ad.findViewById(R.id.btnCerrar).performClick();
        // The level-up popup must be a different dialog from the ad, and it appears only after the
        // ad is closed.
        waitFor(() -> ShadowDialog.getLatestDialog() != ad && ShadowDialog.getLatestDialog().isShowing());
        Dialog level = ShadowDialog.getLatestDialog();
        assertEquals(String.format(main.getString(R.string.now_you_are_level), 7),
                ((TextView) level.findViewById(R.id.tvNivelActual)).getText().toString());
        // From level 1 to 7: text blocks 2, image blocks 2, one YouTube block
        assertEquals(View.VISIBLE, level.findViewById(R.id.layout_desbloqueos).getVisibility());
        // Three rows, one per kind of unlocked block, not one per block: 2 + 2 + 1 blocks give 3
        // children.
        assertEquals(3, ((LinearLayout) level.findViewById(R.id.desbloqueos)).getChildCount());
    }

    // ---- home ----

    @Test
    public void homeListsTrendingDiariesAndATapOpensTheDiary() {
        String author = signIn("author");
        String diaryId = diary(author, "Trending colony", "Messor barbarus");
        signIn("reader");
        ActivityMain main = openMain();
        RecyclerView list = list(section(main));
        // Only the one diary that has a day is trending, so exactly one row is expected.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        View row = row(list, 0);
        assertEquals("Trending colony", ((TextView) row.findViewById(R.id.card_titulo)).getText().toString());
        row.findViewById(R.id.card_container).performClick();
        Intent open = nextStarted(main);
        assertEquals(ActivityDias.class.getName(), open.getComponent().getClassName());
        assertEquals(diaryId, open.getStringExtra("Diario"));
    }

    // ---- browse diaries ----

    @Test
    public void diarySearchListsTheMatchingDiaryAndATapOpensIt() {
        String author = signIn("author");
        diary(author, "Garden colony", "Lasius niger");
        String messor = diary(author, "Harvester nest", "Messor barbarus");
        signIn("searcher");
        ActivityMain main = openMain();
        FragmentDiarios diarios = tab(openSection(main, R.id.nav_diarios), 0, FragmentDiarios.class);
        RecyclerView list = list(diarios);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Binding the last row asks for the next page. Settling lets that empty reply arrive
        // before the search, so it cannot mix into the search results.
        row(list, 1);   // the last row asks for the next page, which is empty
        settle();

        SearchView search = diarios.getView().findViewById(R.id.diarios_searchview);
        search.setQuery("messor", true);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // After the first match, settle runs any late reply, and the count is checked again so
        // that a second row arriving later would fail the test.
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("Harvester nest", ((TextView) row.findViewById(R.id.card_titulo)).getText().toString());
        row.findViewById(R.id.card_container).performClick();
        Intent open = nextStarted(main);
        assertEquals(ActivityDias.class.getName(), open.getComponent().getClassName());
        assertEquals(messor, open.getStringExtra("Diario"));
    }

    @Test
    public void aSearchRunsAfterAnEmptyFirstList() {
        String author = signIn("author");
        signIn("searcher");
        ActivityMain main = openMain();
        FragmentDiarios diarios = tab(openSection(main, R.id.nav_diarios), 0, FragmentDiarios.class);
        settle();   // no diary yet: the first list is empty
        // The diary is created only after the first list came back empty. A result from the search
        // therefore shows that searching still runs once paging has met an empty list.
        diary(author, "Harvester nest", "Messor barbarus");
        ((SearchView) diarios.getView().findViewById(R.id.diarios_searchview)).setQuery("messor", true);
        RecyclerView list = list(diarios);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    // ---- followed diaries ----

    @Test
    public void followedTabListsTheDiaryTheUserFollows() {
        String author = signIn("author");
        diary(author, "Not followed", "Lasius niger");
        String followed = diary(author, "Followed nest", "Camponotus");
        String me = signIn("follower");
        post("diary/follow", "firebase_uid", me, "diary_id", followed);
        ActivityMain main = openMain();
        RecyclerView list = list(tab(openSection(main, R.id.nav_diarios), 1, FragmentDiariosSeguidos.class));
        // Waiting for at least one row, settling, then requiring exactly one catches the
        // unfollowed diary if it were listed later.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 1);
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Followed nest", ((TextView) row(list, 0).findViewById(R.id.card_titulo)).getText().toString());
    }

    // ---- top diaries and top users ----

    @Test
    public void topDiariesPutTheMostVisitedFirst() {
        String author = signIn("author");
        String visited = diary(author, "Busy nest", "Messor");
        diary(author, "Quiet nest", "Lasius niger");   // the newer one, first in any other order
        String me = signIn("visitor");
        // A single visit on the older diary must outrank the newer diary's place in the list.
        post("day/visit", "firebase_uid", me, "diary_id", visited, "index", "0");
        ActivityMain main = openMain();
        RecyclerView list = list(tab(openSection(main, R.id.nav_diarios), 2, FragmentTopDiarios.class));
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("Busy nest", ((TextView) row(list, 0).findViewById(R.id.card_titulo)).getText().toString());
    }

    @Test
    public void aTopPageThatFailedIsAskedForAgain() throws Exception {
        String me = signIn("visitor");
        // Ten diaries fill the first page exactly, so binding row 9 is what asks for page 2.
        for (int i = 0; i < 10; i++) diary(me, "Nest " + i, "Messor");
        ActivityMain main = openMain();
        RecyclerView list = list(tab(openSection(main, R.id.nav_diarios), 2, FragmentTopDiarios.class));
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // Counting starts after the first page loaded, so only page-2 requests are counted. Two
        // means the failed page was asked for again rather than treated as the end.
        AtomicInteger pages = countRequests("orderBy=visitas");
        server.stop();         // no network
        row(list, 9);          // the last row asks for page 2, which fails
        settle();
        // notifyDataSetChanged makes the last row bind again, and that bind is what triggers the
        // repeated request.
        list.getAdapter().notifyDataSetChanged();
        row(list, 9);          // binding it again asks once more
        settle();
        assertEquals(2, pages.get());
    }

    @Test
    public void followFromTheTopUsersPopupIsHeldByTheServer() {
        String author = signIn("author");
        diary(author, "Points nest", "Messor");   // points put the author first
        Store.Account authorAccount = server.store().accountByUid(author);
        String me = signIn("fan");
        // Unsubscribing first makes the later topic assertion show that following from the popup
        // subscribed to the user's topic.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("user-" + authorAccount.id);
        ActivityMain main = openMain();
        RecyclerView list = list(tab(openSection(main, R.id.nav_diarios), 3, FragmentTopUsuarios.class));
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        View row = row(list, 0);
        assertEquals(authorAccount.name, ((TextView) row.findViewById(R.id.card_user_username)).getText().toString());
        row.findViewById(R.id.card_container).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(authorAccount.name, ((TextView) popup.findViewById(R.id.popup_username)).getText().toString());
        Button follow = popup.findViewById(R.id.btnfollow);
        follow.performClick();
        // The button text changes only after the server reply, hence the wait before checking the
        // server's following list.
        waitFor(() -> main.getString(R.string.followed).equals(follow.getText().toString()));
        assertTrue(server.store().accountByUid(me).following.contains(authorAccount.id));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("user-" + authorAccount.id));

        popup.findViewById(R.id.txtclose).performClick();
        row.findViewById(R.id.card_container).performClick();   // the popup again shows the follow
        Button again = ShadowDialog.getLatestDialog().findViewById(R.id.btnfollow);
        assertEquals(main.getString(R.string.followed), again.getText().toString());
        again.performClick();   // an unfollow whose reply comes after the user left the section
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_inicio);
        section(main);
        waitFor(() -> !server.store().accountByUid(me).following.contains(authorAccount.id));
        settle();
    }

    @Test
    public void topUsersPagingGoesOnAfterADroppedOrFailedPage() throws Exception {
        for (int i = 0; i < 21; i++) signIn("user" + i);   // a first page of 20 and one more
        ActivityMain main = openMain();
        Fragment diarios = openSection(main, R.id.nav_diarios);
        RecyclerView list = list(tab(diarios, 3, FragmentTopUsuarios.class));
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A fresh holder bound at position 19 asks for page 2 without scrolling. The tab is then
        // left before the reply comes.
        adapter.bindViewHolder(adapter.createViewHolder(list, 0), 19);   // asks for page 2
        tab(diarios, 0, FragmentDiarios.class);   // and the tab's view is gone before it comes
        settle();
        RecyclerView again = list(tab(diarios, 3, FragmentTopUsuarios.class));
        // Reaching 21 rows after coming back shows that paging went on although page 2's reply
        // arrived when the tab had no view.
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getItemCount() == 21);

        AtomicInteger requests = countRequests("account/list");
        server.stop();   // the next page fails: no connection
        // Each pass rebinds row 20 and settles. Exactly two account/list requests mean each failed
        // page is asked for once per bind, neither blocked nor repeated.
        for (int pass = 0; pass < 2; pass++) {
            again.getAdapter().notifyDataSetChanged();
            row(again, 20);
            settle();
        }
        assertEquals(2, requests.get());
    }

    // ---- news and notifications ----

    @Test
    public void notificationAndNewsRowsOpenTheirTargets() throws Exception {
        // The first item has a link and the second only a creation time, so two rows are expected,
        // and only the first has a link to open.
        server.data().put("news", new JSONArray().put(new JSONObject()
                .put("titulo", "New season").put("description", "Queens fly").put("link", "https://example.com/news"))
                .put(new JSONObject().put("titulo", "Old season").put("created_at", "2024-01-02T10:00:00Z")));
        String me = signIn("notified");
        String follower = signIn("newfollower");
        String followerId = String.valueOf(server.store().accountByUid(follower).id);
        // The follow of me by newfollower is what creates the new_follower notification that this
        // test later reads.
        post("account/follow", "firebase_uid", follower, "user_id", String.valueOf(server.store().accountByUid(me).id));
        // The last signIn made newfollower the current user, so the test switches back to me
        // before opening the main screen.
        signInAs(me);

        ActivityMain main = openMain();
        Fragment updates = openSection(main, R.id.nav_actualizaciones);
        RecyclerView news = list(tab(updates, 0, FragmentNoticias.class));
        waitFor(() -> news.getAdapter() != null && news.getAdapter().getItemCount() == 2);
        row(news, 0).findViewById(R.id.card_container).performClick();
        Intent link = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/news", link.getDataString());

        RecyclerView notifications = list(tab(updates, 1, FragmentNotificaciones.class));
        waitFor(() -> notifications.getAdapter() != null && notifications.getAdapter().getItemCount() == 1);
        View row = row(notifications, 0);
        assertEquals(main.getString(R.string.new_follower),
                ((TextView) row.findViewById(R.id.card_notification_titulo)).getText().toString());
        row.findViewById(R.id.card_container).performClick();
        Intent profile = nextStarted(main);
        assertEquals(ActivityPerfil.class.getName(), profile.getComponent().getClassName());
        // The notification row passes the follower's account id, as a string, to ActivityPerfil
        // under user_id.
        assertEquals(followerId, profile.getStringExtra("user_id"));
    }

    @Test
    public void aFailedNextPageOfNewsOrNotificationsIsAskedForAgain() throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < 10; i++) items.put(new JSONObject().put("titulo", "News " + i));
        server.data().put("news", items);
        String author = signIn("author");
        String me = signIn("reader");
        post("account/follow", "firebase_uid", me, "user_id", String.valueOf(server.store().accountByUid(author).id));
        // Ten diaries by a followed author give ten notifications, a full first page like the ten
        // news items.
        for (int i = 0; i < 10; i++) post("diary/create", "firebase_uid", author, "title", "Colony " + i, "specie", "Messor");

        ActivityMain main = openMain();
        Fragment updates = openSection(main, R.id.nav_actualizaciones);
        RecyclerView news = list(tab(updates, 0, FragmentNoticias.class));
        RecyclerView notifications = list(tab(updates, 1, FragmentNotificaciones.class));
        waitFor(() -> news.getAdapter() != null && news.getAdapter().getItemCount() == 10
                && notifications.getAdapter() != null && notifications.getAdapter().getItemCount() == 10);
        AtomicInteger newsRequests = countRequests("news/list");
        AtomicInteger notificationRequests = countRequests("notification/list");
        server.stop();   // the next pages fail: no connection
        for (int pass = 0; pass < 2; pass++) {
            for (RecyclerView list : new RecyclerView[]{news, notifications}) {
                list.getAdapter().notifyDataSetChanged();
                // Both lists rebind their last row in the same pass and settle once after both, so
                // each pass queues one request per list.
                row(list, 9);
            }
            settle();
        }
        assertEquals(2, newsRequests.get());
        assertEquals(2, notificationRequests.get());
    }

    @Test
    public void aRecycledNewsRowWithoutLinkDropsTheEarlierListener() throws Exception {
        server.data().put("news", new JSONArray()
                .put(new JSONObject().put("titulo", "Linked").put("description", "a").put("link", "https://example.com/a")
                        .put("created_at", "2024-01-02 10:00:00"))
                .put(new JSONObject().put("titulo", "Plain").put("description", "b").put("link", JSONObject.NULL)
                        .put("created_at", "2024-01-01 10:00:00")));
        signIn("recycled");
        ActivityMain main = openMain();
        RecyclerView news = list(tab(openSection(main, R.id.nav_actualizaciones), 0, FragmentNoticias.class));
        waitFor(() -> news.getAdapter() != null && news.getAdapter().getItemCount() == 2);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) news.getAdapter();
        // One holder is bound twice so the same card is reused: first for the linked row, then for
        // the row whose link is JSON null.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(news, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);   // the same card, reused for the row with no link
        settle();
        // Any intent queued so far is consumed, so the final check sees only what this click
        // starts.
        shadowOf(main).getNextStartedActivity();
        holder.itemView.findViewById(R.id.card_container).performClick();
        // Null means the listener set for the linked row no longer fires on the reused card.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---- error paths of these screens ----

    @Test
    public void anAccountTheServerDoesNotKnowIsSentToLogin() {
        // The account exists only in FirebaseAuth; the local server has no account for it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("unknown-" + System.nanoTime() + "@example.com", "password123");
        ActivityMain main = openMain();
        Intent login = nextStarted(main);
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task when login starts, so back cannot return to the
        // main screen.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void anEmptyPageEndsPaging() throws Exception {
        String me = signIn("empty");
        ActivityMain main = openMain();
        TextView sinTendencias = section(main).getView().findViewById(R.id.inicio_sin_tendencias);
        waitFor(() -> sinTendencias.getVisibility() == View.VISIBLE);   // an empty first page says so

        for (int i = 0; i < 10; i++) diary(me, "Colony " + i, "Lasius niger");   // exactly one page of 10
        // Counting starts before home is reopened, so the two counted requests are the reloaded
        // first page and the empty page 2.
        AtomicInteger trendRequests = countRequests("diary/trends");
        // Leaving home and selecting it again rebuilds the home list, so it loads the ten new
        // diaries.
        openSection(main, R.id.nav_actualizaciones);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_inicio);
        waitFor(() -> section(main) instanceof FragmentInicio && section(main).getView() != null);
        RecyclerView home = list(section(main));
        waitFor(() -> home.getAdapter() != null && home.getAdapter().getItemCount() == 10);
        row(home, 9);          // the last row asks for page 2: []
        settle();
        home.getAdapter().notifyDataSetChanged();
        row(home, 9);          // binding the last row again asks for nothing more
        settle();
        assertEquals(2, trendRequests.get());
        assertEquals(10, home.getAdapter().getItemCount());
        // The empty-state text is hidden once rows exist, even though the last page came back
        // empty.
        assertEquals(View.GONE, section(main).getView().findViewById(R.id.inicio_sin_tendencias).getVisibility());
    }

    // ---- helpers ----

    private ActivityMain openMain() {
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    private static Fragment section(ActivityMain main) {
        // Pending transactions are run first so that the fragment of a just-selected nav item is
        // found by findFragmentById.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private Fragment openSection(ActivityMain main, int navItem) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(navItem);
        // Home is shown at start, so excluding FragmentInicio keeps it from being taken for the
        // new section before the switch lands.
        waitFor(() -> section(main) != null && section(main).getView() != null
                && section(main).getClass() != FragmentInicio.class);
        return section(main);
    }

    /** Selects tab index of a tabbed section, as a tap on it does, and returns the fragment it shows (the resumed one). */
    private <T extends Fragment> T tab(Fragment tabbed, int index, Class<T> type) {
        // Only two tab layouts are chosen between: any fragment other than FragmentDiariosMain is
        // read as the updates section.
        TabLayout tabs = tabbed.getView().findViewById(tabbed instanceof FragmentDiariosMain ? R.id.tabs_diarios : R.id.tabs_actualizaciones);
        tabs.getTabAt(index).select();
        // find returns only a resumed child, so an earlier tab still held by the child fragment
        // manager is not returned. The view check makes list() usable at once.
        waitFor(() -> find(tabbed, type) != null && find(tabbed, type).getView() != null);
        return find(tabbed, type);
    }

    private static <T extends Fragment> T find(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments())
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
        return null;
    }

    private static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.recycler_view);
    }

    /** The row view at a position, scrolled to as a user does. */
    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // The holder is awaited because scrollToPosition lays out later. Binding that row is what
        // triggers the next-page request in the paging tests.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent nextStarted(Activity activity) {
        // Peek waits without consuming, then get removes the intent, so each intent is returned
        // once and a later call waits for the next one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A diary of that owner with one day (trends list only diaries that have days); returns its id. */
    private String diary(String ownerUid, String title, String specie) {
        try {
            // The diary/create reply is JSON carrying the new diary_id, which the day request and
            // the callers both need.
            String id = new JSONObject(post("diary/create", "firebase_uid", ownerUid, "title", title, "specie", specie))
                    .getString("diary_id");
            post("day/create", "firebase_uid", ownerUid, "diary_id", id, "title", "Day one", "day", "1", "fecha", "01/01/2024");
            return id;
        } catch (Exception e) {
            // Checked JSON errors are rethrown unchecked so tests can call this helper without
            // throws clauses.
            throw new RuntimeException(e);
        }
    }

    /** Signs the auth stand-in back in as an account made earlier by signIn. */
    private void signInAs(String uid) {
        String email = server.store().accountByUid(uid).email;
        // Signing out first makes the sign-in replace the current user, and the assert confirms
        // the uid now matches.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "password123");
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
    }

    /** Counts the requests the app queues whose URL holds the path. */
    private AtomicInteger countRequests(String path) throws Exception {
        // requestQueue is a private field of MySingleton, read by reflection so the listener sees
        // each request the app adds through that instance.
        Field queue = MySingleton.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        AtomicInteger count = new AtomicInteger();
        ((RequestQueue) queue.get(MySingleton.getInstance(org.robolectric.RuntimeEnvironment.getApplication())))
                .addRequestEventListener((request, event) -> {
                    // Only REQUEST_QUEUED is counted, so each request counts once however it ends,
                    // even against a stopped server. The path is matched as a substring of the
                    // URL, so it must be specific enough.
                    if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains(path)) count.incrementAndGet();
                });
        return count;
    }
}
