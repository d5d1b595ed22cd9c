/*
 * Stand-in for FirebaseUI Auth's IdpResponse (not served here): what the sign-in screen returned,
 * the account's token carried in the result Intent as EXTRA_ID_TOKEN.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    public static final String EXTRA_ID_TOKEN = "extra_id_token";
    private final String idpToken;

    private IdpResponse(String idpToken) {
        this.idpToken = idpToken;
    }

    public static IdpResponse fromResultIntent(Intent intent) {
        String token = intent == null ? null : intent.getStringExtra(EXTRA_ID_TOKEN);
        return token == null ? null : new IdpResponse(token);
    }

    public String getIdpToken() {
        return idpToken;
    }
}
