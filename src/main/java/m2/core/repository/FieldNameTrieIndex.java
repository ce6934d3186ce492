/*
 * Maps ASCII field names to int indexes with a trie that ignores letter case. put walks or extends
 * a chain of 128-slot nodes, one node per character, points both case forms of a letter at the
 * same child and stores the index in the last node. get follows the raw characters of a key and
 * returns the stored index or -1.
 */
package m2.core.repository;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

public class FieldNameTrieIndex {

    private static final int ALPHA_SIZE = 128;
    private Node m_Root;
    /**
     * Only its length is used: it tracks the longest key put so far, which lets get reject longer
     * keys at once.
     */
    private char[] m_charBuffer = new char[0];

    public FieldNameTrieIndex() {
        m_Root = new Node();
    }

    /**
     * Throws NxException for any non-ASCII key. A duplicate key overwrites the earlier index, and
     * an empty key stores its index on the root.
     */
    public final void put(String key, int index) throws NxException {
        int len = key.length();

        for (int i = 0; i < len; i++) {
            if (key.charAt(i) >= 128) {
                throw new NxException("FieldNameTrieIndex", "[ERROR] put field", new StringBuilder("Field ID can contain only ASCII characters : ").append(key).toString());
            }
        }

        if (len > m_charBuffer.length) {
            m_charBuffer = new char[len];
        }

        Node node = m_Root;

        int i = 0;
        do {
            if (i >= len) {
                break;
            }
            // Existing paths are walked through the upper-case slot only; this is enough because
            // creation fills both case slots with one node.
            Node nextNode = node.m_nextChar[Character.toUpperCase(key.charAt(i))];
            if (nextNode != null) {
                node = nextNode;
                i++;
            } else {
                //append
                for (; i < len; i++) {
                    Node newNode = new Node();
                    node.m_nextChar[Character.toUpperCase(key.charAt(i))] = newNode;
                    // For non-letters both conversions give the same slot, so only one slot is
                    // written.
                    node.m_nextChar[Character.toLowerCase(key.charAt(i))] = newNode;
                    node = newNode;
                }
                break;
            }
        } while (true);

        node.m_Value = index;
    }

    public final int get(String key) {
        return get(key.toCharArray(), 0, key.length());
    }

    public final int get(CharVector cv) {
        return get(cv.vector, cv.start, cv.length);
    }

    public final int get(char[] key) {
        return get(key, 0, key.length);
    }

    /**
     * Returns -1 for a key longer than any stored key, a char >= 128, a missing path, or a path
     * that is only a prefix of a key, since node values start at -1.
     */
    public final int get(char[] key, int begin, int length) {
        if (m_charBuffer.length < length) {
            return -1;
        }

        Node node = m_Root;

        int limit = begin + length;

        for (int i = begin; i < limit; i++) {
            char ch = key[i];
            if (ALPHA_SIZE <= ch) {
                return -1;
            } else {
                node = node.m_nextChar[ch];
                if (node == null) {
                    return -1;
                }
            }
        }
        return node.m_Value;
    }

    /**
     * Recursion goes as deep as the longest key. A node reached through both case slots is cleared
     * once, because its slot array is already null on the second visit.
     */
    public final void reset() {
        clearNodes(m_Root);
        m_charBuffer = new char[0];
        m_Root = new Node();
    }

    private void clearNodes(Node node) {
        if (node.m_nextChar != null) {
            for (int i = 0; i < ALPHA_SIZE; i++) {
                if (node.m_nextChar[i] != null) {
                    clearNodes(node.m_nextChar[i]);
                    node.m_nextChar[i] = null;
                }
            }
            node.m_nextChar = null;
        }
    }

    static final class Node {

        Node[] m_nextChar;
        int m_Value;

        Node() {
            m_nextChar = new Node[ALPHA_SIZE];
            m_Value = -1;
        }
    }
}
