/*
 * Stand-in for the RootTools library (not served by any registry this project reaches). A root
 * shell is given when this machine's /bin/sh runs as uid 0; root is available when an su binary
 * is on the PATH. Shells are kept, one for root and one for a normal user, until closed.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeoutException;

public final class RootTools {
    private static Shell rootShell, userShell;
    private static Boolean accessGiven;

    private RootTools() {
    }

    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        return getShell(root, 20000);
    }

    /**
     * timeout is ignored here, while RootTools uses it as the limit for opening the shell.
     */
    public static synchronized Shell getShell(boolean root, int timeout)
            throws IOException, TimeoutException, RootDeniedException {
        if (!root) {
            if (userShell == null || userShell.isClosed()) userShell = new Shell();
            return userShell;
        }
        if (!isAccessGiven()) throw new RootDeniedException("Root access denied");
        if (rootShell == null || rootShell.isClosed()) rootShell = new Shell();
        return rootShell;
    }

    public static synchronized boolean isAccessGiven() {
        if (accessGiven == null) {
            try {
                Process id = new ProcessBuilder("/bin/sh", "-c", "id -u").start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(id.getInputStream()))) {
                    accessGiven = "0".equals(String.valueOf(reader.readLine()).trim());
                }
                id.waitFor();
            } catch (IOException | InterruptedException e) {
                accessGiven = false;
            }
        }
        return accessGiven;
    }

    public static boolean isRootAvailable() {
        for (String dir : String.valueOf(System.getenv("PATH")).split(File.pathSeparator)) {
            if (new File(dir, "su").canExecute()) return true;
        }
        return false;
    }
}
