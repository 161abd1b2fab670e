/*
 * Runs shell commands in the RootTools root shell, either blocking for their output or queued
 * without waiting on a new thread. Each command gets a fresh id from the static requestCounter.
 * The blocking readers collect output lines in a StringBuilder through Command callbacks and spin
 * until the completed or terminated callback sets an AtomicBoolean. The async helpers hand
 * commands to the shell and return without reading output.
 */
package com.jalbelio.hebfpro.util;

import android.app.Activity;
import android.content.Context;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ShellUtils {

    /**
     * Incremented before each command and used as its Command id, so ids start at 257.
     */
    private static int requestCounter = 256;

    public static String readFileOrDefault(File file, String defaultValue) {
        return execForOutput("busybox cat " + file.toString(), defaultValue);
    }

    /**
     * Lines are appended with no separator, so multi-line output comes back joined; defaultValue
     * is returned only when the shell cannot be opened, not when the command prints nothing.
     */
    public static String execForOutput(String command, String defaultValue) {
        requestCounter++;
        final StringBuilder sb = new StringBuilder();
        AtomicBoolean flag = new AtomicBoolean(false);

        try {
            RootTools.getShell(true).add(new Command(requestCounter, false, new String[]{command}) {
                @Override
                public void commandOutput(int id, String line) {
                    super.commandOutput(id, line);
                    sb.append(line);
                }

                @Override
                public void commandCompleted(int id, int exitCode) {
                    super.commandCompleted(id, exitCode);
                    flag.set(true);
                }

                @Override
                public void commandTerminated(int id, String line) {
                    super.commandTerminated(id, line);
                    flag.set(true);
                }
            });
        } catch (IOException | TimeoutException | RootDeniedException e) {
            return defaultValue;
        }

        // Busy-waits, so the calling thread is held until the shell reports completion or
        // termination.
        while (!flag.get()) {
            // block
        }

        return sb.toString();
    }

    public static void awaitShellClose() {
        try {
            // Waits up to 2000 ms to obtain the root shell; failures are ignored.
            RootTools.getShell(true, 2000);
        } catch (IOException | TimeoutException | RootDeniedException ignored) {
        }
    }

    public static void runAsync(final String command) {
        new Thread(() -> execAll(Collections.singletonList(command))).start();
    }

    public static void runScript(String scriptName, Context context) {
        String script = context.getFilesDir() + "/" + scriptName;
        runAsync("sh " + script);
    }

    public static void runAllAsync(final List<String> commands) {
        new Thread(() -> execAll(commands)).start();
    }

    /**
     * The callback runs on the activity's UI thread after every command has been handed to the
     * shell; with a null activity it is dropped.
     */
    public static void runAllAsyncThen(final List<String> commands, Activity activity, final Runnable callback) {
        new Thread(() -> {
            execAll(commands);

            if (activity != null) {
                activity.runOnUiThread(callback);
            }
        }).start();
    }

    public static void runAllAsync(String[] commands) {
        runAllAsync(Arrays.asList(commands));
    }

    public static void runAllAsyncThen(String[] commands, Activity activity, Runnable cb) {
        runAllAsyncThen(Arrays.asList(commands), activity, cb);
    }

    /**
     * Same as execForOutput, except each line keeps a trailing "\n" and failures return the
     * strings "Error", "Timeout" or "Root denied!" in place of output.
     */
    public static String exec(String command) {
        requestCounter++;
        final StringBuilder sb = new StringBuilder();
        AtomicBoolean flag = new AtomicBoolean(false);

        try {
            RootTools.getShell(true).add(new Command(requestCounter, false, new String[]{command}) {
                @Override
                public void commandOutput(int id, String line) {
                    super.commandOutput(id, line);
                    sb.append(line).append("\n");
                }

                @Override
                public void commandCompleted(int id, int exitCode) {
                    super.commandCompleted(id, exitCode);
                    flag.set(true);
                }

                @Override
                public void commandTerminated(int id, String line) {
                    super.commandTerminated(id, line);
                    flag.set(true);
                }
            });
        } catch (IOException e) {
            return "Error";
        } catch (TimeoutException e) {
            return "Timeout";
        } catch (RootDeniedException e) {
            return "Root denied!";
        }

        while (!flag.get()) {
            // block
        }

        return  sb.toString();
    }

    public static void closeShell() {
        try {
            // Obtains the root shell, waiting up to 2000 ms, and closes it; any failure is
            // ignored.
            RootTools.getShell(true, 2000).close();
        } catch (IOException | TimeoutException | RootDeniedException ignored) {}
    }

    public static void copyFile(String src, String dest) {
        final String cmd = "cp " + src + " " + dest;
        // Runs on a new thread, so the copy may still be in progress when this returns.
        ShellUtils.runAsync(cmd);
    }

    static String readFile(String path) {
        return exec("busybox cat " + path);
    }

    /**
     * Each command is only queued and its output never read; a failure to get the shell is ignored
     * and the loop goes on to the next command.
     */
    private static void execAll(List<String> commands) {
        for (String command : commands) {
            requestCounter++;

            try {
                RootTools.getShell(true).add(new Command(requestCounter, false, new String[]{command}));
            } catch (IOException | TimeoutException | RootDeniedException ignored) {
            }
        }
    }
}
