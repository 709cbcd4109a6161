// Stand-in for Firebase Auth (a sign-in service that can't be had here): keeps the accounts
// (email -> uid) and the signed-in user in this process. The app checks the password with its own
// server first, and a reset password is known only there, so email sign-in leaves the password to
// the server and signs in (creating if needed) the account of that email; create refuses a taken
// email, a Google credential signs in (creating if needed) the account of the email inside its id
// token. Results are real play-services Tasks, already complete.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser current;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return current;
    }

    public synchronized String getUid() {
        return current == null ? null : current.getUid();
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signedIn(account(email));
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email)) {
            return Tasks.forException(new FirebaseException("Email already in use: " + email));
        }
        return signedIn(account(email));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = credential.getEmail();
        if (email == null) {
            return Tasks.forException(new FirebaseException("Invalid credential"));
        }
        return signedIn(account(email));
    }

    public synchronized void signOut() {
        current = null;
    }

    /** The account of that email, made when this process has none. */
    private FirebaseUser account(String email) {
        return users.computeIfAbsent(email, e -> new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), e));
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        current = user;
        return Tasks.forResult(new AuthResult(user));
    }
}
