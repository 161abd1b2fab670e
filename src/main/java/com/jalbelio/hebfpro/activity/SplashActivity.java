package com.jalbelio.hebfpro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry from the login screen and the shortcuts: opens MainActivity with the same extras, so a
 * "shortcut_id" reaches its first screen.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent main = new Intent(this, MainActivity.class);
        if (getIntent().getExtras() != null) main.putExtras(getIntent().getExtras());
        startActivity(main);
        finish();
    }
}
