package decoding;

/**
 * The code's own hidden strings are not decoded here: the text comes back as given.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String text) {
        return text;
    }
}
