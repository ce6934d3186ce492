/*
 * Declares summarizing a char-array document, which may fail with NxException.
 */
package m2.core.search.sumhigh;

import aiur.nexus.common.NxException;

public interface ISummary
{
    public char[] summary(char[] doc) throws NxException;
}
