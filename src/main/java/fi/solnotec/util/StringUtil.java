package fi.solnotec.util;

import java.util.List;

/**
 * String helpers.
 */
public final class StringUtil {

    protected static final String TAG = StringUtil.class.getSimpleName();

    private StringUtil() {
    }

    /**
     * Joins the strings with the separator between them; an empty list gives "".
     */
    public static String join(String separator, List<String> strings) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strings.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(strings.get(i));
        }
        return sb.toString();
    }

    /**
     * Formats a byte count for people, e.g. "512 B", "1.5 MB" (si: units of 1000) or
     * "1.4 MiB" (units of 1024).
     */
    public static String getHumanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        double value = bytes;
        int exp = 0;
        while (value >= unit && exp < 6) {
            value /= unit;
            exp++;
        }
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", value, prefix);
    }
}
