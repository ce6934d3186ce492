/*
 * Growable char buffer: append writes at the end and doubles the backing array when it is full,
 * and getArray returns the first getSize() chars.
 */
package m2.core.search.symbolmap.japanese;

public class MyCharBuffer {

    private char[] buf = null;
    /**
     * actualNum and cur are advanced and reset together, so both equal the count of appended
     * chars.
     */
    private int actualNum = 0;
    private int cur = 0;

    public MyCharBuffer(int bufSize) {
        buf = new char[bufSize];
    }

    public int getSize() {
        return actualNum;
    }

    public void append(char c) {
        if (cur == buf.length) {
            increaseSize();
        }
        buf[cur++] = c;
        actualNum++;
    }

    public void append(char[] cs) {
        int j = cs.length;
        for (int i = 0; i < j; i++) {
            append(cs[i]);
        }
    }

    public int getCapacity() {
        return buf.length;
    }

    public char getAt(int i) {
        return buf[i];
    }

    /**
     * getAt and setAt index the backing array directly, so they accept any index below
     * getCapacity, not just below getSize.
     */
    public void setAt(int i, char c) {
        buf[i] = c;
    }

    public void setTop(char c) {
        buf[actualNum - 1] = c;
    }

    /**
     * On an empty buffer actualNum - 1 is -1, so getTop and setTop throw
     * ArrayIndexOutOfBoundsException.
     */
    public char getTop() {
        return buf[actualNum - 1];
    }

    /**
     * When the buffer is exactly full, the backing array itself is returned rather than a copy, so
     * later setAt or setTop calls show through it.
     */
    public char[] getArray() {
        if (actualNum == buf.length) {
            return buf;
        }
        char[] array = new char[actualNum];
        for (int i = 0; i < actualNum; i++) {
            array[i] = buf[i];
        }
        return array;
    }

    public void clear() {
        actualNum = 0;
        cur = 0;
    }

    private void increaseSize() {
        char[] temp = new char[buf.length * 2];
        for (int i = 0; i < buf.length; i++) {
            temp[i] = buf[i];
        }
        buf = temp;
    }

}
