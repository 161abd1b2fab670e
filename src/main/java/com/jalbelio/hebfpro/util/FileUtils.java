/*
 * Reads, sizes and deletes files with plain Java I/O where the app has access, and falls back to
 * ShellUtils or a RootTools shell where it does not. Size queries either recurse in Java or ask
 * busybox du for a total. Reads either return the whole text or, on a worker thread with a
 * 3-second limit, just the first line. The public String-path methods wrap private File-based
 * ones.
 */
package com.jalbelio.hebfpro.util;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;

public final class FileUtils {
    /**
     * Readable paths are summed in Java; the rest are measured via busybox as root. The path is
     * quoted for the shell except its stars, so that the cleaner's cache patterns still expand.
     */
    public static long getPathSize(String path) {
        final File dir = new File(path);
        if (dir.canRead()) {
            return sizeOf(dir);
        } else {
            // du -sc ends with a total line, tail keeps that line and awk keeps its first field.
            // Each ' becomes '\'' and each * becomes '*', so /data/a*b is sent as '/data/a'*'b'.
            final String result = ShellUtils.execForOutput("busybox du -sc '" + path.replace("'", "'\\''").replace("*", "'*'") + "' | busybox tail -n 1 | busybox awk '{print $1}'", "0");
            try {
                // du counts 1024-byte blocks, so an output of 8 gives 8192 bytes. Any non-numeric
                // output, including an empty one, gives 0.
                return Long.parseLong(result) * 1024;
            } catch (Exception ignored) {
                return 0L;
            }
        }
    }

    public static long sizeOf(File file) {
        long length = 0;
        try {
            if (file.isDirectory()) {
                // A directory that can't be listed yields a null array, and the exception from
                // iterating it is caught, so that directory counts as 0. Each child's failures are
                // caught inside its own recursive call.
                File[] files = file.listFiles();
                for (File child : files) {
                    length += sizeOf(child);
                }
            } else {
                length = file.length();
            }
        } catch (Exception ignored) {}

        return length;
    }

    public static String readFile(File file) {
        return readFileOrDefault(file, "");
    }

    private static String readFileOrDefault(File file, String defaultResult) {
        // A missing path returns the default without touching the shell. An unreadable existing
        // path goes to ShellUtils.readFile instead.
        if (file.isFile() || file.exists()) {
            if (file.canRead()) {
                String result;
                try {
                    final FileInputStream fis = new FileInputStream(file);
                    result = readStreamOrDefault(fis, defaultResult);
                    fis.close();
                    return result;

                } catch (Exception e) {
                    return defaultResult;
                }
            } else {
                return ShellUtils.readFile(file.toString());
            }
        }

        return defaultResult;
    }

    private static String readStreamOrDefault(InputStream inputStream, String defValue) {
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Every line gets a trailing newline, so both "a\nb" and "a\nb\n" come back as
                // "a\nb\n", and an empty file comes back as "".
                builder.append(line).append("\n");
            }
            reader.close();
            return builder.toString();
        } catch (IOException ignored) {
        }

        return defValue;
    }

    /**
     * Returns only the first line, or defaultValue if the file is empty or reading takes longer
     * than 3000 ms.
     */
    private static String readWithTimeout(File file, String defaultValue) {
        // Each call has its own result slot, so a reader thread left over from a timed-out call
        // cannot change another call's result.
        final String[] readResult = {defaultValue};
        final Thread readThread = new Thread(() -> {
            if (file.isFile() || file.exists()) {
                if (file.canRead()) {
                    try {
                        final FileInputStream fileInputStream = new FileInputStream(file);
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                        final String line = reader.readLine();

                        reader.close();
                        fileInputStream.close();
                        // An empty file gives a null first line, which leaves the default in
                        // place.
                        if (line != null) readResult[0] = line;
                    } catch (Exception ignored) {}
                } else {
                    readResult[0] = ShellUtils.readFileOrDefault(file, defaultValue);
                }
            }
        });
        readThread.start();

        final long maxReadTime = 3000;
        final long endTime = System.currentTimeMillis() + maxReadTime;

        // Busy-waits for the reader thread, giving up after the timeout
        while (readThread.isAlive()) {
            if (System.currentTimeMillis() > endTime)
                return defaultValue;
        }
        // isAlive returning false orders the worker's write before this read, so the value set
        // inside the thread is visible here.
        return readResult[0];
    }

    public static String readFileWithTimeout(File file, String defaultValue) {
        return readWithTimeout(file, defaultValue);
    }

    public static String readPathOrDefault(String path, String def) {
        return readFileOrDefault(new File(path), def);
    }

    public static String readPathWithTimeout(String path, String defaultValue) {
        return readWithTimeout(new File(path), defaultValue);
    }

    private static boolean deleteFile(File file){
        if (file.isDirectory()) {
            // Directories go straight to rm -rf, and success is judged only by whether the path is
            // still a directory afterwards.
            ShellUtils.execForOutput("rm -rf \"" + file + "\"", "");
            return !(new File(file.toString())).isDirectory();
        } else if (file.isFile() || file.exists()) {
            // A refused Java delete is retried by queueing rm -f on a RootTools shell, and shell
            // errors are ignored.
            if (!file.delete()) {
                try {
                    RootTools.getShell(false).add(new Command(31, new String[] {"rm -f \"" + file + "\""}));
                } catch (IOException | TimeoutException | RootDeniedException ignored) {}
            }
            return !(new File(file.toString())).exists();
        } else {
            // A path that doesn't exist counts as not deleted.
            return false;
        }
    }

    public static boolean deletePath(String path){
        return deleteFile(new File(path));
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. Neither stream is flushed or closed,
        // so the caller owns both.
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
}
