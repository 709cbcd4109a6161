// Stand-in for a Firebase Storage reference: a path under FirebaseStorage's folder. putFile copies
// a file: Uri in, getFile copies it out, getMetadata gives its size, delete removes it.
// Work is done at once; results are real, completed Tasks.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps each object as a file under FirebaseStorage.root(). Failures are IOException or
 * FileNotFoundException, and non-file Uris are refused, whereas Firebase Storage fails tasks with
 * a StorageException and also uploads content: Uris.
 */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String p = (path + "/" + childPath).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(p);
    }

    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        try {
            if (!"file".equals(uri.getScheme())) {
                throw new IOException("Only file: Uris can be uploaded: " + uri);
            }
            File target = file();
            target.getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<FileDownloadTask.TaskSnapshot> getFile(File destination) {
        try {
            Files.copy(existing().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<StorageMetadata> getMetadata() {
        try {
            return Tasks.forResult(new StorageMetadata(existing().length()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        try {
            Files.delete(existing().toPath());
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private File file() {
        return new File(FirebaseStorage.root(), path);
    }

    private File existing() throws FileNotFoundException {
        File f = file();
        if (!f.isFile()) {
            throw new FileNotFoundException("No object at " + path);
        }
        return f;
    }
}
