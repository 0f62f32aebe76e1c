/*
 * Name and value pair that PemWriter writes as one "name: value" line. Equality and hashing
 * tolerate nulls, so two headers whose names and values are both null compare equal.
 */
package pem;

public class PemHeader {
    private String name;
    private String value;

    public PemHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Null hashes to 1 rather than throwing, so null fields still feed into hashCode.
     */
    private int hashOf(String s) {
        return s == null ? 1 : s.hashCode();
    }

    private boolean valuesEqual(String s, String s1) {
        return s == s1 ? true : (
                (s != null) && (s1 != null) && s.equals(s1));
    }

    public String getName() {
        return name;
    }


    public String getValue() {
        return value;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PemHeader))
            return false;

        PemHeader other = (PemHeader) o;

        return other == this || (valuesEqual(name, other.name) && valuesEqual(value, other.value));
    }

    @Override
    public int hashCode() {
        // Example: a header with null name and null value hashes to 1 + 31 * 1 = 32.
        return hashOf(name) + 31 * hashOf(value);
    }
}
