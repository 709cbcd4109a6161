// Stand-in for Firebase Storage's upload: only the snapshot type that putFile's Task completes
// with (the stand-in uploads at once, so there is no progress to report).
package com.google.firebase.storage;

public final class UploadTask {
    private UploadTask() {
    }

    public static final class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
