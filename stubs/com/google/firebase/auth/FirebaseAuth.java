/*
 * Stand-in for Firebase Auth (not served here): the current user is the account that the last
 * successful sign-in (FirebaseAuthUIActivityResultContract) returned, else null.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * FirebaseAuth has no such method.
     */
    public void signIn(String idToken) {
        currentUser = new FirebaseUser(idToken);
    }
}
