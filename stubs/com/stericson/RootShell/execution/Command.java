/*
 * Stand-in for the RootShell library's Command (not served by any registry this project
 * reaches): one or more command lines with an id, and the callbacks a Shell calls from its own
 * thread as the lines run.
 */
package com.stericson.RootShell.execution;

public class Command {
    final int id;
    final String[] command;

    public Command(int id, String... command) {
        this(id, false, command);
    }

    /**
     * handlerEnabled is ignored, while RootShell uses it to post callbacks through a Handler.
     */
    public Command(int id, boolean handlerEnabled, String... command) {
        this.id = id;
        this.command = command;
    }

    public void commandOutput(int id, String line) {
    }

    public void commandCompleted(int id, int exitCode) {
    }

    public void commandTerminated(int id, String reason) {
    }
}
