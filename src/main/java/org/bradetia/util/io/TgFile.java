package org.bradetia.util.io;

import java.io.File;
import java.io.IOException;

/**
 * The directories the application writes to: the user root (system property
 * {@code tg.user.root}, default {@code .tg} in the user's home directory), named system
 * directories below it, and temporary files.
 */
public final class TgFile {

    private TgFile() {
    }

    /**
     * The user root directory, made when missing.
     *
     * @throws IOException when it cannot be made
     */
    public static File getUserRoot() throws IOException {
        String configured = System.getProperty("tg.user.root");
        File root = configured != null && !configured.isEmpty() ? new File(configured)
                : new File(System.getProperty("user.home"), ".tg");
        return ensureDirectory(root);
    }

    /**
     * The named directory below the user root.
     *
     * @param create whether to make it when missing
     * @throws IOException when it cannot be made
     */
    public static File getSystemDir(String name, boolean create) throws IOException {
        File dir = name == null || name.isEmpty() ? getUserRoot() : new File(getUserRoot(), name);
        return create ? ensureDirectory(dir) : dir;
    }

    /**
     * A file of the name in the temporary directory of the system.
     *
     * @param deleteOnExit whether the file is deleted when the application ends
     */
    public static File getTemp(String name, boolean deleteOnExit) {
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        if (deleteOnExit) {
            file.deleteOnExit();
        }
        return file;
    }

    private static File ensureDirectory(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create directory " + dir);
        }
        return dir;
    }
}
