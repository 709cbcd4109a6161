// Stand-in for Firebase Storage (a storage server that can't be had here): a small working
// replacement keeping the objects as files in the folder named by the system property
// "myantdiary.storage.dir" (default: <java.io.tmpdir>/myantdiary-storage).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File root() {
        String dir = System.getProperty("myantdiary.storage.dir");
        return dir != null ? new File(dir)
                : new File(System.getProperty("java.io.tmpdir"), "myantdiary-storage");
    }
}
