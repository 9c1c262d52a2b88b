// Stand-in for Twitter Kit's Twitter entry point: keeps the configuration it was initialized with.
package com.twitter.sdk.android.core;

public class Twitter {

    static volatile TwitterConfig config;

    public static void initialize(TwitterConfig config) {
        Twitter.config = config;
    }
}
