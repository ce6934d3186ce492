/*
 * Stand-in for the analysis buffer of the Korean morphological analyzer of com.diquest.jiana
 * (outside code that cannot be had). JianaCotton fills it with Lucene Nori's analysis.
 */
package com.diquest.jiana.morph;

/**
 * In: input (init). Out, all offsets into input:
 * <ul>
 * <li>terms: every morpheme but white space, in text order, each with a tag: 0 non-noun, 1 noun,
 * 2 English word, 3 unknown word, 4 unit noun (see JianaCotton for the mapping);</li>
 * <li>eojeols: the white-space separated words; every eojeol holds at least one term;</li>
 * <li>additional terms: compound nouns (with the compound-noun flag): the text of a run of two or
 * more adjacent nouns of one eojeol, with the indexes of its first and last term
 * (additionalMFrom, additionalMTo, both inclusive).</li>
 * </ul>
 */
public class CottonBuffer {

	public char[] input;

	public int nTerm;
	public int[] termStart;
	public int[] termLength;
	public int[] termTag;

	public int nEoj;
	public int[] eojStart;
	public int[] eojLength;

	public int nAdditional;
	public char[] additional;
	public int[] additionalStart;
	public int[] additionalLength;
	public int[] additionalMFrom;
	public int[] additionalMTo;

	public CottonBuffer() {
		init(new char[0]);
	}

	/**
	 * Takes the array by reference and forgets the previous analysis.
	 */
	public void init(char[] input) {
		this.input = input;
		nTerm = 0;
		termStart = termLength = termTag = new int[0];
		nEoj = 0;
		eojStart = eojLength = new int[0];
		nAdditional = 0;
		additional = new char[0];
		additionalStart = additionalLength = additionalMFrom = additionalMTo = new int[0];
	}
}
