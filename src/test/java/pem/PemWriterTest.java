/*
 * Checks PemWriter's text output. It expects a BEGIN line, each header as "name: value", a blank
 * line only when headers exist, the base64 body wrapped at 64 characters, and an END line, with
 * every line ended by the platform line separator.
 */
package pem;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Base64;
import org.junit.Test;

public class PemWriterTest {
    private static final String NL = System.lineSeparator();

    private static String write(PemObject object) throws Exception {
        StringWriter out = new StringWriter();
        // Closing the writer flushes into out before out is read.
        try (PemWriter writer = new PemWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    @Test
    public void writesHeadersThenBlankLineThenBodyWrappedAt64() throws Exception {
        byte[] content = new byte[100];
        Arrays.fill(content, (byte) 7);
        // Wrapped at 64, this gives lines of 64, 64 and 8 characters.
        String b64 = Base64.getEncoder().encodeToString(content); // 136 characters
        String text = write(new PemObject("TEST KEY",
                Arrays.asList(new PemHeader("Proc-Type", "4,ENCRYPTED"), new PemHeader("DEK-Info", "AES")), content));
        assertEquals("-----BEGIN TEST KEY-----" + NL
                + "Proc-Type: 4,ENCRYPTED" + NL
                + "DEK-Info: AES" + NL
                + NL
                + b64.substring(0, 64) + NL
                + b64.substring(64, 128) + NL
                + b64.substring(128) + NL
                + "-----END TEST KEY-----" + NL, text);
    }

    @Test
    public void noHeadersAndEmptyContentWriteOnlyBeginAndEnd() throws Exception {
        // Empty content writes no body line, and with no headers there is no blank line either.
        assertEquals("-----BEGIN X-----" + NL + "-----END X-----" + NL, write(new PemObject("X", new byte[0])));
    }
}
