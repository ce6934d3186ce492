/*
 * Read-only pairing of a char-array key with an int value.
 */
package m2.core.structure;

public interface CharKeyIntValue {
    public char[] getKey();

    public int getValue();
}
