package app.util;

/**
 * A dotted version's numeric parts, e.g. "3.2.9" gives {3, 2, 9}; a part that is not a number counts 0.
 */
public class VersionParser {
    public final long[] parts;

    public VersionParser(String version) {
        String[] texts = version.split("\\.");
        parts = new long[texts.length];
        for (int i = 0; i < texts.length; i++) {
            try {
                parts[i] = Long.parseLong(texts[i].trim());
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
    }
}
