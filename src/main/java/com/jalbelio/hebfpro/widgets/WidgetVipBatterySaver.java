/*
 * Switches the battery saver through BatterySaverToggle according to the intent's "ativar" extra,
 * shows a toast with the new state and finishes immediately.
 */
package com.jalbelio.hebfpro.widgets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.BatterySaverToggle;

public class WidgetVipBatterySaver extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // If the extras lack "ativar", getBoolean returns false, so the saver is turned off.
        if (getIntent().getExtras().getBoolean("ativar")) {
            BatterySaverToggle.toggle(true, this);
            Toast.makeText(this, getString(R.string.ultra_snack_on), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.ultra_snack_off), Toast.LENGTH_SHORT).show();
            BatterySaverToggle.toggle(false, this);
        }
        finish();
    }
}
