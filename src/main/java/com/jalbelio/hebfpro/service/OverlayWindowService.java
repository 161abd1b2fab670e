/*
 * Shows a full-screen, non-focusable overlay with the app icon, a loading message and a horizontal
 * progress bar, colored by the saved "theme" preference. onCreate copies
 * MyAccessibilityService.getCounter() into maxProgress, then setupWindow builds the window
 * parameters and createLayout and addContent build the views and attach them. Other code moves the
 * bar forward through the static updateProgress, and the bar's listener resets the accessibility
 * counter to 0 once it reaches maxProgress. Tapping the icon stops the service, and onDestroy
 * removes the overlay.
 */
package com.jalbelio.hebfpro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.service.vip.MyAccessibilityService;
import com.jalbelio.hebfpro.util.AppPreferences;

public class OverlayWindowService extends Service {
    private WindowManager windowManager;
    private LinearLayout layout;
    /**
     * Static so that updateProgress can reach the bar without a service instance. It keeps
     * pointing at the last bar created, even after the service is destroyed.
     */
    private static ObservableProgressBar pb;
    private static int maxProgress;

    /**
     * Each call leaves indeterminate mode, sets the max and adds one step. With maxProgress 3,
     * three calls move the bar 0→1→2→3, and the third call fires the reset. The call does nothing
     * until addContent has created the bar.
     */
    public static void updateProgress() {
        if (pb != null) {
            pb.setIndeterminate(false);
            pb.setMax(maxProgress);
            pb.setProgress(pb.getProgress() + 1);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Read only once, at creation. Changes to the counter made later do not change the bar's
        // max.
        maxProgress = MyAccessibilityService.getCounter();
        setupWindow();
    }

    private void createLayout(LayoutParams wm) {
        layout = new LinearLayout(this);
        String theme = AppPreferences.getInstance(this).getString("theme", "light");
        int colorText;
        int colorBkg;
        // Any theme not listed falls into the light colors through default.
        switch (theme) {
            case "white":
            case "light":
            case "green":
            default:
                colorBkg = Color.parseColor("#f5f5f5");
                colorText = Color.parseColor("#212121");
                break;
            case "darkness":
            case "amoled":
            case "dark_green":
                colorBkg = Color.parseColor("#323232");
                colorText = Color.parseColor("#ffffff");
                break;
        }
        layout.setBackgroundColor(colorBkg);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24));

        addContent(colorText, wm);
    }

    // Falls back to the unconverted value if the display metrics are unavailable
    private int dpToPx(final int dp){
        int px = dp;
        try {
            // At a density of 2.0, for example, 24dp becomes 48px.
            px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        } catch (Exception ignored) {}
        return px;
    }

    private void addContent(int colorText, LayoutParams wm) {
        TextView msgTv = new TextView(this);
        LinearLayout.LayoutParams msgTvMp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        msgTvMp.topMargin = dpToPx(16);
        msgTvMp.bottomMargin = dpToPx(32);
        msgTv.setLayoutParams(msgTvMp);
        msgTv.setGravity(Gravity.CENTER_HORIZONTAL);
        msgTv.setText(getString(R.string.loading));
        msgTv.setTextColor(colorText);
        msgTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        ImageView image = new ImageView(this);
        LinearLayout.LayoutParams imageMp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(72));
        imageMp.gravity = Gravity.CENTER;
        image.setLayoutParams(imageMp);
        image.setImageResource(R.mipmap.ic_launcher);
        // stopSelf leads to onDestroy, which takes the overlay down.
        image.setOnClickListener(v -> stopSelf());

        String theme = AppPreferences.getInstance(this).getString("theme", "light");
        int colorAccentId;
        // The accent is chosen apart from the background: "dark_green" shares the green accent,
        // and "darkness", "amoled" and "light" use the default accent.
        switch (theme) {
            case "green":
            case "dark_green":
                colorAccentId = R.color.colorAccentGreen;
                break;
            case "white":
                colorAccentId = R.color.colorAccentWhite;
                break;
            default:
                colorAccentId = R.color.colorAccent;
        }
        int accentColor = ContextCompat.getColor(this, colorAccentId);

        pb = new ObservableProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams pbMp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pbMp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        pbMp.topMargin = dpToPx(64);
        // Both drawables are tinted, so the bar shows the accent color before and after it leaves
        // indeterminate mode.
        pb.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        pb.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        // The bar stays indeterminate until the first updateProgress call.
        pb.setIndeterminate(true);
        pb.setProgressListener(progress -> {
            // The listener gets the raw value passed to setProgress, not the value clamped to max.
            // So only the call that passes exactly maxProgress clears the counter.
            if (progress == maxProgress) {
                MyAccessibilityService.setCounter(0);
            }
        });

        layout.addView(image);
        layout.addView(msgTv);
        layout.addView(pb);

        // This needs windowManager to be set already, which is why setupWindow fetches it before
        // it calls createLayout.
        windowManager.addView(layout, wm);
    }

    private void setupWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // TYPE_APPLICATION_OVERLAY is used on Android 8.0 and later, and TYPE_PHONE on older
        // versions. Both need the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE sends key
        // input to the windows behind the overlay.
        LayoutParams wmParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? LayoutParams.TYPE_APPLICATION_OVERLAY
                        : LayoutParams.TYPE_PHONE),
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        wmParams.gravity = Gravity.CENTER;
        wmParams.windowAnimations = R.style.WindowAnimation;

        wmParams.x = 0;
        wmParams.y = 0;
        createLayout(wmParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks cover the case where onCreate failed before the window or the layout was
        // created.
        if (windowManager != null && layout != null) windowManager.removeView(layout);
    }

    /**
     * A ProgressBar that reports every setProgress call to one optional listener.
     */
    private static class ObservableProgressBar extends ProgressBar {
        private ProgressListener listener;

        @SuppressWarnings("SameParameterValue")
        public ObservableProgressBar(Context context, AttributeSet attrs, int style) {
            super(context, attrs, style);
        }

        public void setProgressListener(ProgressListener progressListener) {
            this.listener = progressListener;
        }

        @Override
        public void setProgress(int progress) {
            // The super call comes first, so the bar already shows the new value when the listener
            // runs.
            super.setProgress(progress);
            if (listener != null) {
                listener.onProgress(progress);
            }
        }

        private interface ProgressListener {
            void onProgress(int progress);
        }
    }

}
