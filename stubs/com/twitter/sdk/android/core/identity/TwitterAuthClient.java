// Stand-in for Twitter Kit's TwitterAuthClient: answers the email of the account set on TwitterLoginButton.
package com.twitter.sdk.android.core.identity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    /**
     * Calls back at once; the real client waits on a server reply.
     */
    public void requestEmail(TwitterSession session, Callback<String> callback) {
        String email = TwitterLoginButton.accountEmail;
        if (email == null || !session.getAuthToken().token.equals(TwitterLoginButton.accountToken)) {
            callback.failure(new TwitterException("Your application may not have access to email addresses or the user may not have an email address."));
            return;
        }
        callback.success(new Result<>(email));
    }
}
