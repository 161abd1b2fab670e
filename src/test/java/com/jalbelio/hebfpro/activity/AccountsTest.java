/*
 * Runs sign-in, registration, backup and account flows end to end through AppDriver, creating
 * FirebaseAuth accounts directly when a test needs one to exist beforehand. Results are read from
 * the activity in front, Robolectric's latest dialog and popup window, the app's preference stores
 * and files in the files directory. App keeps the local user outside any activity, so it is
 * cleared after each test. The private helpers hold the repeated steps: filling fields, signing
 * in, making a cloud backup, opening the public config list and picking from a row's popup menu.
 */
package com.jalbelio.hebfpro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalbelio.hebfpro.App;
import com.jalbelio.hebfpro.AppDriver;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.appintro.AppIntro;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The same Application the app runs in, so preferences written through it are the ones the app
     * reads.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppDriver app = new AppDriver();

    @After
    public void forgetTheUser() {
        // Keeps one test's signed-in user from carrying into the next test.
        App.setLocalUser(null);
    }

    private void type(int id, String text) {
        ((EditText) app.current().findViewById(id)).setText(text);
    }

    /**
     * Null when the screen set no error on the field.
     */
    private CharSequence error(int id) {
        return ((EditText) app.current().findViewById(id)).getError();
    }

    private void signIn(String email, String password) throws InterruptedException {
        type(R.id.login_email, email);
        type(R.id.login_password, password);
        app.click("login_button_email");
        // Gives the sign-in's callbacks time to finish and the next activity to start before the
        // caller asserts.
        app.pause(300);
    }

    @Test
    public void registerThenSignInReachesTheIntro() throws Exception {
        app.launch();
        app.click("login_button_register");
        type(R.id.register_email, "ana@mail.com");
        type(R.id.register_password, "secret1");
        // A successful registration returns to LoginActivity with the registered email already in
        // the login field.
        app.click("register_button");
        app.pause(200);
        assertTrue(app.current() instanceof LoginActivity);
        assertEquals("ana@mail.com", ((EditText) app.current().findViewById(R.id.login_email)).getText().toString());

        signIn("ana@mail.com", "secret1");
        // The first sign-in leads to the intro, remembers the email under last_user_email and
        // writes firebase-database.json in the files directory.
        assertTrue(app.current() instanceof AppIntro);
        assertEquals("ana@mail.com", AppPreferences.getInstance(context).getString("last_user_email", ""));
        assertTrue(new File(context.getFilesDir(), "firebase-database.json").exists());
    }

    @Test
    public void badCredentialsAreRefused() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bo@mail.com", "secret1");
        // Signed out so that launch shows the login screen while the account still exists.
        FirebaseAuth.getInstance().signOut();
        app.launch();

        // Both fields empty: each one gets the empty-input error and the screen stays put.
        signIn("", "");
        assertEquals(context.getString(R.string.error_empty_input), error(R.id.login_email).toString());
        assertEquals(context.getString(R.string.error_empty_input), error(R.id.login_password).toString());

        // Right email, wrong password: the app stays on LoginActivity and shows the password
        // failure message in a dialog.
        signIn("bo@mail.com", "wrong12");
        assertTrue(app.current() instanceof LoginActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.login_failure_password),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void googleSignInEndsInItsFailureHandling() {
        app.launch();
        // performClick runs without settle, so the started sign-in intent is left queued for
        // getNextStartedActivityForResult to read.
        app.current().findViewById(R.id.login_button_google).performClick();
        Intent signIn = shadowOf(app.current()).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());

        // Returning RESULT_CANCELED with no data drives the app's sign-in failure path.
        shadowOf(app.current()).receiveResult(signIn, android.app.Activity.RESULT_CANCELED, null);
        // Runs the result handling so the failure dialog is shown before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.auth_failure), ((TextView) failure.findViewById(android.R.id.message)).getText().toString());
        assertTrue(app.current() instanceof LoginActivity);
    }

    @Test
    public void anonymousButtonContinuesWithoutTheDatabase() throws Exception {
        // With firststart false the intro is skipped, so the anonymous button leads straight to
        // MainActivity.
        PrefsManager.getInstance(context).putBoolean("firststart", false);
        app.launch();
        app.click("login_go_anonymous");
        assertTrue(app.current() instanceof MainActivity);
        // Going on anonymously writes no database file.
        assertFalse(new File(context.getFilesDir(), "firebase-database.json").exists());
    }

    @Test
    public void localBackupIsListedAndRestored() throws Exception {
        AppPreferences.getInstance(context).putString("theme", "green");
        // Values in both AppPreferences and the VIP preference file are changed after the backup
        // and must both come back from it.
        context.getSharedPreferences("VIP", 0).edit().putInt("percentage", 15).commit();
        app.start(new Intent(context, BackupActivity.class));
        type(R.id.backup_name, "mine");
        app.click("backup_fab");

        AppPreferences.getInstance(context).putString("theme", "light");
        context.getSharedPreferences("VIP", 0).edit().putInt("percentage", 40).commit();
        // The restore_activity extra opens the import screen on the local backups list.
        app.start(new Intent(context, ImportDataActivity.class).putExtra("restore_activity", true));
        ListView backups = app.current().findViewById(R.id.import_list);
        assertEquals(1, backups.getAdapter().getCount());
        // A local backup is listed under the name typed, followed by an underscore and more text.
        assertTrue(((String) backups.getAdapter().getItem(0)).startsWith("mine_"));
        // Taps the only backup, which asks for confirmation; the positive button then restores it.
        backups.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("green", AppPreferences.getInstance(context).getString("theme", ""));
        assertEquals(15, context.getSharedPreferences("VIP", 0).getInt("percentage", 0));
    }

    /**
     * Makes a cloud backup under this name, public when asked; the pause lets the upload finish
     * before the caller goes on.
     */
    private void backUp(String name, boolean isPublic) throws InterruptedException {
        app.start(new Intent(context, BackupActivity.class));
        type(R.id.backup_name, name);
        app.click("backup_radio_cloud");
        if (isPublic) app.click("backup_public");
        app.click("backup_fab");
        app.pause(200);
    }

    private RecyclerView publicConfigs(boolean everyone) throws InterruptedException {
        // The public_configs extra picks which of the screen's two lists is shown.
        app.start(new Intent(context, MyPublicConfigsActivity.class).putExtra("public_configs", everyone));
        app.pause(200);
        RecyclerView configs = app.current().findViewById(R.id.public_configs_rv);
        // A RecyclerView creates no row views until measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        configs.measure(0, 0);
        configs.layout(0, 0, 480, 800);
        return configs;
    }

    /**
     * Opens the anchor's popup menu, taps the entry at this position in the popup's list, then
     * follows any activity the choice started.
     */
    private void choose(View anchor, int item) {
        anchor.performClick();
        ShadowLooper.idleMainLooper();
        // The popup's ListView may sit inside other views, so its content is searched for it.
        findList(shadowOf(context).getLatestPopupWindow().getContentView()).performItemClick(null, item, item);
        app.settle();
    }

    private void confirmRestore() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void publicCloudBackupsAreListedNewestFirstAndRated() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cy@mail.com", "secret1");
        backUp("older", true);
        backUp("shared", true);

        RecyclerView configs = publicConfigs(true);
        // Both public backups are listed, and the later one, shared, comes first.
        assertEquals(2, configs.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = configs.findViewHolderForAdapterPosition(0);
        assertEquals("shared", ((TextView) row.itemView.findViewById(R.id.public_config_name)).getText().toString());

        // Entry 1 of the row's popup opens the rating dialog.
        choose(row.itemView.findViewById(R.id.public_config_more), 1);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 3 of the rating list, which the reopened list shows as 4 stars.
        rate.getListView().performItemClick(null, 3, 3);
        app.pause(200);

        // The other list is opened afresh, so its rating bar shows the stored rating rather than
        // the one just picked.
        configs = publicConfigs(false);
        RatingBar rating = configs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.public_config_rating_bar);
        assertEquals(4f, rating.getRating(), 0.01);
    }

    @Test
    public void applyingAnotherUsersConfigKeepsTheAccountKeys() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance(context);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ed@mail.com", "secret1");
        prefs.putString("last_user_email", "ed@mail.com");
        prefs.putString("theme", "green");
        backUp("eds", true);

        // The email now differs from the backup owner's and the theme differs from the backed-up
        // one.
        prefs.putString("last_user_email", "fi@mail.com");
        prefs.putString("theme", "light");
        RecyclerView configs = publicConfigs(true);
        // Entry 0 of the row's popup applies the config, after a confirmation.
        choose(configs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.public_config_more), 0);
        confirmRestore();
        assertEquals("green", prefs.getString("theme", ""));
        // The theme comes from the other user's config, while the current account's email is kept.
        assertEquals("fi@mail.com", prefs.getString("last_user_email", ""));
    }

    @Test
    public void cloudBackupAndAchievementsSurviveSigningInAgain() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance(context);
        PrefsManager.getInstance(context).putBoolean("firststart", false);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ot@mail.com", "secret1");
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("di@mail.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        app.launch();
        signIn("di@mail.com", "secret1");
        prefs.putString("theme", "green");
        backUp("mine", false);
        // Unlocked while signed in, so the achievement is held in the user's record.
        AppUtils.unlockAchievement(context, "advanced");

        // The app starts again, holding neither the achievements nor the user's record.
        FirebaseAuth.getInstance().signOut();
        App.setLocalUser(null);
        // The local achievement set is removed and the theme changed, so both can only come back
        // from the account.
        prefs.getPreferences().edit().remove("achievement_set").putString("theme", "light").commit();
        app.launch();
        signIn("di@mail.com", "secret1");
        // Signing in again brings the achievement back from the user's record.
        assertTrue(prefs.getStringSet("achievement_set", new HashSet<>()).contains("advanced"));

        app.click("nav_my_account");
        app.pause(300);
        // An email the account refuses, as it belongs to another account, is not stored.
        app.click("my_account_layout_email");
        AlertDialog email = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.dialog_text_input)).setText("ot@mail.com");
        email.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.pause(200);
        assertEquals("di@mail.com", App.getLocalUser().getEmail());

        // Entry 1 of the restore popup opens ImportDataActivity for the cloud backup, whose
        // confirmation brings the green theme back.
        choose(app.current().findViewById(R.id.my_account_layout_restore_backup), 1);
        app.pause(200);
        assertTrue(app.current() instanceof ImportDataActivity);
        confirmRestore();
        assertEquals("green", prefs.getString("theme", ""));
    }

    @Test
    public void aNewAccountSignedInAfterAnotherGetsItsOwnRecord() throws Exception {
        PrefsManager.getInstance(context).putBoolean("firststart", false);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("jon@mail.com", "secret1");
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("kim@mail.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        app.launch();
        signIn("jon@mail.com", "secret1");
        backUp("mine", false);
        // The first account's record now holds its backup.
        assertNotNull(App.getLocalUser().getBackup());

        // Another account signs in during the same run, with jon's record still held.
        FirebaseAuth.getInstance().signOut();
        app.launch();
        signIn("kim@mail.com", "secret1");
        assertEquals("kim@mail.com", App.getLocalUser().getEmail());
        // The second account starts with no backup rather than the first account's.
        assertNull(App.getLocalUser().getBackup());
    }

    /**
     * Depth-first; the loop condition ends at once for a view that is not a ViewGroup, and null
     * means no ListView was found.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void myAccountWithoutUserShowsTheAnonymousState() throws Exception {
        // No user is set, since forgetTheUser cleared it after the previous test and this one
        // signs no one in.
        app.start(new Intent(context, MainActivity.class));
        app.click("nav_my_account");
        app.pause(300);
        assertEquals(context.getString(R.string.anonymous),
                ((TextView) app.current().findViewById(R.id.my_account_name)).getText().toString());
        assertNotNull(app.current().findViewById(R.id.my_account_layout_account_options));
        // isShown is false when the view or any parent is not visible, so the options exist but
        // are hidden.
        assertFalse(app.current().findViewById(R.id.my_account_layout_account_options).isShown());
    }
}
