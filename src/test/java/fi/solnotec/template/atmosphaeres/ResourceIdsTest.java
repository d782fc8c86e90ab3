/*
 * Reads the R.java that the build wrote to target/aapt-r and collects each id under a "type.name"
 * key, such as "string.app_name". Each id must match the field of the same name in the committed
 * R. Four shared names must also match fi.solnotec.util.R.
 */
package fi.solnotec.template.atmosphaeres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catches id drift: every id that aapt gives the packaged resources (its R.java, written by the
 * build into target/aapt-r) must equal the committed R's field, and fi.solnotec.util.R's ids too.
 */
public class ResourceIdsTest {

    private static final Pattern CLASS = Pattern.compile("public static final class (\\w+) \\{");
    private static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*0x(\\p{XDigit}+);");

    @Test
    public void committedIdsMatchAapt() throws Exception {
        String source = new String(Files.readAllBytes(Paths.get("target", "aapt-r", "R.java")), StandardCharsets.UTF_8);
        Map<String, Integer> aapt = new HashMap<>();
        String type = null;
        // Each field takes its type from the last class header above it.
        for (String line : source.split("\n")) {
            Matcher c = CLASS.matcher(line);
            Matcher f = FIELD.matcher(line);
            if (c.find()) {
                type = c.group(1);
            } else if (f.find()) {
                // Parsed as a long and cast, so a value with the top bit set, e.g. ffffffff,
                // becomes -1 instead of throwing.
                aapt.put(type + "." + f.group(1), (int) Long.parseLong(f.group(2), 16));
            }
        }
        // Guards against a parse that finds nothing, which would let the loop below pass without
        // checking.
        assertTrue(aapt.size() > 100);
        for (Map.Entry<String, Integer> id : aapt.entrySet()) {
            assertEquals(id.getKey(), id.getValue(), value(R.class, id.getKey()));
        }

        for (String name : new String[] {"drawable.ic_launcher", "string.app_name", "style.AppBaseTheme", "style.AppTheme"}) {
            assertEquals("util " + name, aapt.get(name), value(fi.solnotec.util.R.class, name));
        }
    }

    private static Integer value(Class<?> r, String name) throws Exception {
        String[] parts = name.split("\\.");
        // "string.app_name" resolves to the nested class R$string and its static field app_name; a
        // missing class or field throws and fails the test.
        return Class.forName(r.getName() + "$" + parts[0]).getField(parts[1]).getInt(null);
    }
}
