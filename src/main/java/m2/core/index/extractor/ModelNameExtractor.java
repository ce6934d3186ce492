/*
 * Finds model-name-like runs in text and expands each run into several index terms, reporting the
 * run's position. setInput resets all cursors and loads the first run. getNextModelName scans for
 * runs of letters, digits or splitters, and setInputInternal fills two arrays: results holds the
 * splitter parts, their pairings, their concatenation and the run itself, and additionals holds
 * single-type runs found inside them. nextCore hands out results first, then additionals, and
 * fetches the next run once both are drained; next publishes the run's position for getPosition.
 */
package m2.core.index.extractor;

import aiur.forge.util.CharUtil;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ModelNameExtractor implements PositionalTermExtractor {

	/**
	 * Type codes returned by getCtype; the scanners start prevType at 0, which matches none of
	 * them, so the first char always opens a new run.
	 */
	private static final byte TYPE_ALPHA = 0b00000001;
	private static final byte TYPE_NUM = 0b00000010;
	private static final byte TYPE_HANGUL = 0b00000100;
	private static final byte TYPE_OTHER = 0b00001000;

	private static final char SPLITTER = '-';
	private static final int MINUMUM_MODEL_NAME_SIZE = 3;

	/**
	 * Terms of the current run in hand-out order, resultSize entries; currentPos is the next one
	 * to return.
	 */
	private CharVector[] results; 
	
	/**
	 * Single-type runs found inside the current run; addResultSize and addCurrentPos play the same
	 * roles as for results.
	 */
	private CharVector[] additionals;
	
	private int resultSize = 0;
	
	private int currentPos = 0;
	
	private int addResultSize = 0;
	
	private int addCurrentPos = 0;
	
	/**
	 * The whole input given to setInput; inputOffSet is the array index where getNextModelName
	 * resumes scanning.
	 */
	private CharVector input;
	
	private int inputOffSet;
	
	/**
	 * Position published by next for getPosition; -1 means there is none.
	 */
	private int offset = -1;
	private int length = -1;
	
	/**
	 * Array index and length of the current model name run, copied into offset and length each
	 * time next succeeds, so every term of one run reports the run's position.
	 */
	private int internalOffset = -1;
	private int internalLength = -1;
	

	/**
	 * True when every char of the slice is alphanumeric or a splitter; an empty slice also gives
	 * true.
	 */
	public static boolean canBeModelName(char[] symbol, int start, int length) {
		for (int i = start; i < start + length; i++) {
			if (CharUtil.isAlphaNumeric(symbol[i]) || symbol[i] == SPLITTER) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}

	private void setInputAsModelName(char[] symbol, int start, int length) {
		this.input = new CharVector(symbol, start, length);
		this.inputOffSet = start;
	}

	private boolean isModelChar(char c) {
		if (CharUtil.isAlphaNumeric(c) || c == SPLITTER) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the next run of model chars of at least MINUMUM_MODEL_NAME_SIZE chars holding at
	 * least one alphanumeric char, or null at the end of input. For "ab 12-x" the run "ab" ends at
	 * the space with count 2 and is dropped, then "12-x" reaches the end with count 4 and is
	 * returned.
	 */
	private CharVector getNextModelName() {
		int count = 0;
		boolean alpha = false;
		if(input == null) {
			return null;
		}
		while (inputOffSet < input.start + input.length && !isModelChar(input.vector[inputOffSet])) {
			inputOffSet++;
		}
		while (inputOffSet < input.start + input.length) {
			if (CharUtil.isAlphaNumeric(input.vector[inputOffSet])) {
				alpha = true;
				count++;
			} else if (input.vector[inputOffSet] == SPLITTER) {
				count++;
			} else {
				// A non-model char ends the run; a run of splitters only fails the alpha test and
				// is dropped like a short run.
				if (count >= MINUMUM_MODEL_NAME_SIZE) {
					if (alpha) {
						internalOffset = inputOffSet - count;
						internalLength = count;
						// Returns before advancing, so inputOffSet stays on the terminating char
						// and the next call skips it in the first loop.
						return new CharVector(input.vector, inputOffSet - count,
								count);
					} else {
						count = 0;
						alpha = false;
					}
				} else {
					count = 0;
					alpha = false;
				}
			}
			inputOffSet++;
		}

		// The run that reaches the end of input has no terminating char, so it is checked here.
		if (count >= MINUMUM_MODEL_NAME_SIZE && alpha) {
			internalOffset = inputOffSet - count;
			internalLength = count;
			return new CharVector(input.vector, inputOffSet - count, count);
		} else {
			return null;
		}
	}

	@Override
	public void setInput(char[] symbol, int start, int length)
			throws NxException {
		setInput(symbol, start, length, false);
	}

	@Override
	public void setInput(char[] symbol) throws NxException {
		setInput(symbol, false);
	}

	@Override
	public void setInput(char[] symbol, boolean mergeAdditional) {
		setInput(symbol, 0, symbol.length, mergeAdditional);
	}

	/**
	 * Counts runs of one char type longer than one char, or returns 0 when the whole slice is a
	 * single run. "ab12" gives 2, "a12" gives 1 because the lone "a" is not counted, and "abc" or
	 * an empty slice gives 0.
	 */
	private int getSubSplitCount(char[] symbol, int start, int length) {
		byte prevType = 0;
		int typeLength = 0;
		int typeCount = 0;
		for (int i = start; i < start + length; i++) {
			byte currType = getCtype(symbol[i]);
			if (prevType != currType) {
				if (typeLength > 1) {
					typeCount++;
				}
				prevType = currType;
				typeLength = 1;
			} else {
				typeLength++;
			}
		}
		if (typeLength > 1) {
			typeCount++;
		}
		if (typeLength == length) {
			return 0;
		} else {
			return typeCount;
		}

	}

	/**
	 * Returns the first run of one char type longer than one char, or null if there is none; a run
	 * reaching the slice end is returned even when it covers the whole slice, which callers detect
	 * by comparing lengths. For "ab1cd" it returns "ab", and called again on "1cd" it returns
	 * "cd".
	 */
	private CharVector getSubSplit(char[] symbol, int start, int length) {
		byte prevType = 0;
		int typeLength = 0;
		int prevOffset = start;
		for (int i = start; i < start + length; i++) {
			byte currType = getCtype(symbol[i]);
			if (prevType != currType) {
				if (typeLength > 1) {
					if (length == typeLength) {
						return null;
					} else {
						return new CharVector(symbol, prevOffset, typeLength);
					}
				}
				prevType = currType;
				typeLength = 1;
				prevOffset = i;
			} else {
				typeLength++;
			}
		}
		if (typeLength > 1) {
			return new CharVector(symbol, prevOffset, typeLength);
		} else {
			return null;
		}
	}

	/**
	 * Sorts a char into digit, letter, Hangul syllable (U+AC00 to U+D7A3) or other.
	 */
	private byte getCtype(char ch) {
		if (CharUtil.isDigit(ch)) {
			return TYPE_NUM;
		} else if (CharUtil.isAlpha(ch)) {
			return TYPE_ALPHA;
		} else if (ch >= '\uac00' && ch < '\uD7A4') {
			return TYPE_HANGUL;
		} else {
			return TYPE_OTHER;
		}
	}

	/**
	 * Returns a new array holding the slice without splitters, or null when the slice has none.
	 */
	private CharVector getSplitterRemoved(char[] symbol, int start, int length) {
		char[] ca = new char[length];
		int pos = 0;
		for (int i = start; i < start + length; i++) {
			if (symbol[i] != SPLITTER) {
				ca[pos++] = symbol[i];
			}
		}
		if (pos != length) {
			return new CharVector(ca, 0, pos);
		} else {
			return null;
		}
	}

	@Override
	public void setInput(char[] inputSymbol, int inputStart, int inputLength,
			boolean mergeAdditional) {
		// Cleared so getPosition returns null until next succeeds, and so no term of the previous
		// input is left to return.
		resultSize = currentPos = addResultSize = addCurrentPos = 0;
		internalLength = -1;
		internalOffset = -1;
		offset = -1;
		length = -1;
		// Loads the first run right away so next can start handing out terms; if there is none,
		// resultSize stays 0 and nextCore finds the input drained.
		setInputAsModelName(inputSymbol, inputStart, inputLength);
		CharVector firstInput = getNextModelName();
		if (firstInput != null) {
			setInputInternal(firstInput.vector, firstInput.start,
					firstInput.length);
		}
	}

	/**
	 * Replaces the term arrays with those of one model name run, dropping any entries of the
	 * previous run not yet returned. A first pass counts splitters and single-type runs to size
	 * the arrays before they are filled.
	 */
	public void setInputInternal(char[] symbol, int start, int length) {

		int splitSize = 0;
		int prevOffset = start;
		int additionalResultSize = 0;
		for (int i = start; i < start + length; i++) {
			if (symbol[i] == SPLITTER) {
				additionalResultSize += getSubSplitCount(symbol, prevOffset, i
						- prevOffset);
				splitSize++;
				prevOffset = i + 1;
			}
		}
		additionalResultSize += getSubSplitCount(symbol, prevOffset, length
				- (prevOffset - start));
		CharVector splitterRemoved = getSplitterRemoved(symbol, start, length);
		if (splitterRemoved != null) {
			additionalResultSize += getSubSplitCount(splitterRemoved.vector,
					splitterRemoved.start, splitterRemoved.length);
		}
		// parts, joined neighbour pairs (with and without splitter), all parts joined, whole input
		if (splitSize == 0) {
			resultSize = 1;
		} else if (splitSize == 1) {
			resultSize = 4;
		} else {
			resultSize = splitSize * 3 + 3;
		}
		addResultSize = additionalResultSize;
		additionals = new CharVector[additionalResultSize];
		results = new CharVector[resultSize];
		int resultPos = 0;
		int addResultPos = 0;
		int rs = start;
		if (splitSize > 0) {
			for (int i = start; i < start + length; i++) {
				if (symbol[i] == SPLITTER) {
					// Each part is stored when its closing splitter is reached; adjacent splitters
					// give an empty part, which nextCore skips.
					results[resultPos++] = new CharVector(symbol, rs, i - rs);
					int stLen = i;
					int pLength = stLen - rs;
					CharVector subCV = getSubSplit(symbol, rs, pLength);
					// The loop stops when a found run covers the whole part, so a part of a single
					// type adds nothing.
					while (subCV != null && subCV.length != i - rs) {
						additionals[addResultPos++] = subCV;
						pLength = stLen - (subCV.start + subCV.length);
						subCV = getSubSplit(symbol, subCV.start + subCV.length,
								pLength);
					}
					rs = i + 1;
				}
			}
			// The part after the last splitter has no closing splitter, so it is handled here.
			results[resultPos++] = new CharVector(symbol, rs, start + length
					- rs);
			int stLen = start + length;
			int pLength = stLen - rs;
			CharVector subCV = getSubSplit(symbol, rs, pLength);
			while (subCV != null && subCV.length != start + length - rs) {
				additionals[addResultPos++] = subCV;
				pLength = stLen - (subCV.start + subCV.length);
				subCV = getSubSplit(symbol, subCV.start + subCV.length, pLength);
			}
			if (splitSize > 1) {
				for (int i = 0; i < splitSize; i++) {
					CharVector left = results[i];
					CharVector right = results[i + 1];
					// Spans the original array from the left part, through the splitter, to the
					// end of the right part.
					results[resultPos++] = new CharVector(symbol, left.start,
							left.length + right.length + 1);
					char[] attached = new char[left.length + right.length];
					System.arraycopy(left.vector, left.start, attached, 0,
							left.length);
					System.arraycopy(right.vector, right.start, attached,
							left.length, right.length);
					results[resultPos++] = new CharVector(attached, 0,
							attached.length);
				}
			}
			// The parts total length minus the splitter count, so this array holds the run with
			// every splitter dropped.
			char[] attached = new char[length - splitSize];
			int pos = 0;
			for (int i = 0; i < splitSize + 1; i++) {
				CharVector part = results[i];
				System.arraycopy(part.vector, part.start, attached, pos,
						part.length);
				pos += part.length;
			}
			results[resultPos++] = new CharVector(attached, 0, attached.length);
		}

		results[resultPos++] = new CharVector(symbol, start, length);
		// Without splitters, the single-type runs of the whole run are collected here instead of
		// per part.
		if (resultSize == 1) {
			int stLen = start + length;
			int pLength = stLen - start;
			CharVector subCV = getSubSplit(symbol, rs, pLength);
			while (subCV != null && subCV.length != length) {
				additionals[addResultPos++] = subCV;
				pLength = stLen - (subCV.start + subCV.length);
				subCV = getSubSplit(symbol, subCV.start + subCV.length, pLength);
			}
		}
		// Single-type runs of the splitter-free form; its start is 0, so the remaining length is
		// measured from the array start.
		if (splitterRemoved != null) {
			int pStart = splitterRemoved.start;
			int pLength = splitterRemoved.length;
			CharVector subCV = getSubSplit(splitterRemoved.vector, pStart,
					pLength);
			while (subCV != null && subCV.length != splitterRemoved.length) {
				additionals[addResultPos++] = subCV;
				pLength = splitterRemoved.length - (subCV.start + subCV.length);
				subCV = getSubSplit(splitterRemoved.vector, subCV.start
						+ subCV.length, pLength);

			}
		}
		currentPos = 0;
		addCurrentPos = 0;

	}

	@Override
	public boolean next(CharVector result) throws NxException {
		if (nextCore(result)) {
			offset = internalOffset;
			length = internalLength;
			return true;
		} else {
			offset = -1;
			length = -1;
			return false;
		}
	}
	
	/**
	 * Recurses to skip empty entries and to move on to the next model name run, one level per
	 * skipped entry or run.
	 */
	public boolean nextCore(CharVector result) throws NxException {
		if (resultSize <= currentPos && addResultSize <= addCurrentPos) {
			CharVector cv = getNextModelName();
			if (cv == null) {
				return false;
			} else {
				setInputInternal(cv.vector, cv.start, cv.length);
				return nextCore(result);
			}
		} else if (resultSize > currentPos) {
			if (results[currentPos].length <= 0) {
				currentPos++;
				return nextCore(result);
			}
			result.init(results[currentPos].vector,
					results[currentPos].start, results[currentPos].length);
			currentPos++;
		} else if (addResultSize > addCurrentPos) {
			if (additionals[addCurrentPos].length <= 0) {
				addCurrentPos++;
				return nextCore(result);
			}
			result.init(additionals[addCurrentPos].vector,
					additionals[addCurrentPos].start,
					additionals[addCurrentPos].length);
			addCurrentPos++;
		}
		return true;
	}

	@Override
	public boolean nextRemnant(CharVector result) {
		offset = -1;
		length = -1;
		return false;
	}

	@Override
	public void close() {

	}
	
	/**
	 * Reads lines from standard input until the end of the stream and prints each term with its
	 * position.
	 */
	public static void main(String[] args) throws NxException, IOException {
		ModelNameExtractor extractor = new ModelNameExtractor();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print(">");
		String input = in.readLine();
		while (input != null) {
			char[] modelName = input.toCharArray();
			extractor.setInput(modelName);
			CharVector cv = new CharVector();
			System.out.println("INPUT : " + input);
			while (extractor.next(cv)) {
				System.out.println("[" + cv + "]");
				System.out.println(extractor.getPosition());
			}
			System.out.print(">");
			input = in.readLine();
		}

	}

	/**
	 * Clears the published position as nextRemnant does, so getPosition returns null afterwards.
	 */
	@Override
	public boolean nextAdditional(AdditionalResult result) throws NxException {
		offset = -1;
		length = -1;
		return false;
	}

	@Override
	public boolean useAdditional() {
		return false;
	}

	@Override
	public Position getPosition() {
		// Null until next succeeds, and again after any call that clears the position.
		if (offset >= 0 && length >= 0) {
			return new Position(offset, length);
		} else {
			return null;
		}
	}

}
