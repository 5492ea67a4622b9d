// Stand-in for Firestore's DocumentSnapshot: one document's fields as they were when read.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    private final HashMap<String, Object> data;

    DocumentSnapshot(DocumentReference reference, HashMap<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    /** The fields, or null when the document does not exist. Each call hands out a fresh copy. */
    public Map<String, Object> getData() {
        return data == null ? null : Values.copyMap(data);
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }
}
