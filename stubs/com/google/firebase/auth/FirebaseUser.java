/*
 * Stand-in for Firebase Auth's FirebaseUser (not served here): the signed-in account and its token.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String idToken;

    FirebaseUser(String idToken) {
        this.idToken = idToken;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored here.
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
