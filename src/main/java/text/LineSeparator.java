package text;

import org.bouncycastle.util.Strings;

/**
 * The platform line separator, as PEM output uses it.
 */
public final class LineSeparator {
    private LineSeparator() {
    }

    public static String get() {
        return Strings.lineSeparator();
    }
}
