// Stand-in for Firebase Auth: in-memory accounts keyed by email, one signed-in user per process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> accountsByEmail = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        synchronized (this) {
            currentUser = null;
        }
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        // Firebase calls a new listener once with the current state.
        post(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Not in the real API: the stand-in sign-in screen calls this. The same email (ignoring case
     * and surrounding spaces) is the same account; a new one creates the account and its
     * users/{uid} document with the fields the app reads.
     */
    public FirebaseUser signInWithEmailForStandIn(String email) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        FirebaseUser user;
        boolean created = false;
        synchronized (this) {
            user = accountsByEmail.get(key);
            if (user == null) {
                // A uid derived from the email, so the same email gets the same uid in every run.
                String uid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8))
                        .toString().replace("-", "").substring(0, 28);
                int at = key.indexOf('@');
                user = new FirebaseUser(uid, at > 0 ? key.substring(0, at) : key);
                accountsByEmail.put(key, user);
                created = true;
            }
            currentUser = user;
        }
        if (created) {
            // The backend side of account creation: the user document exists before anyone hears
            // of the sign-in. Merge keeps anything already stored under that uid.
            Map<String, Object> userDoc = new HashMap<>();
            userDoc.put("underReview", false);
            userDoc.put("user_aggregate_interpretations", new HashMap<String, Object>());
            FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                    .set(userDoc, SetOptions.merge());
        }
        notifyListeners();
        return user;
    }

    private void notifyListeners() {
        List<AuthStateListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (AuthStateListener l : copy) {
            post(l);
        }
    }

    // Auth state events run on the main thread, as Firebase delivers them; a listener removed
    // before its event runs is skipped.
    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean stillRegistered;
                synchronized (FirebaseAuth.this) {
                    stillRegistered = listeners.contains(listener);
                }
                if (stillRegistered) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
