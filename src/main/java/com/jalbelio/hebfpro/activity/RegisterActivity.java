/*
 * Validates the form and creates the account through FirebaseAuth. It then signs straight out and
 * saves the email under "last_user_email" before returning to LoginActivity. The button stays
 * disabled while the request runs.
 */
package com.jalbelio.hebfpro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Creates an email account, then goes back to the login screen with the email filled in.
 */
public class RegisterActivity extends AppCompatActivity {
    private TextInputEditText emailField, passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        emailField = findViewById(R.id.register_email);
        passwordField = findViewById(R.id.register_password);
        findViewById(R.id.register_button).setOnClickListener(this::register);
    }

    /**
     * The same checks as the login screen's: both fields filled, an "@" and a "." in the email,
     * and at least 6 characters of password.
     */
    private boolean validateCredentials(String email, String password) {
        // Either field being empty marks both fields, so an error can also appear on a field that
        // is filled.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            emailField.setError(getString(R.string.error_empty_input));
            passwordField.setError(getString(R.string.error_empty_input));
            return false;
        }
        // Only checks that both characters appear somewhere; for example "a.b@c" passes.
        if (!(email.contains("@") && email.contains("."))) {
            emailField.setError(getString(R.string.input_error_email));
            return false;
        }
        if (password.length() < 6) {
            passwordField.setError(getString(R.string.input_error_password));
            return false;
        }
        return true;
    }

    private void register(View view) {
        // The email is trimmed but the password is taken as typed, so spaces count toward its six
        // characters.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (!validateCredentials(email, password)) return;

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Disabled so a second request cannot start while one is pending; it is re-enabled on
        // either outcome.
        view.setEnabled(false);
        // Passing the activity scopes the listener to it, so the listener is dropped if the
        // activity stops before the request completes.
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this, task -> {
            view.setEnabled(true);
            if (task.isSuccessful()) {
                // Creating an account also signs it in, so signing out here makes the user log in
                // again on the login screen.
                auth.signOut();
                AppPreferences.getInstance(this).putString("last_user_email", email);
                // CLEAR_TOP reuses a LoginActivity already in the back stack and closes the
                // screens above it, instead of stacking a new one.
                startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            } else {
                Toast.makeText(this, task.getException() == null ? getString(R.string.failed)
                        : task.getException().getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
