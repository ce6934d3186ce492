/*
 * Stand-in for the analysis result of the Chinese tagger of com.diquest.chiana (outside code that
 * cannot be had). ChianaTagger fills it with Lucene SmartCN's segmentation.
 */
package com.diquest.chiana.tagger;

/**
 * input is the analysed array; positions are offsets into it. morphResult: the words in text order;
 * idiomResult: the user dictionary words found in the text that span several words. Tags: see
 * ChianaTagger (0 = punctuation or symbol).
 */
public class ChianaResult {

	public char[] input;
	public MorphResult morphResult = new MorphResult();
	public IdiomResult idiomResult = new IdiomResult();

	public static class MorphResult {
		public int wordNum;
		public int[] tag = new int[0];
		public int[] position = new int[0];
		public int[] wordLength = new int[0];
	}

	public static class IdiomResult {
		public int wordNum;
		public int[] tag = new int[0];
		public int[] position = new int[0];
		public int[] wordLength = new int[0];
	}
}
