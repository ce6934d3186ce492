/*
 * Looks up document frequencies in a CharToIntMap supplied at construction. Overloads cover a char
 * array, a char range, a String, and batches of strings or char arrays, and every path ends in
 * dfMap.get over a char range.
 */
package m2.core.index.search;

import aiur.nexus.common.NxException;

import java.util.Collection;

import m2.core.structure.CharToIntMap;

public class DFInfoManager
{
	private CharToIntMap dfMap;
	
	public DFInfoManager(CharToIntMap dfMap) throws NxException
	{
		this.dfMap = dfMap;
	}
	
	public int get(char[] keyword) throws NxException
	{
		return dfMap.get(keyword, 0, keyword.length);
	}
	
	public int get(String keyword) throws NxException
	{
		return get(keyword.toCharArray());
	}

	/**
	 * Results follow the collection's iteration order, so pairing them with keywords needs an
	 * ordered collection.
	 */
	public int[] get(Collection<String> keywords) throws NxException
	{
		int size = keywords.size();
		int[] result = new int[size];
		
		int i = 0;
		for (String keyword : keywords)
			result[i++] = get(keyword.toCharArray());
		
		return result;
	}

	/**
	 * Each result slot matches the keyword at the same index; a null element throws
	 * NullPointerException.
	 */
	public int[] get(String[] keywords) throws NxException
	{
		int[] result = new int[keywords.length];
		
		for (int i = 0; i < keywords.length; i++)
			result[i] = get(keywords[i].toCharArray());
		
		return result;
	}

	public int[] get(char[][] keywords) throws NxException
	{
		int[] result = new int[keywords.length];
		
		for (int i = 0; i < keywords.length; i++)
			result[i] = dfMap.get(keywords[i], 0, keywords[i].length);
		
		return result;
	}

	public int get(char[] keyword, int start, int length)
	{
		return dfMap.get(keyword, start, length);
	}

	public int size()
	{
		return dfMap.size();
	}

	/**
	 * Empties the wrapped map, so later lookups and size see the cleared contents.
	 */
	public void clear()
	{
		dfMap.clear();
	}

}
