package stub;

import java.io.File;

/**
 * Indirection for File.length, as FileUtils.sizeOf calls it.
 */
public final class FileStub {
    private FileStub() {
    }

    public static long length(File file) {
        return file.length();
    }
}
