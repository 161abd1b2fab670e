/*
 * Mirrors one signed-in user for the database. It is built from the auth user and later extended
 * with achievements and a backup map.
 */
package com.jalbelio.hebfpro.model;

import com.google.firebase.auth.FirebaseUser;

import java.util.List;
import java.util.Map;

/**
 * The user's record under "local-user/<uid>" in the database, with the cloud backup that
 * BackupManager writes under it. Bean accessors and the no-argument constructor let the database
 * store and rebuild it whole.
 */
public class LocalUser {
    private String uid;
    private String username;
    private String displayName;
    private String email;
    private String photoUrl;
    /**
     * Null until set; unlockAchievement treats null as an empty list.
     */
    private List<String> achievements;
    private Map<String, Object> backup;

    public LocalUser() {
    }

    /**
     * Copies the uid, email, name and photo. The username starts as the display name, and
     * achievements and backup stay null until set.
     */
    public static LocalUser createFromFirebaseUser(FirebaseUser user) {
        LocalUser localUser = new LocalUser();
        localUser.setUid(user.getUid());
        localUser.setEmail(user.getEmail());
        localUser.setDisplayName(user.getDisplayName());
        localUser.setUsername(user.getDisplayName());
        // getPhotoUrl may return null for a user without a photo, and the check keeps toString
        // from throwing.
        localUser.setPhotoUrl(user.getPhotoUrl() == null ? null : user.getPhotoUrl().toString());
        return localUser;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public List<String> getAchievements() {
        return achievements;
    }

    public void setAchievements(List<String> achievements) {
        this.achievements = achievements;
    }

    public Map<String, Object> getBackup() {
        return backup;
    }

    public void setBackup(Map<String, Object> backup) {
        this.backup = backup;
    }
}
