// Stand-in for Firestore's CollectionReference: a query over a whole collection that can also add
// documents and name one.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Collections;

public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, Collections.<Object[]>emptyList());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionName, documentPath);
    }

    /** Stores the data as a new document under a generated 20-character id. */
    public Task<DocumentReference> add(Object data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        firestore.write(collectionName, id.toString(), Values.toStoredDocument(data));
        return Tasks.forResult(document(id.toString()));
    }
}
