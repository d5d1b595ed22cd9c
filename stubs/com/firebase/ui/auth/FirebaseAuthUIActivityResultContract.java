/*
 * Stand-in for FirebaseUI Auth's result contract (not served here): launches the sign-in Intent
 * and, on RESULT_OK with the account's token, signs that account in to the FirebaseAuth stand-in.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.firebase.auth.FirebaseAuth;

public class FirebaseAuthUIActivityResultContract
        extends ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult> {

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public FirebaseAuthUIAuthenticationResult parseResult(int resultCode, Intent intent) {
        IdpResponse response = IdpResponse.fromResultIntent(intent);
        if (resultCode == Activity.RESULT_OK && response != null) {
            // FirebaseUI signs in before returning; here parsing the result does.
            FirebaseAuth.getInstance().signIn(response.getIdpToken());
        }
        return new FirebaseAuthUIAuthenticationResult(resultCode);
    }
}
