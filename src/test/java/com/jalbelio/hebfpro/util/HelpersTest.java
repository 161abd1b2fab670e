/*
 * Robolectric tests for the app's helpers. They cover the theme an activity takes from the stored
 * "theme" preference and the crash handler that AppUtils.setUpEnvironment installs. They also
 * cover where unlocked achievements are recorded, with and without a signed-in user, and CpuInfo's
 * reading of this machine's cpufreq files. Achievement records are checked through readUsers,
 * which queries the "local-user" node by uid and runs the main looper so its listener has fired
 * before it returns. The @After hook clears App's local user, so a signed-in test never leaks its
 * user into the next one.
 */
package com.jalbelio.hebfpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.jalbelio.hebfpro.App;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.internal.AboutActivity;
import com.jalbelio.hebfpro.model.LocalUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Robolectric's application; AppPreferences and the tests below all read and write preferences
     * through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        // Runs after every test. achievementWithoutUserStaysLocal depends on no user being set.
        App.setLocalUser(null);
    }

    /**
     * Writes the theme preference before building the activity, because the test expects the theme
     * the built activity carries to follow it. setup() takes AboutActivity through create, start
     * and resume. The iconColor assertion fails for any theme that leaves that attribute
     * undefined.
     */
    private int primaryColorOf(String theme) {
        AppPreferences.getInstance(context).putString("theme", theme);
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        assertTrue(activity.getTheme().resolveAttribute(R.attr.iconColor, new TypedValue(), true));
        // data holds the resolved color int; if colorPrimary did not resolve, it keeps
        // TypedValue's initial 0.
        return value.data;
    }

    @Test
    public void themeComesFromThePreference() {
        assertEquals(ContextCompat.getColor(context, R.color.darkness), primaryColorOf("darkness"));
        assertEquals(ContextCompat.getColor(context, R.color.green), primaryColorOf("green"));
        // A theme name the app does not know falls back to the default colorPrimary.
        assertEquals(ContextCompat.getColor(context, R.color.colorPrimary), primaryColorOf("unknown"));
    }

    @Test
    public void crashHandlerStoresTheTrace() {
        // Installs a no-op default handler before setUpEnvironment runs, so an error the new
        // handler passes on ends there. The finally block puts the original back even if setup or
        // the call throws.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        try {
            AppUtils.setUpEnvironment(Robolectric.buildActivity(AboutActivity.class).setup().get());
            // Calls the installed handler directly instead of throwing on a thread, so the test
            // thread keeps running and the stored preferences can be checked.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        AppPreferences prefs = AppPreferences.getInstance(context);
        assertTrue(prefs.getBoolean("crashed", false));
        // The stored message must hold the exception's "class: message" text, as in the first line
        // of its stack trace.
        assertTrue(prefs.getString("crash_msg", "").contains("IllegalStateException: boom"));
    }

    @Test
    public void achievementWithoutUserStaysLocal() {
        // No user is signed in here, so the unlock is expected only in the achievement_set
        // preference. readUsers then gives null, because nothing under "local-user" matches "u1".
        AppUtils.unlockAchievement(context, "tunable");
        assertTrue(AppPreferences.getInstance(context).getStringSet("achievement_set", new HashSet<>()).contains("tunable"));
        assertNull(readUsers("u1"));
    }

    @Test
    public void achievementOfSignedInUserReachesItsRecord() {
        LocalUser user = new LocalUser();
        user.setUid("u1");
        user.setEmail("a@b.c");
        App.setLocalUser(user);
        LocalUser other = new LocalUser();
        other.setUid("u2");
        // Seeds a second record so the query has to filter by uid rather than return every child.
        FirebaseDatabase.getInstance().getReference().child("local-user").child("u2").setValue(other);

        AppUtils.unlockAchievement(context, "advanced");

        // Exactly one record for u1, holding the email of the signed-in user and the one
        // achievement. The unlock therefore writes the whole user object, not only its
        // achievements.
        List<LocalUser> found = readUsers("u1");
        assertEquals(1, found.size());
        assertEquals("a@b.c", found.get(0).getEmail());
        assertEquals(1, found.get(0).getAchievements().size());
        assertTrue(found.get(0).getAchievements().contains("advanced"));
    }

    /** Reads the users with this uid the way the login screen does. */
    private List<LocalUser> readUsers(String uid) {
        // Boxes the listener's output, since the anonymous class cannot assign a local. If
        // onCancelled runs instead, the list stays empty and get(0) throws, which fails the test.
        List<List<LocalUser>> result = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference().child("local-user").orderByChild("uid").equalTo(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        List<LocalUser> users = new ArrayList<>();
                        for (DataSnapshot child : snapshot.getChildren()) users.add(child.getValue(LocalUser.class));
                        // Adds null when nothing matched, so a caller can tell "no record" from a
                        // list of records.
                        result.add(snapshot.exists() ? users : null);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // Runs the tasks queued on the main looper, so onDataChange has run before result is read.
        ShadowLooper.idleMainLooper();
        return result.get(0);
    }

    @Test
    public void cpuInfoReadsThisMachine() {
        // Robolectric runs on the host, so the expected governor comes from the host's own sysfs.
        // It is "" where there is no cpufreq governor file.
        String cpufreq = "/sys/devices/system/cpu/cpu0/cpufreq/";
        String governor = new File(cpufreq + "scaling_governor").exists()
                ? FileUtils.readFile(new File(cpufreq + "scaling_governor")).trim() : "";
        assertEquals(governor, CpuInfo.getGovernor());
        assertTrue(CpuInfo.getCoreCount() >= 1);
        assertTrue(CpuInfo.isCoreOnline(0));
        assertTrue(CpuInfo.getMinFrequency() <= CpuInfo.getMaxFrequency());
        // Expects an empty governor exactly when there is no governor list and no tunables folder.
        assertEquals(governor.isEmpty(), CpuInfo.getGovernors().length == 0 && CpuInfo.getTunablesDir(governor) == null);
        assertFalse(CpuInfo.getHardwarePlatforms().isEmpty());
    }
}
