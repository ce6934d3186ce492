package m2.core.index.extractor;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

/**
 * Usage: setInput, then next() until false. nextRemnant() is a separate pass over the same input,
 * and nextAdditional() pairs with useAdditional().
 */
public interface TermExtractor {
    @Deprecated
    public static final String KOREAN = "KOREAN";
    @Deprecated
    public static final String WHITE_SPACE = "WHITE_SPACE";
    @Deprecated
    public static final String BIGRAM = "BIGRAM";
    
    void setInput(final char[] p0, final boolean p1) throws NxException;
    
    void setInput(final char[] p0, final int p1, final int p2, final boolean p3) throws NxException;
    
    void setInput(final char[] p0) throws NxException;
    
    void setInput(final char[] p0, final int p1, final int p2) throws NxException;
    
    boolean next(final CharVector p0) throws NxException;
    
    boolean nextRemnant(final CharVector p0) throws NxException;
    
    boolean nextAdditional(final AdditionalResult p0) throws NxException;
    
    boolean useAdditional();
    
    void close();
}
