/*
 * Stand-in for the RootShell library's RootDeniedException (the library is not served by any
 * registry this project reaches): thrown when a root shell is asked for and the shell does not
 * run as uid 0.
 */
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
