/*
 * An immutable record of one idle transition, built whole through the constructor.
 */
package com.jalbelio.hebfpro.model;

/**
 * One idle entry or exit that DozeHelper made: what it was, when, and for an exit how long the
 * device had been idle.
 */
public class DozeRecord {
    /**
     * The two values that type takes. Other code tells entries from exits by comparing with these.
     */
    public static final int ENTER = 0;
    public static final int EXIT = 1;

    private final int type;
    private final String mode;
    private final long time;
    private final long duration;

    public DozeRecord(int type, String mode, long time, long duration) {
        this.type = type;
        this.mode = mode;
        this.time = time;
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public String getMode() {
        return mode;
    }

    public long getTime() {
        return time;
    }

    public long getDuration() {
        return duration;
    }
}
