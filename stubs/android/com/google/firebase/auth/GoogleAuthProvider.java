// Stand-in for Firebase Auth's Google provider: wraps a Google id token into a credential
// (the access token is not needed and is ignored).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
