package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for a Firebase Storage reference (not served here): one file under the storage folder.
 */
public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    /** The object's Uri where it exists, else a failed task. */
    public Task<Uri> getDownloadUrl() {
        if (file.isFile()) return Tasks.forResult(Uri.fromFile(file.getAbsoluteFile()));
        return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + file.getPath()));
    }
}
