package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage, which is not served here: objects are files under the folder that
 * the system property "velnezo.storage_dir" names (default "storage").
 */
public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new java.io.File(System.getProperty("velnezo.storage_dir", "storage")));
    }
}
