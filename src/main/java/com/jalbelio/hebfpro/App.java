/*
 * Initializes Firebase once per process in onCreate and keeps the signed-in user's LocalUser in a
 * static slot that other screens set and read, while the Firebase user is read fresh from
 * FirebaseAuth on every call.
 */
package com.jalbelio.hebfpro;

import android.app.Application;

import com.jalbelio.hebfpro.model.LocalUser;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * The application. Holds the signed-in user's record for the screens that show or sync it.
 */
public class App extends Application {
    /**
     * Static, so it lasts as long as the process and stays null until setLocalUser is called.
     */
    private static LocalUser localUser;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    public static LocalUser getLocalUser() {
        return localUser;
    }

    public static void setLocalUser(LocalUser user) {
        localUser = user;
    }

    public static FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }
}
