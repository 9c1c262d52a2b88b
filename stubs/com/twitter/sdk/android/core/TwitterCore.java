// Stand-in for Twitter Kit's TwitterCore: usable once Twitter.initialize has run; holds the session manager.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static TwitterCore getInstance() {
        if (Twitter.config == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
