/*
 * Shows the thanks screen. After applying the theme and inflating the layout, it installs the
 * toolbar with an up arrow and recolours it when the theme preference is "white". It then makes
 * three text views respond to taps on links inside their text.
 */
package com.jalbelio.hebfpro.activity.internal;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.ThemeHelper;
import com.jalbelio.hebfpro.util.AppPreferences;

public class ThanksActivity extends AppCompatActivity {
    TextView specialSubText, specialSub1Text, adaway2Text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_thanks);

        final AppPreferences preferences;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = AppPreferences.getInstance(this);
        // Defaults to "light" when unset; only the exact value "white" switches the toolbar
        // colours and the up-arrow drawable.
        if (preferences.getString("theme", "light")
                .equals("white")) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccentWhite));
            toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.darkness));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_theme);
        }

        specialSubText = findViewById(R.id.special_sub);
        specialSub1Text = findViewById(R.id.special_sub_1);
        adaway2Text = findViewById(R.id.adaway_2);

        // The null checks skip any of these views that the inflated layout lacks.
        // LinkMovementMethod is needed because a TextView does not follow links in its text on a
        // tap by default.
        if (specialSubText != null) {
            specialSubText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (specialSub1Text != null) {
            specialSub1Text.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (adaway2Text != null) {
            adaway2Text.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
