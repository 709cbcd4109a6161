// Stand-in for the Google Sign-In entry point (a sign-in service that can't be had here).
// The sign-in screen is whatever answers GoogleSignInClient's intent; its result intent carries the
// chosen account as extras: EXTRA_EMAIL and EXTRA_DISPLAY_NAME. Its id token is an unsigned
// JWT-shaped token holding the email and name, which the Firebase Auth stand-in reads back.
// GoogleSignInOptions and GoogleSignInAccount are the real classes of play-services-base.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

public final class GoogleSignIn {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        String name = data.getStringExtra(EXTRA_DISPLAY_NAME);
        String id = Integer.toHexString(email.hashCode());
        String idToken = unsignedToken(id, email, name);
        return Tasks.forResult(new GoogleSignInAccount(3, id, idToken, email, name, null, null, 0L,
                id, new ArrayList<>(), null, null));
    }

    private static String unsignedToken(String id, String email, String name) {
        try {
            JSONObject payload = new JSONObject().put("sub", id).put("email", email).put("name", name);
            Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
            return enc.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + enc.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
