package fi.solnotec.util;

/**
 * File name helpers.
 */
public final class FileUtils {

    protected static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {
    }

    /**
     * Returns the extension of the file name: the part after its last dot, with the dot when
     * withDot is set. A null name, a name without a dot or ending with one gives "".
     */
    public static String getExtension(String filename, boolean withDot) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot == filename.length() - 1) {
            return "";
        }
        return filename.substring(withDot ? dot : dot + 1);
    }
}
