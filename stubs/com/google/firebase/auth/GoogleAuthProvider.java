/*
 * Stand-in for Firebase Auth's GoogleAuthProvider (Firebase is not served here). Google sign-in
 * is a service this machine lacks: its credentials never sign in (see FirebaseAuth).
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // The access token is dropped here, while Firebase's credential keeps it.
        return new AuthCredential(PROVIDER_ID, idToken);
    }
}
