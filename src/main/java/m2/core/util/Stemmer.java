package m2.core.util;

/**
 * Porter stemmer (M.F. Porter, "An algorithm for suffix stripping", 1980) for words in UPPER case,
 * as PorterStemExtractor hands them over. Feed a word with add, call stem, then read
 * getResultBuffer()[0, getResultLength()). An add after stem starts a new word.
 */
public class Stemmer
{
    private static final int INC = 50;

    private char[] b;
    private int i;       // length of the word added so far
    private int k;       // end of the current word (inclusive) while stemming
    private int j;       // end of the stem (inclusive) left by ends()
    private int resultLength;
    private boolean stemmed;

    public Stemmer()
    {
        b = new char[INC];
        i = 0;
        resultLength = 0;
        stemmed = false;
    }

    /**
     * Adds a single character to the word being stemmed.
     */
    public void add(char ch)
    {
        if (stemmed) { i = 0; stemmed = false; }
        if (i == b.length) grow(i + 1);
        b[i++] = ch;
    }

    /**
     * Adds wLen characters of w to the word being stemmed.
     */
    public void add(char[] w, int wLen)
    {
        if (stemmed) { i = 0; stemmed = false; }
        if (i + wLen > b.length) grow(i + wLen);
        System.arraycopy(w, 0, b, i, wLen);
        i += wLen;
    }

    private void grow(int need)
    {
        char[] nb = new char[need + INC];
        System.arraycopy(b, 0, nb, 0, i);
        b = nb;
    }

    public int getResultLength()
    {
        return resultLength;
    }

    /**
     * The stemmed word is in [0, getResultLength()); the rest of the buffer is garbage.
     */
    public char[] getResultBuffer()
    {
        return b;
    }

    public String toString()
    {
        return new String(b, 0, resultLength);
    }

    // b[p] is a consonant: not A, E, I, O, U, and not a Y that follows a consonant
    private boolean cons(int p)
    {
        switch (b[p])
        {
            case 'A': case 'E': case 'I': case 'O': case 'U':
                return false;
            case 'Y':
                return p == 0 ? true : !cons(p - 1);
            default:
                return true;
        }
    }

    // m() = number of VC sequences in [C](VC)^m[V] over b[0..j]
    private int m()
    {
        int n = 0;
        int p = 0;
        while (true)
        {
            if (p > j) return n;
            if (!cons(p)) break;
            p++;
        }
        p++;
        while (true)
        {
            while (true)
            {
                if (p > j) return n;
                if (cons(p)) break;
                p++;
            }
            p++;
            n++;
            while (true)
            {
                if (p > j) return n;
                if (!cons(p)) break;
                p++;
            }
            p++;
        }
    }

    // b[0..j] contains a vowel
    private boolean vowelInStem()
    {
        for (int p = 0; p <= j; p++)
            if (!cons(p)) return true;
        return false;
    }

    // b[p-1], b[p] is a double consonant
    private boolean doublec(int p)
    {
        if (p < 1) return false;
        if (b[p] != b[p - 1]) return false;
        return cons(p);
    }

    // b[p-2..p] is consonant-vowel-consonant and the last is not W, X or Y (e.g. HOP, not SNOW)
    private boolean cvc(int p)
    {
        if (p < 2 || !cons(p) || cons(p - 1) || !cons(p - 2)) return false;
        char ch = b[p];
        return !(ch == 'W' || ch == 'X' || ch == 'Y');
    }

    // b[0..k] ends with s; on success j is the end of what precedes it
    private boolean ends(String s)
    {
        int l = s.length();
        int o = k - l + 1;
        if (o < 0) return false;
        for (int n = 0; n < l; n++)
            if (b[o + n] != s.charAt(n)) return false;
        j = k - l;
        return true;
    }

    // replaces b[j+1..k] by s
    private void setto(String s)
    {
        int l = s.length();
        int o = j + 1;
        if (o + l > b.length)
        {
            char[] nb = new char[o + l + INC];
            System.arraycopy(b, 0, nb, 0, o);
            b = nb;
        }
        for (int n = 0; n < l; n++)
            b[o + n] = s.charAt(n);
        k = j + l;
    }

    private void r(String s)
    {
        if (m() > 0) setto(s);
    }

    // plurals and -ED, -ING
    private void step1()
    {
        if (b[k] == 'S')
        {
            if (ends("SSES")) k -= 2;
            else if (ends("IES")) setto("I");
            else if (b[k - 1] != 'S') k--;
        }
        if (ends("EED"))
        {
            if (m() > 0) k--;
        }
        else if ((ends("ED") || ends("ING")) && vowelInStem())
        {
            k = j;
            if (ends("AT")) setto("ATE");
            else if (ends("BL")) setto("BLE");
            else if (ends("IZ")) setto("IZE");
            else if (doublec(k))
            {
                k--;
                char ch = b[k];
                if (ch == 'L' || ch == 'S' || ch == 'Z') k++;
            }
            else if (m() == 1 && cvc(k))
            {
                setto("E");
            }
        }
    }

    // terminal Y to I when there is another vowel in the stem
    private void step2()
    {
        if (ends("Y") && vowelInStem()) b[k] = 'I';
    }

    // double suffixes to single ones, e.g. -IZATION to -IZE
    private void step3()
    {
        if (k == 0) return;
        switch (b[k - 1])
        {
            case 'A':
                if (ends("ATIONAL")) { r("ATE"); break; }
                if (ends("TIONAL")) { r("TION"); break; }
                break;
            case 'C':
                if (ends("ENCI")) { r("ENCE"); break; }
                if (ends("ANCI")) { r("ANCE"); break; }
                break;
            case 'E':
                if (ends("IZER")) { r("IZE"); break; }
                break;
            case 'L':
                if (ends("BLI")) { r("BLE"); break; }
                if (ends("ALLI")) { r("AL"); break; }
                if (ends("ENTLI")) { r("ENT"); break; }
                if (ends("ELI")) { r("E"); break; }
                if (ends("OUSLI")) { r("OUS"); break; }
                break;
            case 'O':
                if (ends("IZATION")) { r("IZE"); break; }
                if (ends("ATION")) { r("ATE"); break; }
                if (ends("ATOR")) { r("ATE"); break; }
                break;
            case 'S':
                if (ends("ALISM")) { r("AL"); break; }
                if (ends("IVENESS")) { r("IVE"); break; }
                if (ends("FULNESS")) { r("FUL"); break; }
                if (ends("OUSNESS")) { r("OUS"); break; }
                break;
            case 'T':
                if (ends("ALITI")) { r("AL"); break; }
                if (ends("IVITI")) { r("IVE"); break; }
                if (ends("BILITI")) { r("BLE"); break; }
                break;
            case 'G':
                if (ends("LOGI")) { r("LOG"); break; }
                break;
            default:
                break;
        }
    }

    // -IC-, -FULL, -NESS and the like
    private void step4()
    {
        switch (b[k])
        {
            case 'E':
                if (ends("ICATE")) { r("IC"); break; }
                if (ends("ATIVE")) { r(""); break; }
                if (ends("ALIZE")) { r("AL"); break; }
                break;
            case 'I':
                if (ends("ICITI")) { r("IC"); break; }
                break;
            case 'L':
                if (ends("ICAL")) { r("IC"); break; }
                if (ends("FUL")) { r(""); break; }
                break;
            case 'S':
                if (ends("NESS")) { r(""); break; }
                break;
            default:
                break;
        }
    }

    // takes off -ANT, -ENCE and the like where m() > 1
    private void step5()
    {
        if (k == 0) return;
        switch (b[k - 1])
        {
            case 'A':
                if (ends("AL")) break;
                return;
            case 'C':
                if (ends("ANCE")) break;
                if (ends("ENCE")) break;
                return;
            case 'E':
                if (ends("ER")) break;
                return;
            case 'I':
                if (ends("IC")) break;
                return;
            case 'L':
                if (ends("ABLE")) break;
                if (ends("IBLE")) break;
                return;
            case 'N':
                if (ends("ANT")) break;
                if (ends("EMENT")) break;
                if (ends("MENT")) break;
                if (ends("ENT")) break;
                return;
            case 'O':
                if (ends("ION") && j >= 0 && (b[j] == 'S' || b[j] == 'T')) break;
                if (ends("OU")) break;
                return;
            case 'S':
                if (ends("ISM")) break;
                return;
            case 'T':
                if (ends("ATE")) break;
                if (ends("ITI")) break;
                return;
            case 'U':
                if (ends("OUS")) break;
                return;
            case 'V':
                if (ends("IVE")) break;
                return;
            case 'Z':
                if (ends("IZE")) break;
                return;
            default:
                return;
        }
        if (m() > 1) k = j;
    }

    // removes a final -E, and -LL to -L, where m() > 1
    private void step6()
    {
        j = k;
        if (b[k] == 'E')
        {
            int a = m();
            if (a > 1 || a == 1 && !cvc(k - 1)) k--;
        }
        if (b[k] == 'L' && doublec(k) && m() > 1) k--;
    }

    /**
     * Stems the word added so far. Words of one or two letters are left as they are.
     */
    public void stem()
    {
        k = i - 1;
        if (k > 1)
        {
            step1();
            step2();
            step3();
            step4();
            step5();
            step6();
        }
        resultLength = k + 1;
        stemmed = true;
    }
}
