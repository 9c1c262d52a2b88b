// Stand-in for Firebase Authentication's FirebaseAuth: accounts kept in memory, one instance per process.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every task comes back already complete, unlike the real class, whose tasks finish later on a
 * reply from the service.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Sign-in methods by email address (lower case). */
    private final Map<String, Set<String>> emailMethods = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    /** Unused sign-in link codes and the address each was sent to. */
    private final Map<String, String> linkCodes = new HashMap<>();
    private final Map<String, String> lastLinks = new HashMap<>();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The last sign-in link sent to this address (the real service mails it), or null. */
    public static String getLastSignInLink(String email) {
        synchronized (INSTANCE) {
            return INSTANCE.lastLinks.get(email.trim().toLowerCase());
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Any non-empty key signs in with the uid provider-key, e.g. facebook-abc; the real service
     * checks the token with the provider and assigns its own uid.
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.key == null || credential.key.isEmpty()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_CREDENTIAL", "The supplied auth credential is empty."));
        }
        return signIn(new FirebaseUser(credential.provider + "-" + credential.key, null));
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String address = email.trim().toLowerCase();
        if (!isValidEmail(address)) {
            return invalidEmail();
        }
        if (password.length() < 6) {
            // The real class throws FirebaseAuthWeakPasswordException here, a subclass of this
            // one.
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more."));
        }
        if (emailMethods.containsKey(address)) {
            // The real class throws FirebaseAuthUserCollisionException here; this stub throws a
            // plain FirebaseAuthException, so a check by type differs.
            return Tasks.forException(new FirebaseAuthException(
                    "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        }
        addMethod(address, EmailAuthProvider.EMAIL_PASSWORD_SIGN_IN_METHOD);
        passwords.put(address, password);
        return signInEmail(address);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String address = email.trim().toLowerCase();
        if (!isValidEmail(address)) {
            return invalidEmail();
        }
        if (!emailMethods.containsKey(address)) {
            // The real class throws FirebaseAuthInvalidUserException for an unknown user; this
            // stub throws a plain FirebaseAuthException.
            return Tasks.forException(new FirebaseAuthException(
                    "ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        if (!password.equals(passwords.get(address))) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
        }
        return signInEmail(address);
    }

    public synchronized Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        String address = email.trim().toLowerCase();
        if (!isValidEmail(address)) {
            return invalidEmail();
        }
        Set<String> methods = emailMethods.get(address);
        return Tasks.forResult(new SignInMethodQueryResult(
                methods == null ? new ArrayList<String>() : new ArrayList<>(methods)));
    }

    public synchronized Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        String address = email.trim().toLowerCase();
        if (!isValidEmail(address)) {
            return invalidEmail();
        }
        String code = UUID.randomUUID().toString();
        linkCodes.put(code, address);
        lastLinks.put(address, settings.url + (settings.url.contains("?") ? "&" : "?") + "mode=signIn&oobCode=" + code);
        return Tasks.forResult(null);
    }

    public boolean isSignInWithEmailLink(String link) {
        return linkCode(link) != null;
    }

    public synchronized Task<AuthResult> signInWithEmailLink(String email, String link) {
        String address = email.trim().toLowerCase();
        String code = linkCode(link);
        if (code == null || !linkCodes.containsKey(code)) {
            return Tasks.forException(new FirebaseAuthActionCodeException(
                    "ERROR_INVALID_ACTION_CODE", "The action code is invalid or has already been used."));
        }
        if (!address.equals(linkCodes.get(code))) {
            return invalidEmail();
        }
        linkCodes.remove(code);
        addMethod(address, EmailAuthProvider.EMAIL_LINK_SIGN_IN_METHOD);
        return signInEmail(address);
    }

    /** The one-time code of a sign-in link, or null when the text is no such link. */
    private static String linkCode(String link) {
        int query = link == null ? -1 : link.indexOf('?');
        if (query < 0) {
            return null;
        }
        boolean signIn = false;
        String code = null;
        for (String param : link.substring(query + 1).split("&")) {
            if (param.equals("mode=signIn")) {
                signIn = true;
            } else if (param.startsWith("oobCode=") && param.length() > "oobCode=".length()) {
                code = param.substring("oobCode=".length());
            }
        }
        return signIn ? code : null;
    }

    private void addMethod(String address, String method) {
        Set<String> methods = emailMethods.get(address);
        if (methods == null) {
            methods = new LinkedHashSet<>();
            emailMethods.put(address, methods);
        }
        methods.add(method);
    }

    private Task<AuthResult> signInEmail(String address) {
        return signIn(new FirebaseUser("email-" + address, address));
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult());
    }

    private static boolean isValidEmail(String address) {
        return Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    private static <T> Task<T> invalidEmail() {
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_EMAIL", "The email address is badly formatted."));
    }
}
