/*
 * Wraps the inherited Stemmer as a TermExtractor that yields exactly one term per input. setInput
 * upper-cases the characters, passes them to add and runs stem. The next call to next returns the
 * stemmed result, and further calls return false until setInput is called again. No remnant or
 * additional terms are produced.
 */
package m2.core.index.extractor;

import aiur.forge.util.CharUtil;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import m2.core.util.Stemmer;

public class PorterStemExtractor extends Stemmer implements TermExtractor {
    /**
     * Set by each setInput and cleared by next, so each stemmed input is returned once.
     */
    private boolean returns;
    
    public PorterStemExtractor() {
        this.returns = false;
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
    public void setInput(char[] symbol, final boolean mergeAdditional) throws NxException {
        symbol = CharUtil.getUpperCase(symbol);
        this.add(symbol, symbol.length);
        this.stem();
        this.returns = true;
    }
    
    @Override
    public void setInput(final char[] symbol, final int start, final int length, final boolean mergeAdditional) throws NxException {
        // Only the requested slice is copied, so upper-casing leaves the caller's buffer as it
        // was.
        final char[] tmp = new char[length];
        System.arraycopy(symbol, start, tmp, 0, length);
        CharUtil.toUpperCase(tmp);
        this.add(tmp, tmp.length);
        this.stem();
        this.returns = true;
    }
    
    @Override
    public boolean next(final CharVector result) throws NxException {
        if (!this.returns) {
            return false;
        }
        try {
            final int size = this.getResultLength();
            // The copy keeps the returned term from sharing the array that getResultBuffer hands
            // out.
            final char[] resultBuffer = new char[size];
            System.arraycopy(this.getResultBuffer(), 0, resultBuffer, 0, size);
            result.init(resultBuffer, 0, size);
            return this.returns;
        }
        finally {
            // The flag is cleared even if reading the result throws.
            this.returns = false;
        }
    }
    
    @Override
    public boolean nextRemnant(final CharVector result) {
        return false;
    }
    
    @Override
    public boolean nextAdditional(final AdditionalResult result) throws NxException {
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
