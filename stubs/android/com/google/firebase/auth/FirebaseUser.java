// Stand-in for a Firebase Auth user: the uid and email kept by the FirebaseAuth stand-in; no photo;
// sendEmailVerification() succeeds at once (there is no mail service).
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
