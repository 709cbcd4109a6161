/*
 * Drives the sign-in screens end to end against the per-test local server from AppTestBase. Each
 * test starts activities from intents, types into fields and clicks buttons, then asserts which
 * screen was started next, with which extras, and what the server's store holds. Helpers create
 * server accounts, build splash, login or link intents, wait for the next started activity, and
 * compare a field's error text with an expected string. Field-check tests run tables of rows with
 * one wrong input each, then use settle to confirm nothing reached the server or opened a screen.
 */
package com.dranovel.myantdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import localserver.Store;

/** Links and notifications through login, email and Google login, registration, password reset. */
public class AuthJobsTest extends AppTestBase {

    // ---- links and notifications open their screen ----

    @Test
    public void signedOutNotificationTapReachesOfferAfterLogin() {
        // account creates only the server account, and the base class signed Firebase out, so the
        // splash has to route through login.
        String email = account("walker");
        Map<String, String> data = new HashMap<>();
        data.put("openActivity", "oferta");
        data.put("value", "5");
        ServiceMessaging service = Robolectric.buildService(ServiceMessaging.class).create().get();
        service.onMessageReceived(new RemoteMessage(data, "A new offer"));
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tap intent is read from notification 0's content PendingIntent, so the test checks
        // what a tap would actually launch.
        Intent tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();

        // The target has to survive the detour: login is started first, and only after the
        // credentials are entered does the offer screen open with ID_oferta 5.
        Intent login = next(buildSplash(tap));
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        Intent target = logIn(login, email, "password123");
        assertEquals(ActivityOferta.class.getName(), target.getComponent().getClassName());
        assertEquals("5", target.getStringExtra("ID_oferta"));
    }

    @Test
    public void signedOutLinksReachTheirScreensAfterLogin() {
        String email = account("reader");
        // Each row holds the link query, the expected screen, then pairs of extra name and
        // expected value; the day link adds a second pair.
        String[][] cases = {
                {"?user=4", ActivityPerfil.class.getName(), "user_id", "4"},
                {"?diary=3", ActivityDias.class.getName(), "Diario", "3"},
                {"?diary=3&day=2", ActivityDia.class.getName(), "idDiario", "3", "position", "2"}};
        for (String[] c : cases) {
            // The previous row's login left a user signed in, so each row starts signed out again.
            FirebaseAuth.getInstance().signOut();
            Intent login = next(buildSplash(link(c[0])));
            assertEquals(c[0], ActivityLogin.class.getName(), login.getComponent().getClassName());
            Intent target = logIn(login, email, "password123");
            assertEquals(c[0], c[1], target.getComponent().getClassName());
            // Starting at index 2 in steps of 2 walks the name/value pairs, and the query serves
            // as the failure message so a mismatch names its row.
            for (int i = 2; i < c.length; i += 2) assertEquals(c[0], c[i + 1], target.getStringExtra(c[i]));
        }
    }

    @Test
    public void signedInLinkOpensTheDayDirectly() {
        // With a Firebase user already present, the splash skips login and opens the day screen
        // straight from the link.
        signIn("reader");
        Intent target = next(buildSplash(link("?diary=3&day=2")));
        assertEquals(ActivityDia.class.getName(), target.getComponent().getClassName());
        assertEquals("3", target.getStringExtra("idDiario"));
        assertEquals("2", target.getStringExtra("position"));
    }

    // ---- email login ----

    @Test
    public void emailLoginReachesMain() {
        String email = account("digger");
        // An account not yet in Firebase: login-antiguo, then a Firebase account is created.
        Intent first = logIn(loginIntent(), email, "password123");
        assertEquals(ActivityMain.class.getName(), first.getComponent().getClassName());
        String uid = FirebaseAuth.getInstance().getUid();
        assertNotNull(uid);
        // The uid Firebase created has been written to the server account through updateuid.
        assertEquals(uid, server.store().accountByEmail(email).firebaseUid);

        // Now "User using firebase": a Firebase sign-in into the same account.
        FirebaseAuth.getInstance().signOut();
        Intent second = logIn(loginIntent(), email, "password123");
        assertEquals(ActivityMain.class.getName(), second.getComponent().getClassName());
        // Getting the same uid back shows that the second path signs into the existing Firebase
        // user rather than creating another.
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
    }

    @Test
    public void emailLoginWhoseUidUpdateFailsClosesItsDialog() throws Exception {
        String email = account("digger");
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, loginIntent()).setup().get();
        // The queue is reached by reflection; getInstance caches one instance, so this is the
        // queue the activity's requests will use.
        Field queue = MySingleton.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(MySingleton.getInstance(login))).addRequestEventListener((request, event) -> {
            // Stopping the server as soon as the updateuid request is queued makes that request
            // fail after the earlier login steps have succeeded.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("updateuid")) server.stop();
        });
        text(login, R.id.etLoginEmail, email);
        text(login, R.id.etLoginPassword, "password123");
        login.findViewById(R.id.btnLogin).performClick();
        // The toast marks the error path; after it, the progress dialog must be closed and no
        // screen started.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse("dialog dismissed", ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginFieldChecks() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, loginIntent()).setup().get();
        // Rows are email, password, the field expected to show the error, and its string resource;
        // a@b is expected to get the same message as an empty email.
        Object[][] cases = {
                {"", "password123", R.id.etLoginEmail, R.string.please_email},
                {"a@b", "password123", R.id.etLoginEmail, R.string.please_email},
                {"a@b.com", "", R.id.etLoginPassword, R.string.please_password}};
        for (Object[] c : cases) {
            // Errors left by the previous row are cleared so each row's assertion sees only its
            // own.
            clearErrors(login, R.id.etLoginEmail, R.id.etLoginPassword);
            text(login, R.id.etLoginEmail, (String) c[0]);
            text(login, R.id.etLoginPassword, (String) c[1]);
            login.findViewById(R.id.btnLogin).performClick();
            assertError(login, c);
        }
        // settle lets any request that might have been queued run before the test checks that no
        // progress dialog was ever shown.
        settle();
        assertNull("no credentials check was started", ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // ---- Google login ----

    @Test
    public void googleLoginReachesMain() {
        account("queen");
        get("/r/queen");
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, loginIntent()).setup().get();
        ((ViewGroup) login.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());

        String email = "ant-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // The result is fed back as if the Google screen had returned it, with a fresh email and a
        // long display name.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_EMAIL, email)
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ant Keeper Number One Two Three"));
        Intent target = next(login);
        assertEquals(ActivityMain.class.getName(), target.getComponent().getClassName());
        Store.Account a = server.store().accountByEmail(email);
        // Worked example: removing the spaces gives AntKeeperNumberOneTwoThree, 26 characters, and
        // keeping the first 24 leaves AntKeeperNumberOneTwoThr.
        assertEquals("spaces removed, cut to 24", "AntKeeperNumberOneTwoThr", a.name);
        assertEquals(FirebaseAuth.getInstance().getUid(), a.firebaseUid);
        assertEquals("queen", a.referredBy);
    }

    // ---- registration ----

    @Test
    public void registrationReachesLogin() {
        account("queen");
        get("/r/queen");
        ActivityRegistro reg = Robolectric.buildActivity(ActivityRegistro.class).setup().get();
        TextView referral = reg.findViewById(R.id.etReferral);
        // The referral field is filled only after the looper runs, so the test waits for queen to
        // appear and then requires the field to be locked.
        waitFor(() -> "queen".equals(referral.getText().toString()));
        assertFalse(referral.isEnabled());

        String email = "worker-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        fillRegistration(reg, "worker", email, email, "password123", "password123", true);
        reg.findViewById(R.id.btnRegister).performClick();
        Intent target = next(reg);
        assertEquals(ActivityLogin.class.getName(), target.getComponent().getClassName());
        Store.Account a = server.store().accountByEmail(email);
        assertEquals("worker", a.name);
        assertEquals("queen", a.referredBy);
        assertEquals("updateuid got firebase_uid", FirebaseAuth.getInstance().getUid(), a.firebaseUid);
    }

    @Test
    public void registrationFieldChecks() {
        ActivityRegistro reg = Robolectric.buildActivity(ActivityRegistro.class).setup().get();
        String ok = "w@example.com";
        // Each row holds user, email, repeated email, password, confirmation and the terms box,
        // then the field that must show the error and its message; the last row expects the
        // literal text Error on the checkbox.
        Object[][] cases = {
                {"", ok, ok, "password123", "password123", true, R.id.etUsername, R.string.please_user},
                {"worker", "", "", "password123", "password123", true, R.id.etEmail, R.string.please_email},
                {"worker", "not-an-email", "not-an-email", "password123", "password123", true, R.id.etEmail, R.string.email_not_valid},
                {"worker", ok, "x@example.com", "password123", "password123", true, R.id.etEmailRepeat, R.string.email_not_match},
                {"worker", ok, ok, "", "password123", true, R.id.etPassword, R.string.please_password},
                {"worker", ok, ok, "password123", "", true, R.id.etConfirmPassword, R.string.please_confirm_password},
                {"worker", ok, ok, "short", "short", true, R.id.etPassword, R.string.please_8characters},
                {"worker", ok, ok, "password123", "password124", true, R.id.etConfirmPassword, R.string.passwords_not_match},
                {"worker", ok, ok, "password123", "password123", false, R.id.registroTerminos, "Error"}};
        for (Object[] c : cases) {
            clearErrors(reg, R.id.etUsername, R.id.etEmail, R.id.etEmailRepeat, R.id.etPassword,
                    R.id.etConfirmPassword, R.id.registroTerminos);
            fillRegistration(reg, (String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4], (Boolean) c[5]);
            reg.findViewById(R.id.btnRegister).performClick();
            // Only user and email are passed as inputs, just to label a failing row, together with
            // the field and message from indexes 6 and 7.
            assertError(reg, new Object[]{c[0], c[1], c[6], c[7]});
        }
        settle();
        // No row passed validation, so the shared email never reached the server.
        assertNull("nothing was sent", server.store().accountByEmail(ok));
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    // ---- password reset ----

    @Test
    public void passwordResetInThreeStepsThenLoginReachesMain() {
        // An account made on the register screen, so Firebase already knows it.
        String email = "sleeper-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        ActivityRegistro reg = Robolectric.buildActivity(ActivityRegistro.class).setup().get();
        fillRegistration(reg, "sleeper", email, email, "password123", "password123", true);
        reg.findViewById(R.id.btnRegister).performClick();
        next(reg);
        // Registration leaves the new user signed in; signing out makes the reset run as a
        // signed-out user.
        FirebaseAuth.getInstance().signOut();

        ActivityRestablecerClave reset = Robolectric.buildActivity(ActivityRestablecerClave.class).setup().get();
        text(reset, R.id.etEmail, email);
        reset.findViewById(R.id.btnSendCode).performClick();
        // Once the server answers, sending the code swaps the send button for the verify button.
        waitFor(() -> reset.findViewById(R.id.btnVerify).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, reset.findViewById(R.id.btnSendCode).getVisibility());

        // The code is read straight from the server's store.
        String code = server.store().resetCode(email);
        assertNotNull(code);
        text(reset, R.id.etCodigo, code);
        reset.findViewById(R.id.btnVerify).performClick();
        waitFor(() -> reset.findViewById(R.id.btnChangePassword).getVisibility() == View.VISIBLE);

        text(reset, R.id.etEmailToken, email);
        text(reset, R.id.etPassword, "newpassword1");
        text(reset, R.id.etConfirmPassword, "newpassword1");
        reset.findViewById(R.id.btnChangePassword).performClick();
        Intent target = next(reset);
        assertEquals(ActivityLogin.class.getName(), target.getComponent().getClassName());
        // The server now holds the new password, and a fresh login with it must reach the main
        // screen.
        assertEquals("newpassword1", server.store().accountByEmail(email).password);
        assertEquals(ActivityMain.class.getName(), logIn(loginIntent(), email, "newpassword1").getComponent().getClassName());
    }

    @Test
    public void passwordResetFieldChecks() {
        String email = account("sleeper");
        // Requesting a code from the server directly and tapping tvHaveCode skips the send step
        // and goes straight to code entry.
        post("password/create", "email", email);
        ActivityRestablecerClave reset = Robolectric.buildActivity(ActivityRestablecerClave.class).setup().get();
        reset.findViewById(R.id.tvHaveCode).performClick();
        text(reset, R.id.etCodigo, server.store().resetCode(email));
        reset.findViewById(R.id.btnVerify).performClick();
        waitFor(() -> reset.findViewById(R.id.btnChangePassword).getVisibility() == View.VISIBLE);

        // Rows are email, password, confirmation, the field expected to show the error, and its
        // message; "short", at 5 characters, gets the 8-character message.
        Object[][] cases = {
                {"", "newpassword1", "newpassword1", R.id.etEmailToken, R.string.please_email},
                {"not-an-email", "newpassword1", "newpassword1", R.id.etEmailToken, R.string.email_not_valid},
                {email, "", "newpassword1", R.id.etPassword, R.string.please_password},
                {email, "newpassword1", "", R.id.etConfirmPassword, R.string.please_confirm_password},
                {email, "short", "short", R.id.etPassword, R.string.please_8characters},
                {email, "newpassword1", "newpassword2", R.id.etConfirmPassword, R.string.passwords_not_match}};
        for (Object[] c : cases) {
            clearErrors(reset, R.id.etEmailToken, R.id.etPassword, R.id.etConfirmPassword);
            text(reset, R.id.etEmailToken, (String) c[0]);
            text(reset, R.id.etPassword, (String) c[1]);
            text(reset, R.id.etConfirmPassword, (String) c[2]);
            reset.findViewById(R.id.btnChangePassword).performClick();
            assertError(reset, new Object[]{c[0], c[1], c[3], c[4]});
        }
        settle();
        // The password set at signup is unchanged, so none of the rows reached the server.
        assertEquals("password123", server.store().accountByEmail(email).password);
        assertNull(shadowOf(reset).getNextStartedActivity());
    }

    // ---- helpers ----

    /** A server account with password "password123" that Firebase does not know yet; returns its email. */
    private String account(String name) {
        String email = name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // The signup form goes to the server only, so Firebase has no user for this email until
        // the app logs in with it.
        post("auth/signup", "name", name, "email", email, "password", "password123",
                "password_confirmation", "password123");
        return email;
    }

    private Intent loginIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityLogin.class);
    }

    /** A shared link, opened on the screen that the manifest's link filter gives it to. */
    private Intent link(String query) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myantdiary.example/" + query))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity picks the activity whose intent filter matches a browsable view of this
        // address, and setClassName makes the intent explicit so that activity can be built from
        // it.
        return intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    private ActivitySplashScreen buildSplash(Intent intent) {
        return Robolectric.buildActivity(ActivitySplashScreen.class, intent).setup().get();
    }

    /** The next screen the activity starts, once its requests have answered. */
    private Intent next(Activity activity) {
        // peek leaves the intent queued while waiting, so the following get still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens login with the intent, types the credentials, taps login; returns the screen it opens. */
    private Intent logIn(Intent start, String email, String password) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, start).setup().get();
        text(login, R.id.etLoginEmail, email);
        text(login, R.id.etLoginPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        return next(login);
    }

    private void fillRegistration(Activity reg, String user, String email, String confirmEmail, String password,
                                  String confirm, boolean terms) {
        text(reg, R.id.etUsername, user);
        text(reg, R.id.etEmail, email);
        text(reg, R.id.etEmailRepeat, confirmEmail);
        text(reg, R.id.etPassword, password);
        text(reg, R.id.etConfirmPassword, confirm);
        ((CheckBox) reg.findViewById(R.id.registroTerminos)).setChecked(terms);
    }

    private static void text(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static void clearErrors(Activity a, int... ids) {
        for (int id : ids) ((TextView) a.findViewById(id)).setError(null);
    }

    /** c = {input, input, id of the field that must show the error, the error (string id or text)}. */
    private static void assertError(Activity a, Object[] c) {
        // A field with no error is compared as null, so it fails with the row's inputs in the
        // message.
        String expected = c[3] instanceof Integer ? a.getString((Integer) c[3]) : (String) c[3];
        CharSequence error = ((TextView) a.findViewById((Integer) c[2])).getError();
        assertEquals("inputs " + c[0] + " / " + c[1], expected, error == null ? null : error.toString());
    }

    private void get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            // Only a 200 answer is accepted; the body is never read.
            assertEquals(200, c.getResponseCode());
            c.disconnect();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
