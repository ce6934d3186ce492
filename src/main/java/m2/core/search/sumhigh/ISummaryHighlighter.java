/*
 * Declares one call turning a char array into a summarized, highlighted result.
 */
package m2.core.search.sumhigh;

import aiur.nexus.common.NxException;

/** Summary + Highlighter
 */
public interface ISummaryHighlighter
{
    public char[] sumHigh(char[] suHrTemplate) throws NxException;
}
