// Stand-in for a Firebase Auth credential: a Google id token; the email is read from the token's
// JWT payload (the Google Sign-In stand-in makes such tokens), null if it has none.
package com.google.firebase.auth;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AuthCredential {
    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    String getEmail() {
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return new JSONObject(json).optString("email", null);
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }
}
