/*
 * Handles sign-in for the app's launch screen: Google sign-in through Firebase, email and password
 * sign-in, or anonymous entry, and then hands off to the intro or splash screen. The sign-in paths
 * all end in continueToApp. For a signed-in user it reads the matching "local-user" records from
 * Firebase Realtime Database, merges achievements with the ones stored in local preferences,
 * writes the record back under the user's uid and only then opens the next screen. In anonymous
 * mode, or with no Firebase user, it skips the database and opens the next screen directly.
 * AppPreferences flags drive automatic behaviour at start-up: auto sign-in, always-anonymous, a
 * one-time tap target and the remembered email.
 */
package com.jalbelio.hebfpro.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.App;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.appintro.AppIntro;
import com.jalbelio.hebfpro.model.LocalUser;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.InputDialogs;
import com.jalbelio.hebfpro.util.PrefsManager;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginActivity extends AppCompatActivity {

    TextInputEditText emailField;
    TextInputEditText passwordField;
    TextView forgotPasswordView;

    /**
     * Assigned in onCreate before setupListeners runs, so every path below can use it.
     */
    private FirebaseAuth auth;
    private GoogleSignInClient googleSignInClient;
    /**
     * Cached copy of auth.getCurrentUser(). continueToApp refreshes it before use, so stale values
     * from earlier attempts do not carry over.
     */
    private FirebaseUser currentUser;
    private DatabaseReference userDatabase;
    private ProgressBar progressBar;
    private AppPreferences prefs;
    /**
     * Once true, continueToApp skips the database sync even if a Firebase user is signed in. It is
     * never reset to false within this activity.
     */
    private boolean anonymousMode = false;

    /**
     * Exchanges the Google account's ID token for a Firebase credential. On success it hands off
     * to continueToApp and records that the session is not an email login. On failure it hides the
     * spinner and shows a toast.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    currentUser = auth.getCurrentUser();
                    continueToApp();
                    prefs.putBoolean("logged_with_email", false);

                    // Writes true unless the user already stored false. A missing key defaults to
                    // true here and gets persisted, so later launches will try silent sign-in.
                    if (prefs.getBoolean("auto_login", true)) {
                        prefs.putBoolean("auto_login", true);
                    }
                } else {
                    showProgress(false);
                    Toast.makeText(this, R.string.auth_failure, Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * The progress bar and the logo share the same place on screen, so exactly one of them is
     * visible at a time.
     */
    private void showProgress(boolean show) {
        ImageView logo = (ImageView) findViewById(R.id.login_logo);
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when both inputs are non-empty, the email contains both '@' and '.', and
     * the password has at least 6 characters. The checks run in that order and only the first
     * failure is reported. For example, "a@b" with "secret1" fails the dot check and marks the
     * email field. When either input is empty, both fields get the empty-input error.
     */
    private boolean validateCredentials(String email, String password) {
        int errorMsg = -1;
        TextInputEditText errorField = null;
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            emailField.setError(getString(R.string.error_empty_input));
            errorField = passwordField;
            errorMsg = R.string.error_empty_input;
        } else if (!(email.contains("@") && email.contains("."))) {
            errorField = emailField;
            errorMsg = R.string.input_error_email;
        } else if (password.length() < 6) {
            errorField = passwordField;
            errorMsg = R.string.input_error_password;
        }

        if (errorField != null) {
            errorField.setError(getString(errorMsg));
            return false;
        }
        return true;
    }

    /**
     * Chooses the next screen from the PrefsManager "firststart" flag, which defaults to true, so
     * the intro shows when the flag is missing. The NEW_TASK and CLEAR_TASK flags make the new
     * screen the root of a fresh task.
     */
    private void continueToApp() {
        currentUser = auth.getCurrentUser();
        try {
            Intent intent;
            if (PrefsManager.getInstance(this).getBoolean("firststart", true))
                intent = new Intent(this, AppIntro.class);
            else
                intent = new Intent(this, SplashActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Only a real, non-anonymous user is synced. The Intent built above is captured by the
            // callbacks and started only after the database write succeeds.
            if (currentUser != null && !anonymousMode) {
                // A one-shot query over "local-user" filtered by the uid field. It does not keep
                // listening after the first result.
                userDatabase.child("local-user").orderByChild("uid").equalTo(currentUser.getUid())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                final List<LocalUser> localUsers = new ArrayList<>();
                                for (DataSnapshot child : dataSnapshot.getChildren()) {
                                    final LocalUser localUser = child.getValue(LocalUser.class);
                                    localUsers.add(localUser);
                                }

                                // Every child with a matching uid is passed to App.setLocalUser,
                                // so the last match wins. With no match, App keeps what it held,
                                // which may be another account's record.
                                for (LocalUser localUser : localUsers) {
                                    if (localUser.getUid().equals(currentUser.getUid())) {
                                        App.setLocalUser(localUser);
                                    }
                                }

                                LocalUser newLocalUser;
                                // The held record is reused only when it belongs to the signed-in
                                // account. Otherwise a new LocalUser is built from the account.
                                if (App.getLocalUser() == null || !currentUser.getUid().equals(App.getLocalUser().getUid())) {
                                    newLocalUser = LocalUser.createFromFirebaseUser(currentUser);
                                } else {
                                    newLocalUser = App.getLocalUser();
                                }

                                // Achievement merge by count. If the local set is larger, it
                                // replaces the cloud list. Otherwise, ties included, the cloud
                                // list overwrites the local set. For example, 5 local against 3
                                // cloud uploads the 5 local ones, while 3 local against 3 cloud
                                // keeps the cloud's 3. A null cloud list leaves both sides
                                // unchanged.
                                final Set<String> localSet = prefs.getStringSet("achievement_set", new HashSet<String>());
                                List<String> cloudAchievements = newLocalUser.getAchievements();
                                if (cloudAchievements != null) {
                                    if (localSet.size() > cloudAchievements.size()) {
                                        // Nuvem é menor que local
                                        newLocalUser.setAchievements(new ArrayList<>(localSet));
                                    } else {
                                        // Conquistas da nuvem versus locais
                                        prefs.putStringSet("achievement_set", new HashSet<>(cloudAchievements));
                                    }
                                }
                                final LocalUser finalNewLocalUser = newLocalUser;
                                // The record is stored under its uid as the key, which is why the
                                // uid query above can find it next time. App's local user is
                                // replaced only after the write succeeds, and only then does the
                                // activity move on and finish.
                                userDatabase.child("local-user").child(currentUser.getUid()).setValue(newLocalUser)
                                        .addOnCompleteListener(task -> {
                                            if (task.isSuccessful()) {
                                                showProgress(false);
                                                App.setLocalUser(finalNewLocalUser);
                                                startActivity(intent);
                                                // The greeting uses the display name and falls back
                                                // to the email when the account has no name.
                                                Toast.makeText(LoginActivity.this, getString(R.string.welcome_format, currentUser.getDisplayName() == null ? currentUser.getEmail() : currentUser.getDisplayName()), Toast.LENGTH_SHORT).show();
                                                finish();
                                            } else {
                                                showProgress(false);
                                                Toast.makeText(LoginActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Toast.makeText(LoginActivity.this, "Unexpected error!", Toast.LENGTH_LONG).show();
                                new AlertDialog.Builder(LoginActivity.this)
                                        .setTitle(R.string.failed)
                                        .setMessage("Try again after restarting the app")
                                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                                        .show();
                            }
                        });
            } else {
                // The anonymous path does not call finish(), unlike the synced path.
                startActivity(intent);
            }
        } catch (Exception e) {
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.failed)
                    .setMessage("Try again after restarting the app")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                    .show();
        }
    }

    private void startGoogleSignIn() {
        // Request code 100 must match the check in onActivityResult.
        startActivityForResult(googleSignInClient.getSignInIntent(), 100);
        showProgress(true);
    }

    /**
     * Uses the silent sign-in result only if the returned task has already completed successfully
     * at this moment. In every other case, including a task that is still pending, it falls back
     * to the interactive picker.
     */
    private void trySilentSignIn() {
        showProgress(true);
        Task<GoogleSignInAccount> silentSignIn = googleSignInClient.silentSignIn();
        if (silentSignIn.isSuccessful()) {
            try {
                firebaseAuthWithGoogle(silentSignIn.getResult(ApiException.class));
            } catch (ApiException e) {
                showProgress(false);
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.failed) + ": " + e.getMessage())
                        .setMessage(R.string.auth_failure)
                        .show();
            }
        } else {
            showProgress(false);
            startGoogleSignIn();
        }
    }

    /**
     * Requires bindViews, prefs and googleSignInClient to be set first, which onCreate guarantees.
     */
    private void setupListeners() {
        final ImageView anonymousButton = (ImageView) findViewById(R.id.login_go_anonymous);
        // The flag is saved before the tap target is shown, so the hint appears at most once even
        // if the user leaves mid-display.
        if (!prefs.getBoolean("tap_target_login", false)) {
            prefs.putBoolean("tap_target_login", true);
            TapTargetView.showFor(this,
                    TapTarget.forView(anonymousButton, getString(R.string.go_anonymous), getString(R.string.tap_target_login))
                            .outerCircleColor(R.color.iconDark)
                            .targetCircleColor(R.color.iconDark)
                            .titleTextColor(R.color.darkness_action)
                            .descriptionTextColor(R.color.claro_roxo)
                            .drawShadow(false)
                            .cancelable(true),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetDismissed(TapTargetView tapTargetView, boolean start) { }
                    }
            );
        }

        findViewById(R.id.login_button_google).setOnClickListener(v -> startGoogleSignIn());
        anonymousButton.setOnClickListener(v -> {
            anonymousMode = true;
            continueToApp();
        });

        // Here a missing "auto_login" key counts as false, unlike the true default in
        // firebaseAuthWithGoogle.
        if (prefs.getBoolean("auto_login", false)) {
            trySilentSignIn();
        }
        // Checked separately from auto_login. With both set, a silent sign-in attempt and an
        // anonymous hand-off can both start.
        if (prefs.getBoolean("always_anonymous", false)) {
            anonymousMode = true;
            continueToApp();
        }

        // Pre-fills the last email that signed in successfully, or an empty field if none has been
        // stored.
        emailField.setText(prefs.getString("last_user_email", ""));
        // The reset dialog starts with the remembered email. An empty entry shakes the link, a
        // string containing '@' and '.' shows a success dialog naming it, and anything else shows
        // an email-format toast.
        forgotPasswordView.setOnClickListener(v -> new InputDialogs.InputBuilder(this)
                .setTitleRes(R.string.reset_password)
                .setText(prefs.getString("last_user_email", ""))
                .setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .setCancelListener((dialog, which) -> { })
                .setListener(text -> {
                    if (TextUtils.isEmpty(text)) {
                        AppUtils.shakeView(forgotPasswordView);
                        return;
                    }
                    if (text.contains("@") && text.contains(".")) {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(R.string.success)
                                .setMessage(getString(R.string.pass_recovery_message, text))
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> { })
                                .show();
                    } else {
                        Toast.makeText(this, R.string.input_error_email, Toast.LENGTH_SHORT).show();
                    }
                })
                .show());
    }

    private void bindViews() {
        progressBar = (ProgressBar) findViewById(R.id.login_progress);
        emailField = (TextInputEditText) findViewById(R.id.login_email);
        passwordField = (TextInputEditText) findViewById(R.id.login_password);
        forgotPasswordView = (TextView) findViewById(R.id.login_forgot_pass);
    }

    /**
     * Only request code 100 is handled as a Google sign-in result. Any other code just hides the
     * spinner. getResult throws ApiException when the user cancels or sign-in fails, and that is
     * reported in a dialog.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                firebaseAuthWithGoogle(result.getResult(ApiException.class));
            } catch (ApiException e) {
                showProgress(false);
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.failed) + ": " + e.getMessage())
                        .setMessage(R.string.auth_failure)
                        .show();
            }
        } else {
            showProgress(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From KitKat on, FLAG_LAYOUT_NO_LIMITS lets the layout extend beyond the window and
        // system bar bounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_login);
        bindViews();
        auth = FirebaseAuth.getInstance();
        userDatabase = FirebaseDatabase.getInstance().getReference();
        prefs = AppPreferences.getInstance(this);

        // Requesting an ID token is what makes account.getIdToken() usable in
        // firebaseAuthWithGoogle. The email scope is requested as well.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);
        setupListeners();
    }

    /**
     * The email is trimmed and the password is used as typed. The View parameter is not read.
     */
    public void loginWithEmail(View view) {
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        showProgress(false);
        if (validateCredentials(email, password)) {
            showProgress(true);
            auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // The email is remembered only after a successful sign-in, so a wrong or
                        // mistyped address is never pre-filled.
                        continueToApp();
                        prefs.putString("last_user_email", email);
                        prefs.putBoolean("logged_with_email", true);
                    } else {
                        showProgress(false);
                        Toast.makeText(LoginActivity.this, R.string.auth_failure, Toast.LENGTH_SHORT).show();
                    }
                }).addOnFailureListener(this, e -> {
                    boolean isDeleted = false;
                    showProgress(false);

                    String error = e.getMessage();

                    int errorMsgRes = R.string.login_failure;
                    if (error.contains("deleted")) {
                        errorMsgRes = R.string.login_failure_no_user;
                        isDeleted = true;
                    } else if (error.contains("password is invalid")) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.failed)
                                .setMessage(R.string.login_failure_password)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                                .show();
                        return;
                    }
                    Toast.makeText(this, errorMsgRes, isDeleted ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            });
        } else {
            showProgress(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens registration on top of this screen without finishing it, so pressing back returns
     * here.
     */
    public void register(View view) {
        startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
    }
}
