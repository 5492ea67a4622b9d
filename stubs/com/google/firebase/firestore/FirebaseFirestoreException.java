// Stand-in for Firestore's FirebaseFirestoreException: why an operation failed.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
