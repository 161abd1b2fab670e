/*
 * Stand-in for the RootShell library's Shell (not served by any registry this project reaches).
 * Commands run one after another on the shell's own thread through this machine's /bin/sh; each
 * line of output or error goes to commandOutput, then the exit code to commandCompleted, and a
 * failure to start or read the process to commandTerminated.
 */
package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Shell {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "root-shell");
        t.setDaemon(true);
        return t;
    });

    public Command add(Command command) {
        thread.execute(() -> run(command));
        return command;
    }

    public void close() throws IOException {
        thread.shutdown();
    }

    public boolean isClosed() {
        return thread.isShutdown();
    }

    private static void run(Command command) {
        try {
            // Each command gets a new /bin/sh, so cd and variables do not carry over to the next
            // command, unlike RootShell's one long-lived shell. No su is run, even for a root
            // shell.
            Process process = new ProcessBuilder("/bin/sh", "-c", String.join("\n", command.command))
                    .redirectErrorStream(true)
                    .start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    command.commandOutput(command.id, line);
                }
            }
            command.commandCompleted(command.id, process.waitFor());
        } catch (IOException | InterruptedException e) {
            command.commandTerminated(command.id, String.valueOf(e.getMessage()));
        }
    }
}
