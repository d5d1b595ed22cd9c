/*
 * Stand-in for FirebaseUI Auth's AuthUI (not served here). It builds the Intent of the sign-in
 * screen; the screen itself is not rebuilt: the result that comes back to the activity (see
 * FirebaseAuthUIActivityResultContract) drives the flow.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    public static final String EXTRA_PROVIDERS = "providers";
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public static class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            for (IdpConfig config : configs) {
                providers.add(config.providerId);
            }
            return this;
        }

        /**
         * FirebaseUI's Intent targets its sign-in activity; this holds only an action and provider
         * ids.
         */
        public Intent build() {
            return new Intent(ACTION_SIGN_IN).putStringArrayListExtra(EXTRA_PROVIDERS, providers);
        }
    }
}
