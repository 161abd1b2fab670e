/*
 * When the start button is tapped it writes the user type to AppPreferences and the cleared
 * first-start flag to PrefsManager, two separate stores, then hands over to SplashActivity.
 */
package com.jalbelio.hebfpro.appintro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.SplashActivity;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.PrefsManager;

/**
 * First start: asks whether the user is a normal (1) or an expert (3) user, which gives the
 * advanced drawer, then goes on to the app.
 */
public class AppIntro extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        RadioButton expert = findViewById(R.id.intro_expert);
        findViewById(R.id.intro_start).setOnClickListener(v -> {
            AppPreferences.getInstance(this).putInt("user_type", expert.isChecked() ? 3 : 1);
            PrefsManager.getInstance(this).putBoolean("firststart", false);
            startActivity(new Intent(this, SplashActivity.class));
            // Finished, so Back from the app does not return to the intro.
            finish();
        });
    }
}
