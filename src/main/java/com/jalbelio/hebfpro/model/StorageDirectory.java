/*
 * An immutable folder entry whose path comes from its File.
 */
package com.jalbelio.hebfpro.model;

import java.io.File;

/**
 * A folder the cleaner offers, with the size it held when it was listed.
 */
public class StorageDirectory {
    private final String name;
    private final File file;
    /**
     * Measured once when listed; it does not follow later changes to the folder.
     */
    private final long size;

    public StorageDirectory(String name, File file, long size) {
        this.name = name;
        this.file = file;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return file.toString();
    }

    public long getSize() {
        return size;
    }
}
