// Stand-in for Firebase Authentication's ActionCodeSettings; the sign-in link is built on its url.
package com.google.firebase.auth;

public class ActionCodeSettings {

    final String url;

    private ActionCodeSettings(String url) {
        this.url = url;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String url;

        /** The stand-in's links are opened by the test or run itself, so the app settings are not kept. */
        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            return this;
        }

        public Builder setHandleCodeInApp(boolean handleCodeInApp) {
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ActionCodeSettings build() {
            return new ActionCodeSettings(url);
        }
    }
}
