/*
 * Expands keywords into synonyms looked up in a SynonymManager, which returns a keyword's synonyms
 * as one character sequence. The two single-keyword methods split that sequence at whitespace into
 * separate CharVector terms. The array method returns each keyword's whole sequence copied into
 * its own char array.
 */
package m2.core.index.extractor;

import aiur.forge.util.vector.CharVector;

import java.util.ArrayList;

import m2.core.service.synonym.SynonymManager;

public class SynonymExtractor {
    SynonymManager sym;
    
    public SynonymExtractor(final SynonymManager sym) {
        this.sym = sym;
    }
    
    /**
     * Example: the sequence " a  bc" gives leading skip to index 1, then a at the blank at index
     * 2, then blanks skipped to 4, and finally bc added by the end check. The result is [a, bc].
     */
    public CharVector[] extendSynonyms(final CharVector keyword) {
        final ArrayList<CharVector> synList = new ArrayList<CharVector>();
        final CharVector synonymList = new CharVector();
        int start = 0;
        int length = 0;
        this.sym.get(keyword.vector, keyword.start, keyword.length, synonymList);
        int j;
        // Leading whitespace is skipped so the first token starts on a non-blank character.
        for (j = synonymList.start; j < synonymList.start + synonymList.length && this.isWhite(synonymList.vector[j]); ++j) {}
        start = j;
        while (j < synonymList.start + synonymList.length) {
            if (this.isWhite(synonymList.vector[j])) {
                length = j - start;
                if (j < synonymList.start + synonymList.length) {
                    synList.add(new CharVector(synonymList.vector, start, length));
                }
                // The whole whitespace run is skipped, so repeated blanks produce no empty
                // entries.
                while (j < synonymList.start + synonymList.length && this.isWhite(synonymList.vector[j])) {
                    ++j;
                }
                start = j;
            }
            // After a skip this steps over the token's first character, or past the end when only
            // blanks remained; the end check below then fails.
            ++j;
        }
        // Adds the last token only when the sequence ends on a non-blank character. An empty
        // sequence yields an empty array.
        if (j > synonymList.start && j == synonymList.start + synonymList.length && !this.isWhite(synonymList.vector[j - 1])) {
            length = j - start;
            synList.add(new CharVector(synonymList.vector, start, length));
        }
        return synList.toArray(new CharVector[0]);
    }
    
    /**
     * Same splitting as above, with the lookup keyed by a String.
     */
    public CharVector[] extendSynonyms(final String keyword) {
        final ArrayList<CharVector> synList = new ArrayList<CharVector>();
        final CharVector synonymList = new CharVector();
        int start = 0;
        int length = 0;
        this.sym.get(keyword, synonymList);
        int j;
        for (j = synonymList.start; j < synonymList.start + synonymList.length && this.isWhite(synonymList.vector[j]); ++j) {}
        start = j;
        while (j < synonymList.start + synonymList.length) {
            if (this.isWhite(synonymList.vector[j])) {
                length = j - start;
                if (j < synonymList.start + synonymList.length) {
                    synList.add(new CharVector(synonymList.vector, start, length));
                }
                while (j < synonymList.start + synonymList.length && this.isWhite(synonymList.vector[j])) {
                    ++j;
                }
                start = j;
            }
            ++j;
        }
        if (j > synonymList.start && j == synonymList.start + synonymList.length && !this.isWhite(synonymList.vector[j - 1])) {
            length = j - start;
            synList.add(new CharVector(synonymList.vector, start, length));
        }
        return synList.toArray(new CharVector[0]);
    }
    
    public char[][] extendSynonyms(final char[][] keyword) {
        // One entry per keyword, in the same order. A keyword with no synonyms gets a zero-length
        // array rather than null.
        final char[][] synonyms = new char[keyword.length][];
        final CharVector result = new CharVector();
        for (int i = 0; i < keyword.length; ++i) {
            if (this.sym.get(keyword[i], 0, keyword[i].length, result)) {
                synonyms[i] = new char[result.length];
                // result is reused for every lookup, so each hit is copied out before the next
                // get.
                System.arraycopy(result.vector, result.start, synonyms[i], 0, result.length);
            }
            else {
                synonyms[i] = new char[0];
            }
        }
        return synonyms;
    }
    
    private boolean isWhite(final char c) {
        // NUL counts as whitespace along with space, tab, CR and LF.
        return c == '\n' || c == '\t' || c == ' ' || c == '\r' || c == '\0';
    }
}
