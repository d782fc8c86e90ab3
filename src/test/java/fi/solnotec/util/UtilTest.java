/*
 * Pins the output of the byte-count formatter, the extension splitter and the joiner, with their
 * edge cases: sizes below one unit, names without a dot and empty lists.
 */
package fi.solnotec.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Rules of the string and file name helpers that the purchase dialog, the content engine and the
 * local content rest on.
 */
public class UtilTest {

    @Test
    public void humanReadableByteCountUsesSiOrBinaryUnits() {
        Locale locale = Locale.getDefault();
        // The formatted numbers use the default locale's decimal separator, so US is fixed here
        // and the previous default is restored in finally for later tests.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("999 B", StringUtil.getHumanReadableByteCount(999, true));
            // Below the unit base, 1000 for SI and 1024 for binary, the count stays in plain
            // bytes.
            assertEquals("1023 B", StringUtil.getHumanReadableByteCount(1023, false));
            assertEquals("1.0 kB", StringUtil.getHumanReadableByteCount(1000, true));
            assertEquals("1.0 KiB", StringUtil.getHumanReadableByteCount(1024, false));
            assertEquals("1.5 MiB", StringUtil.getHumanReadableByteCount(1572864L, false));
            // 2147483648 divided by 1000 three times is 2.147, printed with one decimal.
            assertEquals("2.1 GB", StringUtil.getHumanReadableByteCount(2147483648L, true));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void extensionIsAfterTheLastDot() {
        assertEquals("mp4", FileUtils.getExtension("clip.mp4", false));
        assertEquals(".mp4", FileUtils.getExtension("clip.mp4", true));
        assertEquals("jpg", FileUtils.getExtension("clip.mp4.thumb.jpg", false));
        assertEquals("", FileUtils.getExtension("README", false));
    }

    @Test
    public void joinPutsTheSeparatorBetweenItems() {
        assertEquals("mp4, jpg, png", StringUtil.join(", ", Arrays.asList("mp4", "jpg", "png")));
        assertEquals("", StringUtil.join(", ", Collections.<String>emptyList()));
    }
}
