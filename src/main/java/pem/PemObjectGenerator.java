/*
 * Source of a PemObject; PemWriter.writeObject calls generate once per write.
 */
package pem;

public interface PemObjectGenerator
{
    public PemObject generate();
}
