// Stand-in for the Google Sign-In client: getSignInIntent() asks for the sign-in screen by action
// (no activity is shipped; a test or the start answers it with a result intent, see GoogleSignIn),
// and signOut() completes at once since the stand-in keeps no Google session.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
