// Stand-in for Firebase Authentication's AuthCredential: a provider name and the key the account is found by.
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String key;

    AuthCredential(String provider, String key) {
        this.provider = provider;
        this.key = key;
    }
}
