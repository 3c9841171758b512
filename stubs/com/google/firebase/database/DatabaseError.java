package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database error (not served here); the in-memory tree never
 * cancels a listener, so none is made.
 */
public class DatabaseError {
}
