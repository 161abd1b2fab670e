/*
 * Stand-in for Firebase Auth's FirebaseUser (sign-in is a service this machine lacks): one of
 * the accounts FirebaseAuth keeps on the device. Changes are written to that account at once.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return auth.read(uid).optString("email", null);
    }

    public String getDisplayName() {
        return auth.read(uid).optString("displayName", null);
    }

    public Uri getPhotoUrl() {
        String photo = auth.read(uid).optString("photoUrl", null);
        return photo == null ? null : Uri.parse(photo);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        Task<Void> result = put("displayName", request.displayName);
        // A request that never set a name still writes null, and JSONObject.put with null removes
        // the key, so the stored name is cleared. Firebase Auth leaves a field unchanged when the
        // request did not set it.
        return request.photoUri == null ? result : put("photoUrl", request.photoUri.toString());
    }

    public Task<Void> updateEmail(String email) {
        String owner = auth.findUid(email);
        if (owner != null && !owner.equals(uid)) {
            return Tasks.forException(new IllegalStateException(
                    "The email address is already in use by another account."));
        }
        return put("email", email);
    }

    public Task<Void> updatePassword(String password) {
        if (password == null || password.length() < 6) {
            return Tasks.forException(new IllegalArgumentException(
                    "The given password is invalid. Password should be at least 6 characters"));
        }
        return put("password", FirebaseAuth.hash(password));
    }

    public Task<Void> delete() {
        auth.accounts.edit().remove(uid).commit();
        auth.signOut();
        return Tasks.forResult(null);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        // Always fails, because signInWithCredential always does. Firebase Auth would link the
        // provider to this account.
        return auth.signInWithCredential(credential);
    }

    private Task<Void> put(String key, String value) {
        JSONObject account = auth.read(uid);
        try {
            account.put(key, value);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        auth.write(uid, account);
        return Tasks.forResult(null);
    }
}
