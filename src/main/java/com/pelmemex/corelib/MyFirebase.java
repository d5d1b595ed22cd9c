/*
 * Wraps Firebase sign-in through the FirebaseUI flow and fetches the Cloud Messaging registration
 * token, reporting each outcome to a caller's callback as a string. The constructor registers the
 * sign-in launcher on the static _act, so _act must point to an activity before new MyFirebase()
 * runs, and that activity must not yet be started. ShowLogin stores the callback and launches the
 * Google provider UI. The result then goes through onSignInResult, an ID-token fetch and
 * OnAuthCallback in that order. The messaging token is cached in the static FirebaseToken, which
 * MyFirebaseMessagingService also overwrites when the token is refreshed.
 */
package com.pelmemex.corelib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.List;

public class MyFirebase
{
    /**
     * Cached messaging token; null or empty means none has been fetched yet, which is what
     * HasToken checks.
     */
    public static String FirebaseToken = null;
    public static AppCompatActivity _act = null;
    /**
     * Only the callback from the latest ShowLogin is kept, so a second call replaces a first one
     * whose result has not yet arrived.
     */
    private AuthCallBack _authCB = null;
    private final ActivityResultLauncher<Intent> signInLauncher;

    public MyFirebase(){
        signInLauncher = _act.registerForActivityResult(
                new FirebaseAuthUIActivityResultContract(),
                new ActivityResultCallback<FirebaseAuthUIAuthenticationResult>() {
                    @Override
                    public void onActivityResult(FirebaseAuthUIAuthenticationResult result) {
                        onSignInResult(result);
                    }
                }
        );
    }

    private void onSignInResult(FirebaseAuthUIAuthenticationResult result) {
        Log.e("MY_APP_DATA", "onSignInResult: " + result.getResultCode());
        // A non-OK result such as the user backing out reports an empty string, and so do a
        // missing user and a failed token fetch. Each sign-in result therefore reaches the
        // callback once, with either an ID token or "".
        if (result.getResultCode() == Activity.RESULT_OK) {
            // Login success
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if(user != null){
                // false takes the current ID token unless it has expired, instead of forcing a
                // refresh; the result arrives later on the listener.
                user.getIdToken(false)
                        .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                            @Override
                            public void onComplete(@NonNull Task<GetTokenResult> task) {
                                if (task.isSuccessful()) {
                                    String idToken = task.getResult().getToken();
                                    OnAuthCallback(idToken);
                                } else {
                                    OnAuthCallback("");
                                }
                            }
                        });
            }else{
                OnAuthCallback("");
            }
        }else {
            OnAuthCallback("");
        }
    }

    private void OnAuthCallback(String token){
        if(_authCB == null){return;}
        _authCB.OnResult(token);
    }

    public void ShowLogin(AuthCallBack cb)
    {
        _authCB = cb;
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().build()
                );
        // 创建并启动登录界面的意图
        Intent signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .build();
        signInLauncher.launch(signInIntent);
    }

    public void GetToken(FCMCallBack cb)
    {
        // A cached token answers at once with no network call; cb may be null both here and in the
        // async path below.
        if(HasToken()){
            if(cb != null)
                cb.OnGetFCMToken(FirebaseToken);
            return;
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("MY_APP_DATA", "Fetching FCM registration token failed", task.getException());
                            if(cb != null)
                                cb.OnGetFCMToken("");
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        // Caching the token here makes later calls take the early return above.
                        FirebaseToken = token;
                        Log.d("MY_APP_DATA", "FirebaseToken = " + token);
                        if(cb != null)
                            cb.OnGetFCMToken(token);
                    }
                });
    }

    public static boolean HasToken(){
        return FirebaseToken != null && !FirebaseToken.isEmpty();
    }

    /**
     * Receives the FCM registration token, or an empty string on failure.
     */
    public interface FCMCallBack {
        void OnGetFCMToken(String token);
    }
    /**
     * Receives the Firebase ID token after sign-in, or an empty string on failure.
     */
    public interface AuthCallBack {
        void OnResult(String token);
    }
}
