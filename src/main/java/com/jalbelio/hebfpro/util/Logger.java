/*
 * Sends messages at info, warning or error level to logcat under one tag and appends the same line
 * to the app's log file. Every public method goes through append, which is synchronized on the
 * class, so lines written from here never interleave in the file.
 */
package com.jalbelio.hebfpro.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each message to Android's log and appends it, with a timestamp and its level, to the
 * app's log file (AppConstants.AppPaths.getAppLogFile).
 */
public final class Logger {
    private static final String TAG = "HEBF";

    private Logger() {
    }

    public static void logInfo(String message, Context context) {
        Log.i(TAG, message);
        append("I", message, context);
    }

    public static void logWarning(String message, Context context) {
        Log.w(TAG, message);
        append("W", message, context);
    }

    public static void logError(String message, Context context) {
        Log.e(TAG, message);
        append("E", message, context);
    }

    public static void logException(Exception e, Context context) {
        StringWriter trace = new StringWriter();
        // The full stack trace, with its causes, becomes one error message spanning several lines.
        e.printStackTrace(new PrintWriter(trace));
        logError(trace.toString(), context);
    }

    private static synchronized void append(String level, String message, Context context) {
        // With a null context, only logcat gets the message.
        if (context == null) return;
        File logFile = AppConstants.AppPaths.getAppLogFile(context);
        // Locale.US keeps the digits ASCII on any device. Each line reads "<time> <level>/HEBF:
        // <message>".
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + level + "/" + TAG + ": " + message + "\n");
        } catch (IOException e) {
            // A failed file write goes to logcat only and is never thrown to the caller.
            Log.w(TAG, "Could not write the log file: " + e.getMessage());
        }
    }
}
