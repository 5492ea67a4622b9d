// Stand-in for Cloud Firestore's client: one in-memory database per process, started from the
// seed file firestore-seed.json on the class path.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    static final String SEED_RESOURCE = "/firestore-seed.json";

    private static FirebaseFirestore instance;

    // collection name -> document id -> fields. TreeMap so queries list documents by id, as
    // Firestore orders them when no order is given.
    private final Map<String, TreeMap<String, HashMap<String, Object>>> collections = new HashMap<>();
    private final List<SnapshotRegistration> listeners = new ArrayList<>();

    private FirebaseFirestore() {
        loadSeed();
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Runs the function while no other read or write can reach the store, so what it reads stays
     * true until its writes are done. Writes are not rolled back when the function throws.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        synchronized (this) {
            try {
                return Tasks.forResult(updateFunction.apply(new Transaction()));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }

    // ---- the store, used by the reference and query classes ----

    /** A copy of the document's fields, or null when it does not exist. */
    synchronized HashMap<String, Object> read(String collection, String id) {
        TreeMap<String, HashMap<String, Object>> docs = collections.get(collection);
        HashMap<String, Object> doc = docs == null ? null : docs.get(id);
        return doc == null ? null : Values.copyMap(doc);
    }

    /** Replaces the whole document, then tells the collection's snapshot listeners. */
    synchronized void write(String collection, String id, HashMap<String, Object> fields) {
        TreeMap<String, HashMap<String, Object>> docs = collections.get(collection);
        if (docs == null) {
            docs = new TreeMap<>();
            collections.put(collection, docs);
        }
        docs.put(id, Values.copyMap(fields));
        for (SnapshotRegistration reg : new ArrayList<>(listeners)) {
            if (reg.query.collectionName.equals(collection)) {
                reg.deliver(run(reg.query));
            }
        }
    }

    /** The documents of the query's collection that match all its filters, as copies. */
    synchronized QuerySnapshot run(Query query) {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        TreeMap<String, HashMap<String, Object>> docs = collections.get(query.collectionName);
        if (docs != null) {
            for (Map.Entry<String, HashMap<String, Object>> e : docs.entrySet()) {
                if (query.matches(e.getValue())) {
                    DocumentReference ref = new DocumentReference(this, query.collectionName, e.getKey());
                    matches.add(new QueryDocumentSnapshot(ref, Values.copyMap(e.getValue())));
                }
            }
        }
        return new QuerySnapshot(matches);
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        SnapshotRegistration reg = new SnapshotRegistration(query, listener);
        listeners.add(reg);
        // Like Firestore, a new listener first hears the current state.
        reg.deliver(run(query));
        return reg;
    }

    private synchronized void unlisten(SnapshotRegistration reg) {
        listeners.remove(reg);
    }

    private final class SnapshotRegistration implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        volatile boolean active = true;

        SnapshotRegistration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        // Snapshot events arrive on the main thread, as Firestore delivers them; a registration
        // removed before its event runs hears nothing more.
        void deliver(final QuerySnapshot snapshot) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        listener.onEvent(snapshot, null);
                    }
                }
            });
        }

        @Override
        public void remove() {
            active = false;
            unlisten(this);
        }
    }

    // ---- seed data ----

    // The seed is {collection: {documentId: {field: value}}} in JSON; the "//" key is its comment.
    private void loadSeed() {
        InputStream in = FirebaseFirestore.class.getResourceAsStream(SEED_RESOURCE);
        if (in == null) {
            throw new IllegalStateException(SEED_RESOURCE + " is not on the class path");
        }
        try {
            JSONObject root = new JSONObject(readAll(in));
            for (Iterator<String> c = root.keys(); c.hasNext(); ) {
                String collection = c.next();
                if (collection.equals("//")) {
                    continue;
                }
                JSONObject docs = root.getJSONObject(collection);
                for (Iterator<String> d = docs.keys(); d.hasNext(); ) {
                    String id = d.next();
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> fields = (HashMap<String, Object>) fromJson(docs.getJSONObject(id));
                    write(collection, id, fields);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + SEED_RESOURCE, e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = stream.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static Object fromJson(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            HashMap<String, Object> out = new HashMap<>();
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                out.put(key, fromJson(o.get(key)));
            }
            return out;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            ArrayList<Object> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                out.add(fromJson(a.get(i)));
            }
            return out;
        }
        if (v == JSONObject.NULL) {
            return null;
        }
        // Numbers become Long or Double, as stored values are.
        return Values.toStored(v);
    }
}
