// Stand-in for FirebaseUI's IdpResponse: the outcome the sign-in screen hands back.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    private final FirebaseUiException error;

    IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /** The response in a sign-in result Intent, or null when the user left without signing in. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(KickoffActivity.EXTRA_SIGNED_IN_EMAIL)) {
            return null;
        }
        // The stand-in screen only returns a response on success, so there is never an error.
        return new IdpResponse(null);
    }

    public FirebaseUiException getError() {
        return error;
    }
}
