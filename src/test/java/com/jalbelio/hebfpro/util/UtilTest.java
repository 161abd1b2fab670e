/*
 * Robolectric tests for the shell, preference, file and package helpers. Shell commands run on the
 * host machine. The file tests work inside a TemporaryFolder that JUnit creates for each test and
 * deletes afterwards.
 */
package com.jalbelio.hebfpro.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shellCommandsReturnTheirOutput() {
        // exec keeps every newline. execForOutput joins the lines with nothing between them,
        // giving "ab". A command that prints nothing still gives "" rather than the default
        // "none".
        assertEquals("a\nb\n", ShellUtils.exec("echo a; echo b"));
        assertEquals("ab", ShellUtils.execForOutput("echo a; echo b", "none"));
        assertEquals("", ShellUtils.execForOutput("true", "none"));
    }

    @Test
    public void prefsReadValuesStoredAsTheOtherType() {
        PrefsManager prefs = PrefsManager.getInstance(context);
        // 4294967297 is 2^32 + 1, so reading it as an int keeps the low 32 bits and gives 1. An
        // int stored as 7 widens to 7L, and a missing key gives the default.
        prefs.putLong("big", 4294967297L);
        prefs.putInt("small", 7);
        assertEquals(1, prefs.getInt("big", 0));
        assertEquals(7L, prefs.getLong("small", 0));
        assertEquals(3, prefs.getInt("missing", 3));
    }

    @Test
    public void pathSizeSumsTheFolder() throws Exception {
        File dir = tmp.newFolder("d");
        new File(dir, "sub").mkdir();
        write(new File(dir, "a"), 10);
        write(new File(dir, "sub/b"), 5);
        // 10 bytes in the folder plus 5 in the nested folder make 15. getPathSize must recurse,
        // and the folders themselves add nothing.
        assertEquals(15, FileUtils.getPathSize(dir.toString()));
    }

    @Test
    public void timedReadGivesTheFirstLineOrTheDefault() throws Exception {
        File lines = tmp.newFile("lines");
        try (FileOutputStream out = new FileOutputStream(lines)) {
            out.write("first\nsecond\n".getBytes());
        }
        // Only the first line is returned. An empty file gives the default.
        assertEquals("first", FileUtils.readPathWithTimeout(lines.toString(), "none"));
        assertEquals("none", FileUtils.readPathWithTimeout(tmp.newFile("empty").toString(), "none"));
    }

    @Test
    public void versionNameOfMissingPackageIsEmpty() {
        // A package that is not installed gives "" rather than throwing.
        assertEquals("", new PackageHelper(context).getVersionName("no.such.app"));
    }

    /**
     * Writes the given number of zero bytes, so the file's length equals bytes.
     */
    private static void write(File file, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }
}
