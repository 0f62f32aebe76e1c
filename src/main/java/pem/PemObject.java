/*
 * Holds the type, headers and binary content of one PEM block, and acts as its own generator so
 * PemWriter.writeObject can take it directly. Headers are wrapped in an unmodifiable view, so
 * getHeaders callers cannot change them, but neither that list nor the content array is copied.
 */
package pem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PemObject
        implements PemObjectGenerator
{
    private static final List emptyHeaders = Collections.unmodifiableList(new ArrayList());

    private String type;
    private List headers;
    private byte[] content;

    /**
     * Entries must be PemHeader objects because PemWriter casts each one; a null list makes
     * unmodifiableList throw NullPointerException.
     */
    public PemObject(String type, List headers, byte[] content)
    {
        this.type = type;
        this.headers = Collections.unmodifiableList(headers);
        this.content = content;
    }

    public PemObject(String type, byte[] content)
    {
        this(type, emptyHeaders, content);
    }

    @Override
    public PemObject generate()
    {
        return this;
    }

    public byte[] getContent()
    {
        return content;
    }

    public List getHeaders()
    {
        return headers;
    }

    public String getType()
    {
        return type;
    }
}
