/*
 * Writes one PEM block per writeObject call: a BEGIN line, optional "name: value" header lines
 * followed by a blank line, the content Base64-encoded in lines of at most 64 characters, and an
 * END line. writeObject is the public entry point and calls the private steps in that order.
 * Output passes through BufferedWriter, so callers must flush or close before the text reaches the
 * underlying Writer.
 */
package pem;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.bouncycastle.util.Strings;
import org.bouncycastle.util.encoders.Base64;

public class PemWriter
        extends BufferedWriter
{
    /**
     * Reused for each body line; its length of 64 sets the maximum line width.
     */
    private char[] buffer = new char[64];

    private final int lineLength;

    /**
     * Base constructor.
     */
    public PemWriter(Writer out)
    {
        super(out);

        String nl = Strings.lineSeparator();
        if (nl != null)
        {
            lineLength = nl.length();
        }
        else
        {
            lineLength = 2;
        }
    }

    private void writeBase64Body(byte[] bytes)
            throws IOException
    {
        bytes = Base64.encode(bytes);

        // Steps through the encoded bytes 64 at a time; for example 100 encoded bytes give a
        // 64-character line, then a 36-character line, each followed by newLine.
        for (int i = 0; i < bytes.length; i+=buffer.length)
        {
            int index = 0;

            while (index != buffer.length)
            {
                if ((i + index) >= bytes.length)
                {
                    break;
                }
                buffer[index] = (char)bytes[i + index];
                index++;
            }

            this.write(buffer, 0, index);

            newLine();
        }
    }

    private void writeEnd(String type)
            throws IOException
    {
        write("-----END " + type + "-----");
        newLine();
    }

    private void writeBegin(String type)
            throws IOException
    {
        write("-----BEGIN " + type + "-----");
        newLine();
    }

    public void writeObject(PemObjectGenerator objGen)
            throws IOException
    {
        PemObject obj = objGen.generate();

        writeBegin(obj.getType());
        
        // The blank line that separates headers from the body is written only when at least one
        // header exists.
        if (!obj.getHeaders().isEmpty())
        {
            Iterator it = obj.getHeaders().iterator();
            while (it.hasNext())
            {
                PemHeader hdr = (PemHeader)it.next();
                
                this.write(hdr.getName());
                this.write(": ");
                this.write(hdr.getValue());
                this.newLine();
            }
            
            this.newLine();
        }

        writeBase64Body(obj.getContent());
        writeEnd(obj.getType());
    }
}
