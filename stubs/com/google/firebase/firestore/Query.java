// Stand-in for Firestore's Query: a collection plus equality filters, run against the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseFirestore firestore;
    final String collectionName;
    // Pairs of (dotted field path, stored value); every pair must match.
    private final List<Object[]> filters;

    Query(FirebaseFirestore firestore, String collectionName, List<Object[]> filters) {
        this.firestore = firestore;
        this.collectionName = collectionName;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        // Converted like written data, so whereEqualTo("n", 3) finds a stored 3L.
        more.add(new Object[] {field, Values.toStored(value)});
        return new Query(firestore, collectionName, Collections.unmodifiableList(more));
    }

    public Task<QuerySnapshot> get() {
        // Completed at once; the Task still calls its listeners on the main thread.
        return Tasks.forResult(firestore.run(this));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }

    boolean matches(Map<String, Object> doc) {
        for (Object[] f : filters) {
            Object actual = Values.getPath(doc, (String) f[0]);
            // A document without the field never matches, whatever the value asked for.
            if (actual == Values.MISSING || !equal(actual, f[1])) {
                return false;
            }
        }
        return true;
    }

    private static boolean equal(Object a, Object b) {
        // 3L and 3.0 are the same number to Firestore.
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }
}
