/*
 * Stand-in for Firebase Auth (sign-in is a service this machine lacks): accounts are kept on the
 * device, in the app's private preferences, with one current user. Email accounts sign in with
 * their password; a Google credential never signs in. Results come as real play-services Tasks.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class FirebaseAuth {
    private static final String CURRENT = "current_uid";
    private static FirebaseAuth instance;
    private final Context context;
    final SharedPreferences accounts;

    private FirebaseAuth(Context context) {
        this.context = context;
        accounts = context.getSharedPreferences("firebase_auth_accounts", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAuth getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) instance = new FirebaseAuth(context);
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String uid = accounts.getString(CURRENT, null);
        return uid == null || !accounts.contains(uid) ? null : new FirebaseUser(this, uid);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (findUid(email) != null) {
            // This and the other failures here use plain IllegalStateException or
            // IllegalArgumentException. Firebase Auth raises its own FirebaseAuthException
            // subclasses, such as FirebaseAuthUserCollisionException and
            // FirebaseAuthWeakPasswordException.
            return Tasks.forException(new IllegalStateException(
                    "The email address is already in use by another account."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new IllegalArgumentException(
                    "The given password is invalid. Password should be at least 6 characters"));
        }
        String uid = UUID.randomUUID().toString().replace("-", "");
        JSONObject account = new JSONObject();
        try {
            account.put("email", email).put("password", hash(password));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        accounts.edit().putString(uid, account.toString()).putString(CURRENT, uid).commit();
        // The task is already complete when it is returned. Firebase Auth completes it only after
        // a network call.
        return Tasks.forResult(new AuthResult(getCurrentUser()));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String uid = findUid(email);
        if (uid == null) {
            return Tasks.forException(new IllegalStateException(
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (!hash(password).equals(read(uid).optString("password"))) {
            return Tasks.forException(new IllegalStateException(
                    "The password is invalid or the user does not have a password."));
        }
        accounts.edit().putString(CURRENT, uid).commit();
        return Tasks.forResult(new AuthResult(getCurrentUser()));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Always fails, whatever the provider. Firebase Auth signs in with a valid credential.
        return Tasks.forException(new IllegalStateException(
                "Sign-in with " + credential.getProvider() + " is not available on this device."));
    }

    public void signOut() {
        accounts.edit().remove(CURRENT).commit();
    }

    JSONObject read(String uid) {
        try {
            return new JSONObject(accounts.getString(uid, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    void write(String uid, JSONObject account) {
        accounts.edit().putString(uid, account.toString()).commit();
    }

    String findUid(String email) {
        for (String key : accounts.getAll().keySet()) {
            if (!key.equals(CURRENT) && read(key).optString("email").equalsIgnoreCase(String.valueOf(email))) {
                return key;
            }
        }
        return null;
    }

    static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
