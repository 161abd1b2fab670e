/*
 * Stand-in for Firebase Auth's AuthCredential (Firebase is not served here): names the provider
 * and holds its token.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public String getProvider() {
        return provider;
    }
}
