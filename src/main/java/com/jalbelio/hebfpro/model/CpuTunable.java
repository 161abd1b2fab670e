/*
 * A fixed triple of a tunable's name, file path and the value read from it.
 */
package com.jalbelio.hebfpro.model;

/**
 * One file of a CPU governor's tunables folder and the value it held when read.
 */
public class CpuTunable {
    private final String name;
    private final String path;
    /**
     * A snapshot that does not follow later changes to the file.
     */
    private final String value;

    public CpuTunable(String name, String path, String value) {
        this.name = name;
        this.path = path;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getValue() {
        return value;
    }
}
