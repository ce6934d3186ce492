/*
 * Read-only pairing of a byte-array key with an int value.
 */
package m2.core.structure;

public interface ByteKeyIntValue {
    public byte[] getKey();

    public int getValue();
}
