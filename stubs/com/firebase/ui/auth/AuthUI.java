// Stand-in for FirebaseUI's AuthUI: builds the Intent that opens the stand-in sign-in screen.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A sign-in provider choice. The stand-in screen offers its email field whatever is chosen. */
    public static class IdpConfig {

        IdpConfig() {
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {
        private int theme;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Intent build() {
            return new Intent(applicationContext(), KickoffActivity.class)
                    .putExtra(KickoffActivity.EXTRA_THEME, theme);
        }
    }

    // The app's call chain carries no Context, so the explicit Intent's package comes from the
    // running application (the real library keeps one from its own start-up).
    private static Context applicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application to address the sign-in screen", e);
        }
        throw new IllegalStateException("No running application to address the sign-in screen");
    }
}
