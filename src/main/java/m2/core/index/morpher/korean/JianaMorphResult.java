/*
 * Keeps a private copy of one analysis's terms (tag, start, length) and exposes them as a
 * forward-only cursor: next advances, and getLeft, getRight and getMajorTag read the current term.
 */
package m2.core.index.morpher.korean;

import com.diquest.jiana.morph.CottonBuffer;

import java.util.Locale;

import m2.core.index.morpher.MorphResult;

public class JianaMorphResult implements MorphResult
{
	/**
	 * Tags index these arrays directly, so only tags 0 to 4 have names; any other tag throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String[] koTag = {"비명사", "명사", "영어", "미등록어", "단위명사"};
	private static String[] enTag = {"Non-Noun", "Noun", "English", "Unknown", "Unit"};
	
	private int nTerm;
	private int[] termTag;
	private int[] termStart;
	private int[] termLength;
	int termPosition;
	
	public JianaMorphResult(CottonBuffer cb)
	{
		nTerm = cb.nTerm;
		termTag = new int[nTerm];
		termStart = new int[nTerm];
		termLength = new int[nTerm];
		
		for (int i = 0; i < nTerm; i++)
		{
			termTag[i] = cb.termTag[i];
			termStart[i] = cb.termStart[i];
			termLength[i] = cb.termLength[i];
		}
		
		// Starts before the first term, so next must return true before any getter is used; with
		// zero terms next returns false at once.
		termPosition = -1;
	}
	
	public int getLeft()
	{
		return termStart[termPosition];
	}

	public String getLocalTagName(int tag, Locale locale)
	{
		String language = locale.getLanguage();
		// Any locale other than Korean gets the English names.
		if ("ko".equalsIgnoreCase(language))
			return koTag[tag];
		else
			return enTag[tag];
	}

	public int getMajorTag()
	{
		return termTag[termPosition];
	}

	public int[] getMinorTags()
	{
		return new int[0];
	}

	public int getRight()
	{
		// Exclusive end: a term starting at 3 with length 2 gives 5.
		return termStart[termPosition] + termLength[termPosition];
	}

	public String getTagName(int tag)
	{
		return getLocalTagName(tag, Locale.KOREAN);
	}

	public boolean next()
	{
		if (termPosition + 1 < nTerm)
		{
			termPosition++;
			return true;
		}
		else
		{
			return false;
		}
	}

	public int getTermCount()
	{
		return nTerm;
	}
	
}
