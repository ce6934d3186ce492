/*
 * Declares highlighting: takes a sentence as chars and returns highlighted chars.
 */
package m2.core.search.sumhigh;

public interface IHighlighter
{
    public char[] highlight(char[] argSentence);
}
