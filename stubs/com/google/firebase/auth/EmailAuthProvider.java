// Stand-in for Firebase Authentication's EmailAuthProvider: the sign-in method names of an email account.
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static final String EMAIL_LINK_SIGN_IN_METHOD = "emailLink";
    public static final String EMAIL_PASSWORD_SIGN_IN_METHOD = "password";
}
