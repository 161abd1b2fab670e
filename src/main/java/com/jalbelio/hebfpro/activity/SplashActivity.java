/*
 * Copies the incoming intent's extras onto a MainActivity intent and runs AppUtils.copyFiles on
 * the main thread before starting it. It then finishes, so Back does not return to it.
 */
package com.jalbelio.hebfpro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalbelio.hebfpro.util.AppUtils;

/**
 * Entry from the login screen, the intro and the shortcuts: installs the bundled files, then opens
 * MainActivity with the same extras, so a "shortcut_id" reaches its first screen.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent main = new Intent(this, MainActivity.class);
        if (getIntent().getExtras() != null) main.putExtras(getIntent().getExtras());
        AppUtils.copyFiles(this);
        startActivity(main);
        finish();
    }
}
