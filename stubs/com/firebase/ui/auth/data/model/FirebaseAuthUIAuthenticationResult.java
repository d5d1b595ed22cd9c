/*
 * Stand-in for FirebaseUI Auth's sign-in result (not served here).
 */
package com.firebase.ui.auth.data.model;

public class FirebaseAuthUIAuthenticationResult {
    private final int resultCode;

    public FirebaseAuthUIAuthenticationResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
