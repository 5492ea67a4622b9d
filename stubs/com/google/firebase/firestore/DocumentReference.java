// Stand-in for Firestore's DocumentReference: names one document and reads or writes it in the
// in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collectionName;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionName, String id) {
        this.firestore = firestore;
        this.collectionName = collectionName;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, firestore.read(collectionName, id)));
    }

    /**
     * Sets each dotted field path to its value (nested maps are created as needed). Fails, like
     * Firestore, when the document does not exist.
     */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("update needs field and value pairs");
        }
        synchronized (firestore) {
            HashMap<String, Object> doc = firestore.read(collectionName, id);
            if (doc == null) {
                return Tasks.forException(new FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: " + collectionName + "/" + id));
            }
            Values.setPath(doc, field, Values.toStored(value));
            for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
                Values.setPath(doc, (String) moreFieldsAndValues[i], Values.toStored(moreFieldsAndValues[i + 1]));
            }
            firestore.write(collectionName, id, doc);
        }
        return Tasks.forResult(null);
    }

    /** Creates the document, or with SetOptions.merge() merges the data into the one there. */
    public Task<Void> set(Object data, SetOptions options) {
        HashMap<String, Object> fields = Values.toStoredDocument(data);
        synchronized (firestore) {
            HashMap<String, Object> doc = options.merge ? firestore.read(collectionName, id) : null;
            if (doc == null) {
                doc = fields;
            } else {
                Values.merge(doc, fields);
            }
            firestore.write(collectionName, id, doc);
        }
        return Tasks.forResult(null);
    }

    // Two references to the same document are equal, as the app's data classes compare them.
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentReference)) return false;
        DocumentReference r = (DocumentReference) o;
        return collectionName.equals(r.collectionName) && id.equals(r.id);
    }

    @Override
    public int hashCode() {
        return collectionName.hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString() {
        return "DocumentReference(" + collectionName + "/" + id + ")";
    }
}
