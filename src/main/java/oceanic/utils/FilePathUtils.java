package oceanic.utils;

import java.io.File;

/**
 * Path normalisation; nothing here throws a checked exception.
 */
public final class FilePathUtils {

    private FilePathUtils() {
    }

    /**
     * The absolute path of the file with "." and ".." segments removed.
     */
    public static String normalize(File file) {
        // Made absolute first, so leading ".." segments resolve against the working directory,
        // e.g. "../b" from /w/x gives /w/b.
        return file.getAbsoluteFile().toPath().normalize().toString();
    }

    /**
     * The path with "." and ".." segments removed; a relative path stays relative.
     */
    public static String normalize(String path) {
        // A leading ".." of a relative path stays, since nothing before it can be removed.
        return new File(path).toPath().normalize().toString();
    }

    public static File normalizedFile(String path) {
        return new File(normalize(path));
    }

    /**
     * A relative path is resolved against baseDir; an absolute one is only normalized.
     */
    public static String makeAbsolute(File baseDir, String path) {
        File file = new File(path);
        return normalize(file.isAbsolute() ? file : new File(baseDir, path));
    }

    public static File makeAbsoluteFile(File baseDir, String path) {
        return new File(makeAbsolute(baseDir, path));
    }
}
