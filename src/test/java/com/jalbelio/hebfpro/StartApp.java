/*
 * A Robolectric run with native graphics, so savePng draws real pixels, that launches the app
 * through AppDriver, applies each requested click in turn, lets the app run two seconds, then
 * prints the front activity's name and its visible texts and writes the PNG.
 */
package com.jalbelio.hebfpro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app, clicks the ids given in -Dclicks (comma-separated,
 * in order), prints what the screen shows and saves it to target/screen.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWallpaper.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        app.launch();
        // With no property the empty default splits into one empty id, which the trim check skips;
        // blanks left by doubled commas are skipped the same way.
        for (String id : System.getProperty("clicks", "").split(",")) {
            if (!id.trim().isEmpty()) app.click(id.trim());
        }
        app.pause(2000);
        System.out.println("Screen: " + app.current().getClass().getSimpleName());
        for (String text : app.texts()) System.out.println("  " + text);
        app.savePng("target/screen.png");
        System.out.println("Saved target/screen.png");
    }
}
