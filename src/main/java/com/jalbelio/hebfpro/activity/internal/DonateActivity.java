/*
 * Shows a donation screen with two choices. The donate button hides the choice layout and loads a
 * donation page in a JavaScript-enabled WebView, while the other button opens a share chooser with
 * promotional text. During loading, a ProgressBar follows the load percentage and a
 * SwipeRefreshLayout spinner runs; both stop once loading finishes, and swiping reloads the page.
 * A "white" theme preference restyles the toolbar.
 */
package com.jalbelio.hebfpro.activity.internal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.ThemeHelper;
import com.jalbelio.hebfpro.util.AppPreferences;

public class DonateActivity extends AppCompatActivity {
    Button donateButton, brokeButton;
    ProgressBar progressBar;
    LinearLayout donateLayout;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so any theme it sets is already in place when the layout
        // is inflated.
        ThemeHelper.applyTheme(this);

        setContentView(R.layout.activity_donate);

        final AppPreferences preferences;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here because the toolbar was installed as the action
        // bar on the previous line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = AppPreferences.getInstance(this);
        // An unset "theme" preference falls back to "light", so only the exact value "white" swaps
        // in the white-theme toolbar text colours and up-arrow drawable.
        if (preferences.getString("theme", "light").equals("white")) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccentWhite));
            toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.darkness));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_theme);
        }

        donateLayout = findViewById(R.id.donate_layout);
        donateButton = findViewById(R.id.botao_doar);
        brokeButton = findViewById(R.id.im_broke);
        progressBar = findViewById(R.id.pb_home);
        webView = findViewById(R.id.webView);

        // Each tap repeats this whole setup: the views are swapped again, the page is reloaded and
        // new clients replace the previous ones.
        donateButton.setOnClickListener(v -> {
            donateLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            final SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeToRefresh);
            swipeRefresh.setColorSchemeResources(R.color.colorAccent);
            swipeRefresh.setOnRefreshListener(() -> webView.reload());
            // Starts the spinner at once so the first load shows activity; it is turned off either
            // by onPageFinished or by progress reaching 100.
            swipeRefresh.setRefreshing(true);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("https://forum.example/donatetome.php?u=1000000");

            // Subclass WebViewClient
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs for the first load and for each reload started by the swipe listener,
                    // ending the spinner in both cases.
                    swipeRefresh.setRefreshing(false);
                }
            });

            // Subclass WebChromeClient
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView v, int progress) {
                    progressBar.setProgress(progress);
                    // Progress runs from 0 to 100. For example, 40 updates the bar and keeps it
                    // visible, while 100 hides it and ends the spinner; a later reload that
                    // reports below 100 shows the bar again.
                    if (progress == 100) {
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        });

        // Instead of donating, builds an ACTION_SEND intent whose text is a promotional line, then
        // the hebf_sobre_sub_2 string, then two links, each separated by blank lines.
        brokeButton.setOnClickListener(v -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    "Check out HEBF Optimizer, an awesome app for power users!"
                            + "\n\n" + getString(R.string.hebf_sobre_sub_2) +
                            "\n\nhttps://store.example/apps/details?id=app.optimizer" +
                            "\n\nAlso on XDA: " +
                            "http://forum.example/android/software-hacking/optimizer-t1000000"
            );
            sendIntent.setType("text/plain");
            // createChooser always shows the app picker with this title, even when the user has
            // set a default share handler.
            startActivity(Intent.createChooser(sendIntent, "Share our app!"));
        });
    }
}
