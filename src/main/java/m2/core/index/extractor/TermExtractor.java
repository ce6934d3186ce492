/*
 * Declares the term-stream contract for extractors. An input is loaded with one of the setInput
 * overloads, then next, nextRemnant and nextAdditional are polled until they return false.
 */
package m2.core.index.extractor;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

public interface TermExtractor {
    @Deprecated
    public static final String KOREAN = "KOREAN";
    @Deprecated
    public static final String WHITE_SPACE = "WHITE_SPACE";
    @Deprecated
    public static final String BIGRAM = "BIGRAM";
    
    void setInput(final char[] symbol, final boolean mergeAdditional) throws NxException;
    
    void setInput(final char[] symbol, final int start, final int length, final boolean mergeAdditional) throws NxException;
    
    void setInput(final char[] symbol) throws NxException;
    
    void setInput(final char[] symbol, final int start, final int length) throws NxException;
    
    /**
     * Fills result in place and returns false once the current input has no more terms.
     */
    boolean next(final CharVector result) throws NxException;
    
    boolean nextRemnant(final CharVector result) throws NxException;
    
    boolean nextAdditional(final AdditionalResult result) throws NxException;
    
    boolean useAdditional();
    
    void close();
}
