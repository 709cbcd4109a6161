package com.dranovel.myantdiary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * Base of the job tests: a fresh local server per test, the app pointed at it through the
 * "myantdiary.server" setting, and waiting for replies that arrive on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start(0, null);
        System.setProperty("myantdiary.server", server.baseUrl());
        Field instance = MySingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("myantdiary.server");
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets queued requests finish and their replies run, for checks that something did not happen. */
    protected void settle() {
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) waitFor(() -> true);
    }

    /** A new account, known to the sign-in stand-in and the server, and signed in; returns its uid. */
    protected String signIn(String name) {
        String email = name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "password123");
        String uid = FirebaseAuth.getInstance().getUid();
        post("account/updateuid", "firebase_uid", uid, "email", email);
        return uid;
    }

    /** A form POST to the local server, as a test's own step; returns the reply body. */
    protected String post(String path, String... params) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < params.length; i += 2)
                body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v2/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
                return in.useDelimiter("\\A").hasNext() ? in.next() : "";
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
