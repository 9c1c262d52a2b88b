// Stand-in for Firebase Authentication's FirebaseAuthActionCodeException (unknown or used sign-in link code).
package com.google.firebase.auth;

public class FirebaseAuthActionCodeException extends FirebaseAuthException {

    public FirebaseAuthActionCodeException(String errorCode, String message) {
        super(errorCode, message);
    }
}
