/*
 * Shows the account screen for the current user by combining the Firebase Auth user, the app's
 * LocalUser and a root Realtime Database reference, which are fetched in onCreate and
 * onCreateView. onCreateView inflates the layout and wires the name, email, password and
 * delete-account rows when both users are present; it wires backup, restore and public-config
 * entries for everyone. A connectivity receiver, live between onResume and onPause, toggles an
 * offline snackbar. Once the device is online it either proves identity again through checkSignIn
 * (silent Google sign-in or a password prompt) or simply redraws. refreshAccountViews fills the
 * text and photo views, and the authenticated flag decides whether account details appear.
 */
package com.jalbelio.hebfpro.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.App;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.BackupActivity;
import com.jalbelio.hebfpro.activity.ImportDataActivity;
import com.jalbelio.hebfpro.activity.LoginActivity;
import com.jalbelio.hebfpro.activity.MyPublicConfigsActivity;
import com.jalbelio.hebfpro.model.LocalUser;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.InputDialogs;
import com.jalbelio.hebfpro.util.AppConstants;
import com.jalbelio.hebfpro.util.Logger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Map;

/**
 * Fragment state lives in the fields below and is shared by lifecycle callbacks, click listeners,
 * the broadcast receiver and asynchronous Firebase callbacks, which read and overwrite the same
 * user fields.
 */
public class MyAccountFragment extends BaseFragment {
    private FirebaseAuth firebaseAuth;
    /**
     * Set in onCreate and re-read on each connectivity broadcast and in each authenticated
     * refresh; it is null when nobody is signed in to Firebase.
     */
    private FirebaseUser firebaseUser;
    /**
     * Taken from App.getLocalUser(). firebaseAuthWithGoogle sets it to null when linking fails,
     * which switches refreshAccountViews to the anonymous look.
     */
    private LocalUser localUser;
    /**
     * User records are written under "local-user/<uid>", and cloud backups are read from that
     * node's "backup" child.
     */
    private DatabaseReference databaseRef;
    /**
     * Created in onCreateView with indefinite length, so it stays up until the receiver dismisses
     * it.
     */
    private Snackbar offlineSnackbar;
    private ProgressBar progressBar;
    private ViewGroup layout;
    private View rootView;
    /**
     * Becomes true only after linkWithCredential or signInWithEmailAndPassword succeeds. It gates
     * the detailed account rendering and stops later reconnects from starting checkSignIn again.
     */
    private boolean authenticated = false;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null && intent.getAction() != null) {
                // Nothing is done until onCreateView has built the snackbar, because both branches
                // below use it and rootView.
                if (offlineSnackbar == null) return;
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Both user sources are re-read on every broadcast, so a sign-in or sign-out
                    // made elsewhere is seen before deciding what to do.
                    firebaseUser = firebaseAuth.getCurrentUser();
                    localUser = App.getLocalUser();

                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = null;
                    if (connectivityManager != null) {
                        info = connectivityManager.getActiveNetworkInfo();
                    }
                    // Only DetailedState.CONNECTED counts as online; a missing manager, null info
                    // or a connecting state all take the offline branch.
                    if (info != null && info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        // Example: on the first online broadcast with a Firebase user and
                        // authenticated false, checkSignIn runs; after it succeeds, later
                        // broadcasts only redraw. With neither user present, the screen is just
                        // redrawn.
                        if (!authenticated && (firebaseUser != null || localUser != null)) {
                            checkSignIn();
                        } else {
                            refreshAccountViews();
                        }

                        offlineSnackbar.dismiss();
                    } else {
                        // Account options are hidden while offline even if a refresh showed them;
                        // the next online refresh with a non-null localUser makes them visible
                        // again.
                        offlineSnackbar.show();
                        rootView.findViewById(R.id.my_account_layout_account_options).setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreate has already run and set firebaseUser, so the check below sees both sources.
        localUser = App.getLocalUser();
        rootView = inflater.inflate(R.layout.fragment_my_account, container, false);
        progressBar = rootView.findViewById(R.id.my_account_progress);
        layout = rootView.findViewById(R.id.my_account_layout);
        offlineSnackbar = Snackbar.make(layout, R.string.you_are_offline, Snackbar.LENGTH_INDEFINITE);

        // Sets the starting state only; the receiver shows or dismisses the snackbar on each later
        // change.
        if (!AppUtils.isOnline(getActivity())) {
            offlineSnackbar.show();
        }
        // The edit, delete and password listeners are attached only when both user sources are
        // set, since they use both. Otherwise the views are drawn for what is there.
        if (firebaseUser == null || localUser == null) {
            refreshAccountViews();
        } else {
            LinearLayout passwordLayout = rootView.findViewById(R.id.my_account_layout_pass);
            // Opens the two-field dialog that checks the entries match before calling
            // updatePassword.
            passwordLayout.setOnClickListener(v -> showChangePasswordDialog());

            // The dialog is prefilled with the stored username, and its result becomes the
            // Firebase display name.
            rootView.findViewById(R.id.my_account_layout_name).setOnClickListener(view1 -> new InputDialogs.InputBuilder(activity)
                    .setTitleRes(R.string.username)
                    .setText(localUser.getUsername())
                    .setInputType(InputType.TYPE_CLASS_TEXT)
                    .setCancelListener((dialog, which) -> {
                    })
                    .setListener(messageText -> {
                        UserProfileChangeRequest request = new UserProfileChangeRequest.Builder()
                                .setDisplayName(messageText)
                                .build();

                        // The local copy and the "local-user/<uid>" node are written only once
                        // the account has taken the new name.
                        firebaseUser.updateProfile(request).addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                localUser.setUsername(messageText);
                                App.setLocalUser(localUser);
                                // Stores the whole LocalUser object under its uid, replacing what
                                // the node held before.
                                databaseRef.child("local-user").child(localUser.getUid()).setValue(localUser);
                                // The refresh reads the name back from a freshly fetched
                                // firebaseUser and the username from localUser, so both rows show
                                // the new text.
                                refreshAccountViews();
                            } else {
                                Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_LONG).show();
                            }
                        });
                    }).show());

            rootView.findViewById(R.id.my_account_layout_email).setOnClickListener(view1 -> new InputDialogs.InputBuilder(activity)
                    .setTitleRes(R.string.email)
                    .setText(localUser.getEmail())
                    .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                    .setCancelListener((dialog, which) -> {})
                    .setListener(messageText -> {
                        // Only a rough check is made. For example, "a@b" is rejected for lacking a
                        // dot, while "x.y@z" passes. Anything else Firebase refuses ends in the
                        // "failed" toast below.
                        if (!messageText.contains("@") || !messageText.contains(".")) {
                            Toast.makeText(getActivity(), R.string.input_error_email, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // On success the same three writes as the name path run: local field, App
                        // copy and database node.
                        firebaseUser.updateEmail(messageText).addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                localUser.setEmail(messageText);
                                App.setLocalUser(localUser);
                                databaseRef.child("local-user").child(localUser.getUid()).setValue(localUser);
                                refreshAccountViews();
                            } else {
                                Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_LONG).show();
                            }
                        });
                    }).show());

            // Confirmation comes first; the two removals start only from the positive button.
            rootView.findViewById(R.id.my_account_layout_delete_account).setOnClickListener(v ->
                    new AlertDialog.Builder(getActivity())
                            .setTitle(android.R.string.dialog_alert_title)
                            .setIcon(R.drawable.ic_warning)
                            .setMessage(R.string.delete_account_confirm)
                            .setNegativeButton(android.R.string.no, (dialog, which) -> {})
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                // The database node is removed first, and firebaseUser.delete()
                                // is called only after that task reports isSuccessful() true. If
                                // either step fails, a short "failed" toast is shown and nothing
                                // further runs.
                                databaseRef.child("local-user")
                                        .child(firebaseUser.getUid())
                                        .removeValue()
                                        .addOnCompleteListener(task -> {
                                            if (task.isSuccessful()) {
                                                firebaseUser.delete().addOnCompleteListener(task1 -> {
                                                    if (task1.isSuccessful()) {
                                                        // The dialog cannot be cancelled, so the user must
                                                        // press OK, which signs out of Firebase and starts
                                                        // LoginActivity.
                                                        new AlertDialog.Builder(getActivity())
                                                                .setTitle(R.string.success)
                                                                .setMessage(R.string.disconnection_warning)
                                                                .setCancelable(false)
                                                                .setPositiveButton(android.R.string.ok, (dialog12, which1) -> {
                                                                    FirebaseAuth.getInstance().signOut();
                                                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                                                }).show();
                                                    } else {
                                                        Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }).show());
        }

        // Offered to every user, signed in or not.
        rootView.findViewById(R.id.my_account_layout_backup).setOnClickListener(v -> getActivity().startActivity(new Intent(getActivity(), BackupActivity.class)));

        rootView.findViewById(R.id.my_account_layout_restore_backup).setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(getActivity(), rootView.findViewById(R.id.my_account_layout_restore_backup));
            popup.getMenuInflater().inflate(R.menu.popup_restore, popup.getMenu());

            // Cloud restore needs a Firebase uid and network access, so that item is disabled
            // unless both users are set and the device is online. Local restore is always enabled.
            if (firebaseUser == null || localUser == null || !AppUtils.isOnline(getActivity())) {
                popup.getMenu().findItem(R.id.restore_cloud).setEnabled(false);
            }

            popup.setOnMenuItemClickListener(item -> {
                final Intent restoreIntent = new Intent(getActivity(), ImportDataActivity.class);

                switch (item.getItemId()) {
                    case R.id.restore_local:
                        // Local restore passes only the "restore_activity" flag, while the cloud
                        // path below also passes the downloaded "file".
                        restoreIntent.putExtra("restore_activity", true);
                        startActivity(restoreIntent);
                        return true;
                    case R.id.restore_cloud:
                        ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(activity.getString(R.string.loading));
                        progressDialog.show();
                        // A single-value listener reads "local-user/<uid>/backup" once and is
                        // removed after its first callback.
                        databaseRef.child("local-user")
                                .child(firebaseUser.getUid()).child("backup").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                progressDialog.dismiss();
                                try {
                                    // This is an unchecked cast. A value that is not a Map throws
                                    // ClassCastException here, and the catch turns it into the
                                    // restore-failed toast.
                                    Map<String, String> backupPieces = (Map) dataSnapshot.getValue();

                                    // A missing or empty node shows the plural message built with
                                    // a quantity of 0.
                                    if (backupPieces == null || backupPieces.size() <= 0) {
                                        final String noDataMsg = getActivity().getResources()
                                                .getQuantityString(R.plurals.backups_count, 0, 0);
                                        Snackbar.make(layout, noDataMsg, Snackbar.LENGTH_LONG).show();
                                    } else {
                                        // The import screen reads the downloaded backup from a temporary file
                                        final File file = new File(getActivity().getFilesDir() + "/hebf-cloud-backup.tmp");

                                        // The map is written with Java serialization.
                                        // FileOutputStream truncates, so each cloud restore
                                        // overwrites the previous temporary file.
                                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
                                        objectOutputStream.writeObject(backupPieces);
                                        objectOutputStream.flush();
                                        objectOutputStream.close();

                                        progressDialog.dismiss();
                                        restoreIntent.putExtra("restore_activity", true);
                                        // File is Serializable, so it travels as an intent extra.
                                        restoreIntent.putExtra("file", file);
                                        startActivity(restoreIntent);
                                    }
                                } catch (Exception e) {
                                    // This catch also covers I/O errors from writing the temporary
                                    // file and logs the exception message.
                                    Toast.makeText(activity, R.string.data_restore_failed, Toast.LENGTH_LONG).show();
                                    Logger.logError("Failed to fetch backup data from server: " + e.getMessage(), getActivity());
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                                progressDialog.dismiss();
                                // A cancelled read, such as one refused by database rules, only
                                // closes the progress dialog and shows a short toast.
                                Toast.makeText(activity, R.string.failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return true;
                    default:
                        // Any other item is consumed without doing anything.
                        return true;
                }
            });
            popup.show();
        });

        rootView.findViewById(R.id.my_account_layout_public).setOnClickListener(view -> startActivity(new Intent(getActivity(), MyPublicConfigsActivity.class)));

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are set here because onCreate runs before onCreateView, whose listeners and checks
        // rely on them.
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseUser = firebaseAuth.getCurrentUser();
        databaseRef = FirebaseDatabase.getInstance().getReference();
    }

    @Override
    public void onResume() {
        // Registered here before super.onResume() and unregistered in onPause() after
        // super.onPause(). Keep the two calls paired, because unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        // The second argument, the access token, is null. Only the value from acct.getIdToken() is
        // passed.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // On failure the order matters: refreshAccountViews makes the layout visible, so hiding it
        // has to come after that call.
        firebaseUser.linkWithCredential(credential).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                authenticated = true;
                refreshAccountViews();
            } else {
                // Clearing localUser makes the refresh show the anonymous state and hide the
                // account options.
                localUser = null;
                refreshAccountViews();
                progressBar.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
                Toast.makeText(activity, R.string.auth_failure, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void refreshAccountViews() {
        final TextView name = rootView.findViewById(R.id.my_account_name);
        final TextView username = rootView.findViewById(R.id.my_account_username);
        final TextView email = rootView.findViewById(R.id.my_account_email);
        final TextView backupsCount = rootView.findViewById(R.id.my_account_restore_backup);
        final CircleImageView photo = rootView.findViewById(R.id.my_account_photo);
        final File backupDir = new File(AppConstants.AppPaths.hebfDir, "backups");
        // listFiles returns null when the directory is missing or unreadable; the backup count
        // text is then left as it was.
        final File[] backups = backupDir.listFiles();

        // Every call ends the loading state, whatever branch follows.
        progressBar.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);

        if (authenticated && localUser != null) {
            // Fetched again so that email and display name reflect updateProfile or updateEmail
            // calls made earlier on this screen.
            firebaseUser = firebaseAuth.getCurrentUser();
            email.setText(firebaseUser.getEmail());
            // An empty or null display name falls back to the default_username string.
            name.setText(TextUtils.isEmpty(firebaseUser.getDisplayName()) ?
                    getActivity().getString(R.string.default_username) : firebaseUser.getDisplayName());
            username.setText(TextUtils.isEmpty(localUser.getUsername()) ?
                    getActivity().getString(R.string.default_username) : localUser.getUsername());
            if (backups != null) {
                // Example: a backups directory with three entries gives quantity 3. Subdirectories
                // also count, because every listed entry is included.
                backupsCount.setText(getActivity().getResources()
                        .getQuantityString(R.plurals.backups_count, backups.length, backups.length));
            }

            // Load user thumbnail
            new Thread(() -> {
                // The download runs on a background thread because Android forbids network access
                // on the main thread. A null photo URL throws here, and the empty catch swallows
                // it, so the current image stays.
                try {
                    final URL url = new URL(firebaseUser.getPhotoUrl().toString());

                    InputStream in = url.openConnection().getInputStream();
                    final Bitmap thumbnail = BitmapFactory.decodeStream(in);
                    in.close();

                    // The bitmap is posted back to the UI thread because views may only be changed
                    // there.
                    activity.runOnUiThread(() -> photo.setImageDrawable(new BitmapDrawable(getActivity().getResources(), thumbnail)));
                } catch (Exception ignored) {
                }
            }).start();
        }

        // Users without a local account do not see the account-related options
        if (localUser == null) {
            // The anonymous look uses a fixed icon, a grey circle background and a white border.
            name.setText(R.string.anonymous);
            photo.setImageResource(R.drawable.ic_anonymous);
            photo.setCircleBackgroundColor(Color.parseColor("#78909c"));
            photo.setBorderColor(Color.parseColor("#ffffff"));
            if (backups != null) {
                backupsCount.setText(getActivity().getResources()
                        .getQuantityString(R.plurals.backups_count, backups.length, backups.length));
            }
            rootView.findViewById(R.id.my_account_layout_account_options).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.my_account_layout_account_options).setVisibility(View.VISIBLE);
        }
    }

    private void showChangePasswordDialog() {
        final AlertDialog.Builder passwordDialog = new AlertDialog.Builder(getActivity());
        // The layout is inflated without a parent because the dialog supplies its own container
        // through setView.
        final View passDialogView = getLayoutInflater().inflate(R.layout.dialog_password_change, null);

        passwordDialog.setTitle(getString(R.string.change_password));
        passwordDialog.setView(passDialogView);

        final TextInputEditText newPasswordField = passDialogView.findViewById(R.id.edit_new_password);
        final TextInputEditText confirmPasswordField = passDialogView.findViewById(R.id.edit_confirm_new_password);

        passwordDialog.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
        passwordDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            final String confirmNewPassword = confirmPasswordField.getText().toString();
            final String newPassword = newPasswordField.getText().toString();

            // Example: "abc" and "abc" go on to updatePassword. "abc" and "abd" reopen a fresh
            // dialog with empty fields and show the mismatch toast. Two empty fields count as
            // matching and are passed on unchanged.
            if (confirmNewPassword.equals(newPassword)) {
                firebaseUser.updatePassword(newPassword)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                // Only success is reported here; failures reach the separate
                                // failure listener, which shows the exception message.
                                Snackbar.make(rootView.findViewById(R.id.my_account_layout_email), R.string.password_changed, Snackbar.LENGTH_LONG).show();
                            }
                        }).addOnFailureListener(e -> Toast.makeText(getActivity(), "Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            } else {
                showChangePasswordDialog();
                Toast.makeText(getActivity(), R.string.input_error_confirm_pass, Toast.LENGTH_LONG).show();
            }
        });
        passwordDialog.show();
    }

    private void checkSignIn() {
        // If the "logged_with_email" preference is false or absent, the Google path is tried; if
        // it is true, the password prompt is used directly.
        if (!AppPreferences.getInstance(getActivity()).getBoolean("logged_with_email", false)) {
            // With no last Google account, nothing happens here: authenticated stays false and no
            // refresh is made.
            if (GoogleSignIn.getLastSignedInAccount(getActivity()) != null) {    // Logged with G
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail()
                        .build();
                // isSuccessful is checked immediately, so only a task that has already finished
                // successfully takes the link path. A task still running counts as not successful.
                Task<GoogleSignInAccount> result = GoogleSignIn.getClient(getActivity(), gso).silentSignIn();
                // If result.isSuccessful() is true, the result is linked at once. Otherwise the code
                // falls back to the password prompt, but only when both users are set.
                if (result.isSuccessful()) {
                    try {
                        // getResult(ApiException.class) rethrows a failure of that type so it can
                        // be caught below.
                        firebaseAuthWithGoogle(result.getResult(ApiException.class));
                    } catch (ApiException e) {
                        progressBar.setVisibility(View.GONE);
                        layout.setVisibility(View.GONE);
                        // On this path the layout stays hidden and only a raw message dialog is
                        // shown.
                        new AlertDialog.Builder(getActivity()).setMessage("Failure: " + e.getMessage()).show();
                    }
                } else {
                    if (firebaseUser == null || localUser == null) refreshAccountViews(); else reauthenticate();
                }
            }
        } else {
            reauthenticate();
        }
    }

    /**
     * This prompts for the password and passes it, with firebaseUser.getEmail(), to
     * firebaseAuth.signInWithEmailAndPassword(). Cancelling leaves authenticated unchanged.
     */
    private void reauthenticate() {
        new InputDialogs.InputBuilder(activity)
                .setTitleRes(R.string.password)
                .setText("")
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .setCancelListener((dialog, which) -> {})
                .setListener(password -> firebaseAuth.signInWithEmailAndPassword(firebaseUser.getEmail(), password).addOnCompleteListener(task -> {
                    // A wrong password shows a toast and opens the prompt again. This repeats
                    // until sign-in succeeds or the user cancels.
                    if (task.isSuccessful()) {
                        authenticated = true;
                        refreshAccountViews();
                    } else {
                        Toast.makeText(getActivity(), R.string.auth_failure, Toast.LENGTH_SHORT).show();
                        reauthenticate();
                    }
                }))
                .show();
    }
}
