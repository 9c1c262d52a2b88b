// Stand-in for Facebook Login's LoginButton: a tap signs in the account set with setAccount.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private static volatile String accountToken;

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Facebookでログイン");
        }
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    /** The access token of the Facebook account a tap signs in; null leaves none, and a tap then fails. */
    public static void setAccount(String token) {
        accountToken = token;
    }

    /** The stand-in's accounts carry no profile, so the permissions asked for change nothing. */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void signIn() {
        if (callback == null) {
            return;
        }
        String token = accountToken;
        if (token == null) {
            callback.onError(new FacebookException("Log in attempt failed: no Facebook account"));
            return;
        }
        callback.onSuccess(new LoginResult(new AccessToken(token)));
    }
}
