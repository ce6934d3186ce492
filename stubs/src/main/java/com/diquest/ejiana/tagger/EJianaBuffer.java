/*
 * Stand-in for the analysis buffer of the English tagger of com.diquest.ejiana (outside code that
 * cannot be had). PosTagger fills it with Lucene's standard tokenizer and Porter stemmer.
 */
package com.diquest.ejiana.tagger;

/**
 * In: input (init). Out: analInput (input lower-cased, same offsets); the words, in text order,
 * each with its span in input/analInput, a tag and its stem (in stem: "=" means the word is kept
 * as written); the additional terms (user dictionary phrases found in the text) with their tags.
 * Tags: see PosTagger.
 */
public class EJianaBuffer {

	public char[] input;
	public char[] analInput;

	public int nTerm;
	public int[] termStart;
	public int[] termLength;
	public int[] termTag;
	public char[] stem;
	public int[] stemStart;
	public int[] stemLength;

	public int nAdditional;
	public int[] additionalTag;
	public char[] additional;
	public int[] additionalStart;
	public int[] additionalLength;

	public EJianaBuffer() {
		init(new char[0]);
	}

	/**
	 * Takes the array by reference and forgets the previous analysis.
	 */
	public void init(char[] input) {
		this.input = input;
		analInput = new char[0];
		nTerm = 0;
		termStart = termLength = termTag = stemStart = stemLength = new int[0];
		stem = new char[0];
		nAdditional = 0;
		additionalTag = additionalStart = additionalLength = new int[0];
		additional = new char[0];
	}
}
