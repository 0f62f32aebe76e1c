package encoding;

import org.bouncycastle.util.encoders.Base64;

/**
 * Standard Base64 with padding and no line breaks, as ASCII bytes.
 */
public final class Base64Bytes {
    private Base64Bytes() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data);
    }
}
