// Stand-in for Firestore's Transaction: reads and writes that FirebaseFirestore.runTransaction
// runs as one step against the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class Transaction {

    /** The work of one transaction; its result completes runTransaction's task. */
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return documentRef.get().getResult();
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        Task<Void> task = documentRef.update(field, value, moreFieldsAndValues);
        // A failed write fails the whole transaction, as Firestore fails it at commit.
        if (task.getException() != null) {
            throw new IllegalStateException(task.getException());
        }
        return this;
    }
}
