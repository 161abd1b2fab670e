/*
 * Subclasses call setContentWithToolbar from onCreate in place of setContentView, and the home
 * arrow it enables is handled here by finishing the screen.
 */
package com.jalbelio.hebfpro.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.ThemeHelper;

/**
 * A screen in the app's theme with a toolbar whose home button closes it.
 */
public abstract class ToolbarActivity extends AppCompatActivity {
    /**
     * Applies the theme, shows the layout (which holds R.id.toolbar) and sets up its toolbar.
     */
    protected void setContentWithToolbar(int layoutRes) {
        // Applied before setContentView, so the views being inflated take the theme.
        ThemeHelper.applyTheme(this);
        setContentView(layoutRes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so this order is
        // required.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
