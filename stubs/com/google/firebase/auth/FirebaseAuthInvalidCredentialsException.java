// Stand-in for Firebase Authentication's FirebaseAuthInvalidCredentialsException (bad email, password or credential).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
