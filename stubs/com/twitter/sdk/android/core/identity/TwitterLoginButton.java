// Stand-in for Twitter Kit's TwitterLoginButton: a tap signs in the account set with setAccount.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    static volatile String accountToken;
    static volatile String accountSecret;
    static volatile String accountEmail;

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Twitterでログイン");
        }
        // Like the real button, it stays disabled when Twitter was not initialized before it was made.
        try {
            TwitterCore.getInstance();
        } catch (IllegalStateException e) {
            setEnabled(false);
        }
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    /**
     * The Twitter account a tap signs in, as the user would at Twitter; email may be null (then
     * requestEmail fails). A null token leaves no account, and a tap then fails.
     */
    public static void setAccount(String token, String secret, String email) {
        accountToken = token;
        accountSecret = secret;
        accountEmail = email;
    }

    public Callback<TwitterSession> getCallback() {
        return callback;
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /** The stand-in finishes sign-in on the tap itself, so no result is waited for here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void signIn() {
        if (!isEnabled() || callback == null) {
            return;
        }
        String token = accountToken;
        if (token == null) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken(token, accountSecret));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }
}
