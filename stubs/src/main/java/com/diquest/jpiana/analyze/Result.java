/*
 * Stand-in for the analysis result of the Japanese morphological analyzer of com.diquest.jpiana
 * (outside code that cannot be had). Jpiana fills it from Lucene Kuromoji's analysis.
 */
package com.diquest.jpiana.analyze;

/**
 * The morphemes of input in text order (termStart, termLength, posTag: the codes are listed in
 * Jpiana), senStart (the index of the first morpheme of each sentence), and the compound nouns:
 * char span cnStart/cnLen, morphemes cnMorphStart to cnMorphEnd (both included).
 */
public class Result {

	public char[] input = new char[0];

	public int nTerm;
	public int[] termStart = new int[0];
	public int[] termLength = new int[0];
	public byte[] posTag = new byte[0];

	public int[] senStart = new int[] { 0 };

	public int cnNum;
	public int[] cnStart = new int[0];
	public int[] cnLen = new int[0];
	public int[] cnMorphStart = new int[0];
	public int[] cnMorphEnd = new int[0];

	public Result() {
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int sentence = 0;
		for (int i = 0; i < nTerm; i++) {
			if (sentence < senStart.length && senStart[sentence] == i) {
				sb.append(i == 0 ? "" : "\n").append("S").append(sentence++).append(':');
			}
			sb.append(' ').append(input, termStart[i], termLength[i]).append('/')
					.append(String.format("%02X", posTag[i] & 0xFF));
		}
		for (int i = 0; i < cnNum; i++) {
			sb.append("\nCN: ").append(input, cnStart[i], cnLen[i]).append(" [").append(cnMorphStart[i])
					.append(',').append(cnMorphEnd[i]).append(']');
		}
		return sb.toString();
	}
}
