/*
 * Enables or disables game boost through GameBoostEnabler, depending on the boolean extra "ativar"
 * in the launching intent.
 */
package com.jalbelio.hebfpro.widgets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.jalbelio.hebfpro.util.GameBoostEnabler;

public class WidgetGameBooster extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // An extras bundle without "ativar" reads as false and takes the disable branch.
        if (getIntent().getExtras().getBoolean("ativar")) {
            GameBoostEnabler.toggle(true, this);
        } else {
            Toast.makeText(this, "Disabling Game Booster", Toast.LENGTH_SHORT).show();
            GameBoostEnabler.toggle(false, this);
        }
    }
}
