/*
 * Splits a character buffer into index terms by scanning runs of same-class characters. Runs of
 * Hangul syllables and of other symbols become overlapping windows of ngram characters. Each run
 * of ASCII letters and digits is taken whole and replaced by the output of PorterStemExtractor.
 * next holds the scan cursor and the bounds of a run still being windowed across calls.
 * nextRemnant separately walks WhiteSpaceExtractor tokens, adding a '^' marker term only after
 * tokens that begin with a Hangul syllable. setInput resets both streams and must be called first.
 */
package m2.core.index.extractor;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

public class NgramExtractorStem implements TermExtractor {
    private static final int TYPE_ALPHA_NUM = 1;
    private static final int TYPE_HANGUL = 2;
    private static final int TYPE_OTHER = 3;
    private static final int TYPE_NONE = 4;
    /**
     * Per ASCII code: 1 for letters and digits, 3 for all others. Space is intercepted in next
     * before any lookup.
     */
    private static int[] C_TYPE;
    /**
     * Each entry is the character itself, so writing it back changes nothing.
     */
    private static char[] C_CHAR;
    /**
     * Set after nextRemnant returns a token, so the next call checks whether a marker is owed.
     */
    private boolean remnantFlag;
    /**
     * False once WhiteSpaceExtractor is exhausted; from then on nextRemnant returns false until
     * setInput.
     */
    private boolean remnantExist;
    private CharVector remnantPhrase;
    private WhiteSpaceExtractor whiteSpaceExtractor;
    /**
     * Window width for Hangul and other-symbol runs; shorter runs come out whole.
     */
    private final int ngram;
    private char[] symbol;
    private int symbolEnd;
    /**
     * Scan cursor. After a run it rests on the unconsumed first character of the next run.
     */
    private int nowPos;
    /**
     * True while the run between wordStart and wordEnd has windows left to emit.
     */
    private boolean wordFound;
    private int wordStart;
    private int wordEnd;
    /**
     * Shared by every letter-digit run; extractStem re-arms it with setInput each time.
     */
    private PorterStemExtractor porterStemExtractor;
    
    // Character class and replacement table for the ASCII range
    static {
        NgramExtractorStem.C_TYPE = new int[128];
        NgramExtractorStem.C_CHAR = new char[128];
        for (int i = 0; i < 128; ++i) {
            final char ch = (char)i;
            if (Character.isLetterOrDigit(ch)) {
                NgramExtractorStem.C_TYPE[i] = 1;
            }
            else {
                NgramExtractorStem.C_TYPE[i] = 3;
            }
            NgramExtractorStem.C_CHAR[i] = ch;
        }
    }
    
    public NgramExtractorStem(final int ngram) {
        this.remnantFlag = false;
        this.remnantExist = true;
        this.remnantPhrase = new CharVector();
        this.ngram = ngram;
        this.whiteSpaceExtractor = new WhiteSpaceExtractor();
        this.porterStemExtractor = new PorterStemExtractor();
    }
    
    @Override
    public void setInput(final char[] symbol, final int start, final int length) throws NxException {
        this.setInput(symbol, start, length, false);
    }
    
    @Override
    public void setInput(final char[] symbol) throws NxException {
        this.setInput(symbol, false);
    }
    
    @Override
    public void setInput(final char[] symbol, final boolean mergeAdditional) throws NxException {
        this.setInput(symbol, 0, symbol.length, mergeAdditional);
    }
    
    @Override
    public void setInput(final char[] symbol, final int start, final int length, final boolean mergeAdditional) throws NxException {
        // Keeps the caller's array by reference, since next writes into it. mergeAdditional has no
        // effect.
        this.symbol = symbol;
        this.nowPos = start;
        this.symbolEnd = start + length;
        this.wordFound = false;
        this.remnantFlag = false;
        this.remnantExist = true;
        this.whiteSpaceExtractor.setInput(symbol, start, length);
    }
    
    // Emits the next n-gram of the current word; the last piece ends the word
    private boolean extractNGram(final CharVector result) {
        // Example with ngram 2 and a three-syllable run: windows at 0-1 and 1-2. The second call
        // finds 2 <= 2, emits the rest and clears wordFound.
        if (this.wordEnd - this.wordStart <= this.ngram) {
            result.init(this.symbol, this.wordStart, this.wordEnd - this.wordStart);
            this.wordFound = false;
            return true;
        }
        result.init(this.symbol, this.wordStart, this.ngram);
        ++this.wordStart;
        return true;
    }
    
    /**
     * Overwrites result with the stem. The stemmer gets an upper-cased copy of the slice, and its
     * next fills result with a new array. Because setInput arms it, next returns true here unless
     * it throws.
     */
    private boolean extractStem(final CharVector result) throws NxException {
        this.porterStemExtractor.setInput(result.vector, result.start, result.length);
        if (this.porterStemExtractor.next(result)) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean next(final CharVector result) throws NxException {
        // A pending run is drained before the scan continues.
        if (this.wordFound) {
            this.extractNGram(result);
            return true;
        }
        if (this.nowPos >= this.symbolEnd) {
            return false;
        }
        // Type codes: 1 letter or digit, 2 Hangul syllable, 3 other character, 4 space.
        int thisType = 4;
        int lastType = 4;
        char ch = this.symbol[this.nowPos];
        // Space is checked first because the table would class it as 3.
        if (ch < '\u0080' && ch != ' ') {
            thisType = NgramExtractorStem.C_TYPE[ch];
            this.symbol[this.nowPos] = NgramExtractorStem.C_CHAR[ch];
        }
        else if (ch >= '\uac00' && ch < '\ud7a4') {
            thisType = 2;
        }
        else if (ch == ' ') {
            thisType = 4;
        }
        else {
            thisType = 3;
        }
        lastType = thisType;
        // Local run start; the field of the same name is set only for windowed runs.
        int wordStart = this.nowPos;
        ++this.nowPos;
        while (this.nowPos < this.symbolEnd) {
            ch = this.symbol[this.nowPos];
            if (ch < '\u0080' && ch != ' ') {
                thisType = NgramExtractorStem.C_TYPE[ch];
                this.symbol[this.nowPos] = NgramExtractorStem.C_CHAR[ch];
            }
            else if (ch >= '\uac00' && ch < '\ud7a4') {
                thisType = 2;
            }
            else if (ch == ' ') {
                thisType = 4;
            }
            else {
                thisType = 3;
            }
            // The run ends before nowPos, and the new character is left for the next call to
            // classify again.
            if (lastType != thisType) {
                if (lastType == 2) {
                    this.wordStart = wordStart;
                    this.wordEnd = this.nowPos;
                    this.wordFound = true;
                    this.extractNGram(result);
                    return true;
                }
                if (lastType == 1) {
                    // Letter-digit runs are not windowed: the whole run is placed in result and
                    // then replaced by its stem. wordFound stays false.
                    result.init(this.symbol, wordStart, this.nowPos - wordStart);
                    return this.extractStem(result);
                }
                if (lastType == 3) {
                    this.wordStart = wordStart;
                    this.wordEnd = this.nowPos;
                    this.wordFound = true;
                    this.extractNGram(result);
                    return true;
                }
                // Spaces yield no term; the next run starts here within the same call.
                wordStart = this.nowPos;
                lastType = thisType;
            }
            ++this.nowPos;
        }
        // Input ended mid-run, which is emitted as above. Trailing spaces, or input made only of
        // spaces, give false.
        if (wordStart < this.nowPos) {
            if (lastType == 2) {
                this.wordStart = wordStart;
                this.wordEnd = this.nowPos;
                this.wordFound = true;
                this.extractNGram(result);
                return true;
            }
            if (lastType == 1) {
                result.init(this.symbol, wordStart, this.nowPos - wordStart);
                return this.extractStem(result);
            }
            if (lastType == 3) {
                this.wordStart = wordStart;
                this.wordEnd = this.nowPos;
                this.wordFound = true;
                this.extractNGram(result);
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean nextRemnant(final CharVector result) throws NxException {
        boolean exist = false;
        while (this.remnantExist) {
            // Fetch step: returns the token and sets remnantFlag so the next call considers a
            // marker.
            if (!this.remnantFlag) {
                exist = this.whiteSpaceExtractor.next(this.remnantPhrase);
                if (exist) {
                    result.init(this.remnantPhrase.vector, this.remnantPhrase.start, this.remnantPhrase.length);
                }
                this.remnantFlag = exist;
                this.remnantExist = exist;
                return exist;
            }
            if (this.remnantFlag) {
                final char ch = this.remnantPhrase.vector[this.remnantPhrase.start];
                this.remnantFlag = false;
                // Only tokens starting with a Hangul syllable get a marker. Otherwise the flag is
                // cleared and the loop fetches the next token in the same call. If the tokens are
                // abc then 가나, the calls yield abc, 가나, ^가, then false.
                if (ch >= '\uac00' && ch < '\ud7a4') {
                    final char[] wordSt = { '^', this.remnantPhrase.vector[this.remnantPhrase.start] };
                    result.init(wordSt, 0, wordSt.length);
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public boolean nextAdditional(final AdditionalResult result) throws NxException {
        // No additional terms are produced, and useAdditional reports false.
        return false;
    }
    
    @Override
    public void close() {
    }
    
    @Override
    public boolean useAdditional() {
        return false;
    }
    
}
