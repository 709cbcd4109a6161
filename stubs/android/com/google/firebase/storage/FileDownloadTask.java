// Stand-in for Firebase Storage's download to a file: only the snapshot type that getFile's Task
// completes with (the stand-in copies at once, so there is no progress to report).
package com.google.firebase.storage;

public final class FileDownloadTask {
    private FileDownloadTask() {
    }

    public static final class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
