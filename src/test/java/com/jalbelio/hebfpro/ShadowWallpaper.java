/*
 * Replaces WallpaperManager.getDrawable for tests that list this shadow in @Config: it wraps the
 * system wallpaper bitmap kept by Robolectric's ShadowWallpaperManager, or an 8 by 8 solid blue
 * bitmap when none was set.
 */
package com.jalbelio.hebfpro;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * A device always has a wallpaper; Robolectric's WallpaperManager gives no drawable for it. This
 * one gives the wallpaper last set, or a plain one.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaper extends ShadowWallpaperManager {
    @Implementation
    protected Drawable getDrawable() {
        Bitmap wallpaper = getBitmap(WallpaperManager.FLAG_SYSTEM);
        if (wallpaper == null) {
            wallpaper = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            wallpaper.eraseColor(Color.BLUE);
        }
        // With null Resources the drawable keeps the bitmap's own density.
        return new BitmapDrawable(null, wallpaper);
    }
}
