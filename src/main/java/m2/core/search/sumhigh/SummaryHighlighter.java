package m2.core.search.sumhigh;

import aiur.forge.util.EncodingSizeCalculator;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import m2.core.search.symbolmap.SymbolMapManager;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.search.symbolmap.SymbolTransformer;
import m2.core.search.symbolmap.TextBridge;

/**
 * Keywords are matched in transformer output and mapped back to source indices through TextBridge.
 * Summary limits are in encoded bytes of the source, using encoding.
 */
public class SummaryHighlighter implements ISummaryHighlighter, ISummary, IHighlighter {
	/**
	 * Span with start inclusive and end exclusive. keywordId is the index in keywords, or
	 * keywords.length plus the index in extKeywords.
	 */
	class HighlightPoint implements Comparable<HighlightPoint>{
		final int keywordId;
		final int start;
		final int end;
		HighlightPoint(int keywordId, int startPointer, int endPointer) {
			this.keywordId = keywordId;
			this.start = startPointer;
			this.end = endPointer;
		}
		public String toString() {
			return new StringBuilder("[id=").append(keywordId).append(", start=").append(start).append(", end=").append(end).append("]").toString();
		}
		/**
		 * Orders by start, then end. Subtraction cannot overflow because both are non-negative
		 * indices. merge and weighWindow depend on this order.
		 */
		public int compareTo(HighlightPoint o2) {
			if (this.start != o2.start) {
				return this.start - o2.start;
			} else {
				return this.end - o2.end;
			}
		}
	}
	class HighlightPointComparator implements Comparator<HighlightPoint> {
		public int compare(HighlightPoint o1, HighlightPoint o2) {
			if (o1.start != o2.start) {
				return o1.start - o2.start;
			} else {
				return o1.end - o2.end;
			}
		}
	}
	/**
	 * start and end are the summary range, end exclusive. absoluteStart and absoluteEnd mark the
	 * keyword span adjustWindow tries to keep.
	 */
	class Window {
		int start;
		int end;
		int absoluteStart;
		int absoluteEnd;
		Window(int start, int end) {
			this.start = start;
			this.end = end;
		}
		public String toString() {
			StringBuilder strbuf = new StringBuilder();
			strbuf.append("[start = ");
			strbuf.append(start);
			strbuf.append("][end = ");
			strbuf.append(end);
			strbuf.append(']');
			return strbuf.toString();
		}
	}
	
	/**
	 * Expand a window's left end to word boundary.
	 * 좌측으로 1단어만큼(띄어쓰기에 의하여 정의됨) 이동.
	 */
	private static int expandLeft(char[] source, int left, int leftLimit) {
		// Skips whitespace, then one word, and returns that word's start, never below leftLimit.
		// For example, in "ab cd" with left 3 it returns 0.
		left--;
		for (; left >= leftLimit && Character.isWhitespace(source[left]); left--);
		for (; left >= leftLimit && !Character.isWhitespace(source[left]); left--);
		return left+1;
	}
	
	/**
	 * Expand a window's right end to word boundary.
	 * 우측으로 1단어만큼(띄어쓰기에 의하여 정의됨) 이동.
	 */
	private static int expandRight(char[] source, int right, int excludeLimit) {
		// Skips whitespace, then one word, and returns just past it, at most excludeLimit. For
		// example, in "ab cd" with right 2 it returns 5.
		for (; right < excludeLimit && Character.isWhitespace(source[right]); right++);
		for (; right < excludeLimit && !Character.isWhitespace(source[right]); right++);
		return right;
	}
	
	/**
	 * 윈도우 서머리를 구성하기 위하여 byte size를 계산.
	 * @return bytes in the part of source between start (inclusive) and end (exclusive)
	 * @throws NxException if the encoding is not supported
	 */
	private int getByteSize(char[] source, int start, int end) throws NxException {
		byte[] codedResult;
		try {
			codedResult = new String(source, start, end-start).getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			throw new NxException("SummaryHighlighter", "[ERROR] calculate encoded size", new StringBuilder("Unsupported Encoding : ").append(encoding).toString(), e);
		}
		return codedResult.length;
	}
	
	/**
	 * Check if any keyword is adjacent pos.
	 * Used to avoid removing a keyword having at least one keyword in neighbor.
	 */
	private static boolean isAdjacent(char[] source, int pos, char[][] keywords) {
		for (int i=0; i<keywords.length; i++) {
			char[] keyword = keywords[i];
			// Checks for a keyword ending right before pos, then for one starting at pos+1.
			if (pos - keyword.length >= 0) {
				boolean isAdjacent = true;
				for (int j=0; j<keyword.length && pos-keyword.length+j<source.length; j++) {
					if (keyword[j] != source[pos-keyword.length+j]) {
						isAdjacent = false;
						break;
					}
				}
				if (isAdjacent) {
					return true;
				}
			}
			if (pos + keyword.length <= source.length) {
				boolean isAdjacent = true;
				for (int j=0; j<keyword.length && pos+j+1<source.length; j++) {
					if (keyword[j] != source[pos+j+1]) {
						isAdjacent = false;
						break;
					}
				}
				if (isAdjacent) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Decrement input index until a valid output index can be found.
	 */
	private static int leftAdjustment(int index, TextBridge bridge) {
		// Stops at 0 even when index 0 has no mapping.
		for (; index > 0 && bridge.toOutputIndex(index) == -1; index--);
		return index;
	}
	
	/**
	 * Increment input index until a valid output index can be found.
	 */
	private static int rightAdjustment(int index, TextBridge bridge) {
		// No upper bound: a mapped index must exist at or after index for this to return.
		for (; bridge.toOutputIndex(index) == -1; index++);
		return index;
	}
	
	/**
	 * Shrink left end of source char array.
	 * 좌측으로 1단어만큼(띄어쓰기에 의하여 정의됨) 줄임.
	 */
	private static int shrinkLeft(char[] source, int left, int rightLimit) {
		return shrinkLeft(source, left, rightLimit, 0);
	}
	
	/**
	 * Shrink left end of source char array.
	 * 좌측으로 1단어만큼(띄어쓰기에 의하여 정의됨) 줄임.
	 */
	private static int shrinkLeft(char[] source, int left, int rightLimit, int absoluteLeft) {
		for (; left < absoluteLeft && left < rightLimit && !Character.isWhitespace(source[left]); left++);
		for (; left < absoluteLeft && left < rightLimit && Character.isWhitespace(source[left]); left++);
		return left;
	}
	
	/**
	 * Shrink right end of source char array.
	 * 우측으로 1단어만큼(띄어쓰기에 의하여 정의됨) 줄임.
	 */	
	private static int shrinkRight(char[] source, int right, int leftLimit) {
		return shrinkRight(source, right, leftLimit, source.length);
	}
	
	/**
	 * Shrink right end of source char array.
	 * 우측으로 1단어만큼(띄어쓰기에 의하여 정의됨) 줄임.
	 */
	private static int shrinkRight(char[] source, int right, int leftLimit, int absoluteLimit) {
		// Drops one word and the whitespace before it, never below absoluteLimit or leftLimit. For
		// example, in "ab cd" with right 5 it returns 2.
		for (; right > absoluteLimit && right-1 >= leftLimit && !Character.isWhitespace(source[right-1]); right--);
		for (; right > absoluteLimit && right-1 >= leftLimit && Character.isWhitespace(source[right-1]); right--);
		return right;
	}

	/**
	 * replace line feeds with a single space.
	 * @param src
	 * @return trimmed result
	 */
	private static char[] trimLine(char[] src) {
		// Each run of '\n' becomes one space; '\r' is kept. For example, "a\n\n\nb" becomes "a b".
		// The result is never longer than the input.
		final int srcLength = src.length;
		final char find = '\n';
		final char replace = ' ';
		
		char[] dest = new char[srcLength];
		int j = 0;
		for (int i=0; i<srcLength; i++) {
			if (src[i] == '\n') {
				dest[j++] = ' ';
				// remove multiple line breaks
				for (i++; i<srcLength; i++) {
					if (src[i] != '\n') {
						dest[j++] = src[i];
						break;
					}
				}
			} else {
				dest[j++] = src[i];
			}
		}
		
		char[] result = new char[j];
		System.arraycopy(dest, 0, result, 0, j);
		return result;
	}
	
	// --------------------------------------------------------------
	private static final char[] EMPTY_CHAR_ARRAY = new char[0];
	private static final char[] OMIT_END = new char[]{'.', '.', '.'};
	/**
	 * Bytes of slack. Once shrinking leaves at least this much room, adjustWindow puts one word
	 * back.
	 */
	private static final int CUTOFF_THRESHOLD = 10; // in case of ample bytes
	static final String DEFAULT_ENCODING = "EUC-KR";
	private char[] startTag = new char[0];
	private char[] endTag = new char[0];
	private final boolean highlightSynonyms;
	/**markup keywords*/
	private final char[][] keywords;		
	/**markup keywords*/
	private final char[][] extKeywords;
	/**
	 * For example, windowSize 101 gives 51.
	 */
	private final int halfWindowSize;
	private final int windowSize;
	private SymbolTransformer transformer;
	final String encoding;	
	
	/**
	 * Both arrays must be non-null; null entries are skipped. Keywords go through the same
	 * transformer as the text. Duplicates collapse in first-seen order, and synonyms equal to a
	 * keyword are dropped, so each id belongs to one list.
	 */
	public SummaryHighlighter(char[][] keywords, char[][] extKeywords, char[] startTag, char[] endTag, int windowSize, boolean highlightSynonyms, boolean[] symbolMapOptions) throws NxException {
		// Null or empty options use the default map. Options with no table fall back to the identity
		// transformer.
		if (symbolMapOptions != null && symbolMapOptions.length != 0) {
			SymbolTable symbolTable = SymbolMapManager.getInstance().getSymbolMap(symbolMapOptions);
			if (symbolTable == null) {
				this.transformer = SymbolTable.getIdentity().getSymbolTransformer();				
			} else {
				this.transformer = symbolTable.getSymbolTransformer();
			}
		} else {
			this.transformer = SymbolMapManager.getInstance().getSymbolMap().getSymbolTransformer();
		}
		
		LinkedHashSet<CharVector> termSet = new LinkedHashSet<CharVector>(keywords.length << 1);
		LinkedHashSet<CharVector> extraSet = new LinkedHashSet<CharVector>(extKeywords.length << 1);
		
		for (int i=0; i<keywords.length; i++) {
			if (keywords[i] != null) {
				termSet.add(CharVector.valueOf(transformer.transform(keywords[i])));
			}
		}
		
		for (int i=0; i<extKeywords.length; i++) {
			if (extKeywords[i] != null) {
				CharVector extra = CharVector.valueOf(transformer.transform(extKeywords[i]));
				if (!termSet.contains(extra)) {
					extraSet.add(extra);
				}
			}
		}	
		
		int index = 0;
		
		// keywordId = 0, 1, ..., keywords.length-1
		this.keywords = new char[termSet.size()][];
		for (CharVector cv: termSet) {
			this.keywords[index++] = cv.toCharArray();
		}
		
		index = 0;
		// keywordId = keywords.length, keywords.length+1, ..., keywords.length+extKeywords.length-1
		this.extKeywords = new char[extraSet.size()][];
		for (CharVector cv: extraSet) {
			this.extKeywords[index++] = cv.toCharArray();
		}
		
		this.startTag = (startTag == null)? EMPTY_CHAR_ARRAY: startTag; 
		this.endTag = (endTag == null)? EMPTY_CHAR_ARRAY: endTag; 
		this.windowSize = windowSize;
		this.halfWindowSize = (int)Math.ceil(this.windowSize / 2.0);
		this.highlightSynonyms = highlightSynonyms;
		this.encoding = DEFAULT_ENCODING;
	}

	
	public char[] highlight(char[] source) {
		char[] output = transformer.transform(source);
		int[] mapping = transformer.getPosition();
		TextBridge bridge = new TextBridge(source, output, mapping);
		HighlightPoint[] pointArray = toInputPoint(checkPoints(output), bridge);
		Window window = new Window(0, source.length);
		return highLight(window, source, pointArray);
	}
	
	public char[] sumHigh(char[] source) throws NxException {
		char[] output = transformer.transform(source);
		int[] mapping = transformer.getPosition();
		TextBridge bridge = new TextBridge(source, output, mapping);
		HighlightPoint[] pointArray = toInputPoint(checkPoints(output), bridge);
		Window window = findWindow(pointArray, source.length);
		try {
			window = adjustWindow(window, source, output, bridge);
		} catch (NxException e) {
			throw new NxException("SummaryHighlighter", "[ERROR] summary highlight", "Cannot adjust window size.", e);
		}
		char[] result = highLight(window, source, pointArray);
		// "..." marks only a cut end; a cut start gets no marker.
		if (window.end < source.length) {
			char[] newResult = new char[result.length+OMIT_END.length];
			System.arraycopy(result, 0, newResult, 0, result.length);
			System.arraycopy(OMIT_END, 0, newResult, result.length, OMIT_END.length);
			return trimLine(newResult);
		} else {
			return trimLine(result);
		}
	}
	
	public char[] summary(char[] source) throws NxException {
		char[] output = transformer.transform(source);
		int[] mapping = transformer.getPosition();
		TextBridge bridge = new TextBridge(source, output, mapping);
		HighlightPoint[] pointArray = toInputPoint(checkPoints(output), bridge);
		Window window = findWindow(pointArray, source.length);
		try {
			window = adjustWindow(window, source, output, bridge);
		} catch (NxException e) {
			throw new NxException("SummaryHighlighter", "[ERROR] summary", "Cannot adjust window size.", e);
		}
		if (window.end < source.length) {
			int windowLength = window.end-window.start;
			char[] result = new char[windowLength + OMIT_END.length];
			System.arraycopy(source, window.start, result, 0, windowLength);
			System.arraycopy(OMIT_END, 0, result, windowLength, OMIT_END.length);
			return trimLine(result);
		} else {
			int windowLength = window.end-window.start;
			char[] result = new char[windowLength];
			System.arraycopy(source, window.start, result, 0, windowLength);
			return trimLine(result);
		}
	}
	
	/**
	 * Adjust window size not to exceed size limit in bytes.
	 * @param window start inclusive, end exclusive
	 * @param source source without highlighting tags
	 * @throws NxException if the encoded size cannot be calculated
	 */
	private Window adjustWindow(Window window, char[] source, char[] transformed, TextBridge bridge) throws NxException {
		try {
			// If the whole text fits, return all of it, ignoring the keyword position.
			if (getByteSize(source, 0, source.length) <= windowSize) {
				window.start = 0;
				window.end = source.length;
				return window;
			}
			
			// A start within halfWindowSize of the end is moved back so the summary is not mostly
			// empty; it is clamped at 0 next.
			if (source.length-window.start < halfWindowSize) {
				window.start -= halfWindowSize;
			}
			
			if (window.start < 0) {
				window.start = 0;
			}
			
			// now leverage align routines
			window.start = leftAdjustment(window.start, bridge);
			window.end = rightAdjustment(window.end, bridge);
			
			EncodingSizeCalculator encoder = new EncodingSizeCalculator(encoding); 
			encoder.setInput(source);	
			
			int leftest = window.start;
			int rightest = window.end;
			// Sizes below are encoded byte counts of source ranges, but the window was first laid
			// out in chars. All later steps work only on indices that have an output mapping, so a
			// transformed unit is never split.
			int size = encoder.getByteSize(leftest, rightest, true);
			int prevSize = -1;
			if (size > windowSize) {
				boolean pre = true;
				boolean noMoreLeft = false;
				// The loop ends once the window fits, or when a pass leaves size unchanged
				// (prevSize == size), which keeps it from running forever on ends that cannot
				// move.
				while ((size > windowSize) && (prevSize != size)) {
					prevSize = size;
					// Passes alternate: one word off the left, then one word off the right.
					// noMoreLeft freezes the left side after it has been re-expanded.
					if (pre && !noMoreLeft) {
						int testLeft = rightAdjustment(shrinkLeft(source, leftest, rightest, window.absoluteStart), bridge);	// shrink left			  		
				  		int testRight = leftAdjustment(shrinkRight(source, rightest, window.start, window.absoluteEnd), bridge);
				  		// Both ends already sit on the keyword span, so whole words cannot go
				  		// without cutting it. Trim one mapped char at a time, right first, then
				  		// left.
				  		if (testLeft == window.absoluteStart && testRight == window.absoluteEnd) {
				  			int left = window.start, right = window.end;
				  			boolean toggle = true;
				  			while (encoder.getByteSize(left, right) > windowSize) {
				  				if (toggle) {
				  					// shrink right
				  					right = leftAdjustment(right-1, bridge);
				  				} else {
				  					// shrink left
				  					left = rightAdjustment(left+1, bridge);
				  				}
				  				toggle = !toggle;
				  			}
				  			leftest = left;
				  			rightest = right;
				  			break;
				  		} else {
				  			// If shrinkLeft would reach rightest, fall back to the last mapped
				  			// index before rightest so the window keeps at least one char.
				  			int left = (testLeft < rightest)? testLeft: leftAdjustment(rightest-1, bridge);
				  			// size is kept up to date by subtracting the dropped prefix instead of
				  			// measuring the whole range again.
				  			size -= encoder.getByteSize(leftest, left);
				  			leftest = left;
				  			// Overshot by CUTOFF_THRESHOLD bytes or more: put the last dropped
				  			// word back. For example, with windowSize 200, a size of 185 (at most
				  			// 190) brings the word back.
				  			if (size <= windowSize-CUTOFF_THRESHOLD) {				  			
				  				leftest = leftAdjustment(expandLeft(source, left, window.start), bridge);
					  			size += encoder.getByteSize(leftest, left);
					  			noMoreLeft = true;
					  			// Re-expanding reached the original start. Move left forward one
					  			// mapped char at a time until the range is strictly below
					  			// windowSize.
					  			if (leftest == window.start) {
					  				// can't make a normalized output, limit upper bound.
					  				leftest = left;
					  				while (encoder.getByteSize(left, rightest) >= windowSize) {
					  					left = rightAdjustment(left+1, bridge);
					  				}
					  				leftest = left;
					  				break;
					  			}
				  			}
				  		}
				  		pre = false;
					} else {
			        	int right = leftAdjustment(shrinkRight(source, rightest, leftest, window.absoluteEnd), bridge);
			  			size -= encoder.getByteSize(right, rightest);
			  			rightest = right;
			  			if (size <= windowSize-CUTOFF_THRESHOLD) {
			  				rightest = rightAdjustment(expandRight(source, right, window.end), bridge);
				  			size += encoder.getByteSize(right, rightest);				  		
				  			// Once the left is frozen or the right re-expansion reaches the
				  			// original end, settle the right edge char by char until the range is
				  			// strictly below windowSize.
				  			if (noMoreLeft || rightest == window.end) {
				  				rightest = right;
				  				while (encoder.getByteSize(leftest, right) >= windowSize) {
				  					// shrink right
				  					right = rightest = leftAdjustment(right-1, bridge);
				  				}
				  				break;
				  			}
			  			}
			  			pre = true;
					}
			  	}
			} else {
				// The window fits, so grow it by whole words. Each step takes the side that adds
				// more bytes while still fitting; flag records which side moved so only that
				// side's candidate is measured again.
				final int START = 0;
			  	final int LEFT = 1;
			  	final int RIGHT = -1;
			  	
			  	int flag = START;
	        	int left = 0, right = 0, leftSize = 0, rightSize = 0, leftAddition = 0, rightAddition = 0;        	
			  	while (size < windowSize) {
			  		boolean leftDone = (leftest == 0);
			  		boolean rightDone = (rightest == source.length);
			  		if (leftDone && rightDone) {
			  			break;
			  		} 			  		
	        		
	        		if (flag == START || flag == LEFT) {
	        			left = leftDone? 0: leftAdjustment(expandLeft(source, leftest, 0), bridge);
	        			leftAddition = encoder.getByteSize(left, leftest);
	        			leftSize = size + leftAddition;
	        		}
	        		
	        		if (flag == START || flag == RIGHT) {
	        			right = rightDone? source.length: rightAdjustment(expandRight(source, rightest, source.length), bridge);
	        			rightAddition = encoder.getByteSize(rightest, right);
	        			rightSize = size + rightAddition;
		        	}
	
	        		// neither side can grow any more within the limit
	        		if ((windowSize < rightSize || rightDone) && (windowSize < leftSize || leftDone)) {
	        			break;
	        		}
	        		// Ties and a left side that no longer fits go to the right. Left is picked
	        		// only when it adds more bytes and fits, or when right would overflow.
	        		if (leftDone == false && ((leftSize > rightSize && leftSize <= windowSize) || (rightSize > windowSize))) {	        			
			        	leftest = left;
			        	size = leftSize;
			        	// Keep the unchanged side's candidate total in step with the new size.
			        	rightSize = size + rightAddition;	
			        	flag = LEFT;
	        		} else {
	        			rightest = right;
	        			size = rightSize;
	        			leftSize = size + leftAddition;
	        			flag = RIGHT;	        			
	        		}
			    } 
			}
			// If the edges met or crossed, return the window as it was after the mapping snap.
			if (leftest >= rightest) {
				return window;
			}
			
			window.start = leftest;
			window.end = rightest;

			// window no longer covers the keyword: rebuild it from the keyword position
			if (window.start > window.absoluteStart || window.end < window.absoluteEnd) {
				// Restart at the keyword start, ending at most windowSize chars later.
				window.start = window.absoluteStart;
				window.end = Math.min(window.end, window.start + windowSize);
				int byteSize = encoder.getByteSize(window.start, window.end);
				if (window.end > window.start && byteSize > windowSize) {
					// Estimate bytes per char by integer division, at least 1, and cut the excess
					// in one step. For example, 100 chars of 220 bytes against 200 gives 2 per
					// char, so 10 chars go.
					double avgByte = Math.max(1, byteSize / (window.end - window.start));
					window.end = window.end - (int)((byteSize - windowSize)/avgByte);
					window.end = Math.max(window.end, window.start);
				}
				
				// trim from end
				while (byteSize > windowSize && window.end > window.start) {
					window.end--;
					byteSize = encoder.getByteSize(window.start, window.end);
				}
				
				// adjust from start
				while (byteSize < windowSize && window.start > 0) {
					window.start--;
					byteSize = encoder.getByteSize(window.start, window.end);
				}
			}
			
		} catch (CharacterCodingException e) {
			throw new NxException("SummaryHighlighter", "[ERROR] calculate encoded size", new StringBuilder("Unsupported Encoding : ").append(encoding).toString(), e);
		}
		
		return window;
	}
	
	/**
	 * Keywords에 있는 keyword중에 공백을 포함하는 넘이 있는지 체크.
	 * @return	true if exists, false otherwise.
	 */
	private boolean hasSpace(char[] keyword, int len) {
		for (int i=0; i<len; i++) {
			if (keyword[i] == ' ')
				return true;
		}
		return false;
	}
	
	/**
	 * 원본에서 공백을 지운 넘을 순차 검색하기 위하여, 임시배열을 만들어서 CharVector형으로 리턴.
	 */
	private CharVector removeSpace(char[] keyword, int len) {
		char[] newkey = new char[len];
		int idx = 0;
		for (int i=0; i<len; i++) {
			if (keyword[i] != ' ')
				newkey[idx++] = keyword[i];
		}
		return new CharVector(newkey, 0, idx);
	}
	
	/**
	 * Find every point that at least one keyword, including synonyms, matches.
	 * @param source highlight source
	 * @return sorted array of matching points
	 */
	private HighlightPoint[] checkPoints(char[] source) {
		// A keyword with no exact match gets one fallback. A spaced keyword is searched with
		// spaces removed, and a non-English keyword is searched without boundary rules. English
		// keywords and synonyms get no fallback. offset = index + 1 keeps overlapping matches.
		ArrayList<HighlightPoint> points = new ArrayList<HighlightPoint>();
		HighlightPoint point;
		int index;
		for (int i=0; i<keywords.length; i++) {
			int offset = 0;
			char[] keyword = keywords[i];			
			
			int cnt = 0;
			assert keyword != null: new StringBuilder("keyword[").append(i).append("] is null").toString();
			/** indexOf()는 영문 키워드는 indexOfEnglish(), 숫자 키워드는 indexOfDigit()로 나누어 부른다.
			 *  indexOfEnglish()인 경우에는 Keywords 영문열 뒤에 
			 *  영문자가 이어지는 경우는 매치가 되지 않도록 하기 위함이다.
			 *  indexOfDigit()인 경우에도 결과는 동일하다. 
			 */
			while ((index = indexOf(source, keyword, keyword.length, offset)) >= 0) {
				point = new HighlightPoint(i, index, index+keyword.length);
				points.add(point);
				offset = index + 1;
				++cnt;
			}
			/* 정확히 매치되는 곳이 없으면 loose search를 한다.
			 * 공백을 포함하는 텀은 공백을 제거한 넘으로 검색한다. (예를 들어 목포 대학교 -> 목포대학교)
			 * 영문이 아닌 텀은 그대로 loose search를 한다.
			 */
			if (cnt == 0 && hasSpace(keyword, keyword.length)) {
				CharVector cv = removeSpace(keyword, keyword.length);				
				for (offset = 0;
					 (index = looseIndexOf(source, cv.vector, cv.length, offset)) >= 0;
					 offset = index + 1) {
					point = new HighlightPoint(i, index, index+cv.length);
					points.add(point);
				}
			} else if (cnt == 0 && !isEnglish(keyword, keyword.length)) {				
				for (offset = 0;
				 	 (index = looseIndexOf(source, keyword, keyword.length, offset)) >= 0;
				 	 offset = index + 1) {
					point = new HighlightPoint(i, index, index+keyword.length);
					points.add(point);
				}
			}
		}
		
		if (highlightSynonyms) {
			int idStart = keywords.length;
			
			for (int i=0; i<extKeywords.length; i++) {
				int offset = 0;
				char[] keyword = extKeywords[i];
				assert keyword != null: new StringBuilder("extKeywords[").append(i).append("] is null").toString();  
				while ((index = indexOf(source, keyword, keyword.length, offset)) >= 0) {
					point = new HighlightPoint(i+idStart, index, index+keyword.length);
					points.add(point);
					offset = index + 1;
				}
			}
		}
		
		HighlightPoint[] array = points.toArray(new HighlightPoint[points.size()]);
		Arrays.sort(array);
		return array;
	}


	
	/**
	 * Scores the window anchored at each point in sorted order. Scanning stops at the first weight
	 * of 0 or less, so later points are never scored. Strict > keeps the earliest point on ties.
	 */
	private Window findWindow(HighlightPoint[] points, int limit) {
		int index = 0;
		Window topWindow = new Window(0, 0); // 조건을 만족하는 point가 하나도 없는 경우는 start=0, end=0이 된다.(아래지문참고)
		float topWindowWeight = -1;
		float weight = 0;
		assert (points != null);
		while (index < points.length
				&& (weight = weighWindow(points, index)) > 0) {			
			if (weight > topWindowWeight) {				
				topWindow.start = points[index].start;
				// The initial length is halfWindowSize chars, capped at limit; adjustWindow then
				// fits it to the byte limit.
				topWindow.end = Math.min(points[index].start + halfWindowSize, limit);
				topWindowWeight = weight;
				topWindow.absoluteStart = points[index].start;
				topWindow.absoluteEnd = points[index].end;
			}
			index++;
		}
		
		if (points.length == 0) {
			topWindow.start = 0;
			topWindow.end = Math.min(halfWindowSize, limit);
			topWindow.absoluteStart = 0; topWindow.absoluteEnd = 0; 
		} else if (topWindow.end == 0) {
			// No window found.
			// adjust window matching with the first point.
			topWindow.start = points[0].start;
			topWindow.end = Math.min(topWindow.start + halfWindowSize, limit);
			// On this path the keyword span is empty: absoluteEnd equals start.
			topWindow.absoluteStart = points[0].start; topWindow.absoluteEnd = points[0].start;
		}
		return topWindow;
	}
	
	/**
	 * Tags only merged points lying wholly inside the window. Tags do not count toward the byte
	 * limit.
	 */
	private char[] highLight(Window window, char[] source, HighlightPoint[] points) {
		int startTagLength = (startTag==null)? 0: startTag.length;
		int endTagLength = (endTag==null)? 0: endTag.length;
		HighlightPoint[] mergedPoints = merge(points, window.start, window.end);
		char[] result;
		
		if (mergedPoints.length > 0 && (window.end-window.start > 0)) {
			int startIndex = 0;
			// window.start 이후에 시작하는 첫 point의 인덱스를 찾는 중...
			while (mergedPoints.length > startIndex) {
				if (mergedPoints[startIndex].start < window.start) {
					startIndex++;
				} else {
					break;
				}
			}
	
			int selected = 0;
			// 윈도우 안에 완전히 들어가는 point의 개수를 센다.
			while (true) {
				if (selected + startIndex < mergedPoints.length &&
					mergedPoints[selected + startIndex].start >= window.start &&
					mergedPoints[selected + startIndex].end   <= window.end) {
					selected++;
				} else {
					break;
				}
			}

			
			// Window chars plus one tag pair per point. For example, 50 chars, 2 points and tags
			// of 3 and 4 chars give 64.
			result = new char[window.end-window.start + selected*(startTagLength+endTagLength)];
			int resultPosition = 0;
			int sourcePosition = window.start;
			final int endIndex = startIndex+ selected;
			for (int index=startIndex; index<endIndex; index++) {
				HighlightPoint point = mergedPoints[index];
				System.arraycopy(source, sourcePosition, result, resultPosition, point.start - sourcePosition);
				resultPosition += point.start - sourcePosition;
				sourcePosition = point.start;
				System.arraycopy(startTag, 0, result, resultPosition, startTagLength);
				resultPosition += startTagLength;
				System.arraycopy(source, sourcePosition, result, resultPosition, point.end - point.start);
				resultPosition += point.end - point.start;
				sourcePosition = point.end;
				System.arraycopy(endTag, 0, result, resultPosition, endTagLength);
				resultPosition += endTagLength; 
			}
			System.arraycopy(source, sourcePosition, result, resultPosition, window.end-sourcePosition);
			
			return result;
		} else {
			result = new char[window.end - window.start];
			System.arraycopy(source, window.start, result, 0, window.end - window.start);
			return result;
		}
	}
	
		
	/**
	 * Only ASCII A-Z and a-z count. An empty pattern returns true.
	 */
	private boolean isEnglish(char[] pattern, int len) {
		for (int i=0; i<len; i++)
			if  ((pattern[i] < 'A') || (pattern[i] > 'z') ||
				 (pattern[i] > 'Z' && pattern[i] < 'a'))
				return false;
		
		return true;		
	}
	
	private boolean isEnglish(char c) {
		if  ((c < 'A') || (c > 'z') ||
			 (c > 'Z' && c < 'a'))
			return false;
		
		return true;		
	}

	private boolean isDigit(char[] pattern, int len) {
		for (int i=0; i<len; i++)
			if  ((pattern[i] < '0') || (pattern[i] > '9'))
				return false;
		
		return true;		
	}
	
	private boolean isDigit(char c) {
		if  ((c < '0') || (c > '9'))
			return false;
		
		return true;
	}
	
	private int indexOf(char[] source, char[] pattern, int n, int from) {
		if (isEnglish(pattern, n)) {
			return indexOfEnglish(source, pattern, n, from);
		} else if (isDigit(pattern, n)) {
			return indexOfDigit(source, pattern, n, from);
		} else {
			// 기존 indexOf를 그대로 사용하는 부분.
			/**
			 * Narrow down the search key
			 */
			if (from >= source.length) {
				return -1;
			}
			if (from < 0) {
				from = 0;
			}
			if (n == 0) {
				return -1;
			}
			
			char first = pattern[0];
			int max = source.length - n;
	
			for (int i = from; i <= max; i++) {
				/* Look for first character. */
				if (source[i] != first) {
					while (++i <= max && source[i] != first)
						;
				}
			
				/* Found first character, now look at the rest of the pattern */
				if (i <= max) {
					int j = i + 1;
					int end = j + n - 1;
					for (int k = 1; j < end && source[j] == pattern[k]; j++, k++);
					if (j == end) {
						/* Found whole string. */
						if (n == 1) {
							// A one-char keyword that is neither English nor digit matches only at
							// the first or last char of the text, next to a char that is not a
							// letter or digit, or beside another keyword.
							if (i == 0 || i == source.length-1 ||					// -- case keyword is a single character and at the first/last of the document.
								(i - 1 >= 0 &&  !Character.isLetterOrDigit(source[i - 1])) ||	// -- case keyword is a single character and at neither first nor last. white space before and after keyword are remained to seperate neighbor words. 
								(i + 1 < source.length && !Character.isLetterOrDigit(source[i + 1])) ||	// -- case keyword is a single character and at neither first nor last. white space before and after keyword are remained to seperate neighbor words.
								isAdjacent(source, i)) {	// check if any keyword is adjacent this position. 곰탕01은 곰탕에 대해서 반드시 매치되어야 하기 때문.					
								return i;
							}
						} else {
							return i;
						}
					}
				}
			}
			return -1;
		}
	}
	
	/**
	 * Finds an English-only pattern that is not followed by another English letter.
	 */
	private int indexOfEnglish(char[] source, char[] pattern, int n, int from) {
			/**
			 * Narrow down the search key
			 */
			if (from >= source.length) {
				return -1;
			}
			if (from < 0) {
				from = 0;
			}
			if (n == 0) {
				return -1;
			}
			
			char first = pattern[0];
			int max = source.length - n;
	
			for (int i = from; i <= max; i++) {
				/* Look for first character. */
				if (source[i] != first || (i > 0 && isEnglish(source[i-1]))) {
					// A new candidate start is taken only where the previous char is not an ASCII
					// letter, so a match cannot begin inside a word.
					while (++i <= max &&
						   (isEnglish(source[i-1]) || source[i] != first))
						;
				}
			
				// i+n의 index가 영문자일 경우에는 단어 중간이므로 미매칭 처리.
				if ((i < max && isEnglish(source[i+n])))
					continue;
				
				/* Found first character, now look at the rest of the pattern */
				if (i <= max) {
					int j = i + 1;
					int end = j + n - 1;
					for (int k = 1; j < end && source[j] == pattern[k]; j++, k++);
					if (j == end) {
						/* Found whole string. */
						return i;
					}
				}
			}
			return -1;
			
	}
	
	private int indexOfDigit(char[] source, char[] pattern, int n, int from) {
		/**
		 * Narrow down the search key
		 */
		if (from >= source.length) {
			return -1;
		}
		if (from < 0) {
			from = 0;
		}
		if (n == 0) {
			return -1;
		}
		
		char first = pattern[0];
		int max = source.length - n;

		for (int i = from; i <= max; i++) {
			/* Look for first character. */
			if (source[i] != first || (i > 0 && isDigit(source[i-1]))) {
				// Same rule for ASCII digits: "12" is not found in "123" or "312".
				while (++i <= max &&
					   (isDigit(source[i-1]) || source[i] != first))
					;
			}
		
			// i+n의 index가 숫자일 경우에는 숫자 중간이므로 미매칭 처리.
			if ((i < max && isDigit(source[i+n])))
				continue;
			
			/* Found first character, now look at the rest of the pattern */
			if (i <= max) {
				int j = i + 1;
				int end = j + n - 1;
				for (int k = 1; j < end && source[j] == pattern[k]; j++, k++);
				if (j == end) {
					/* Found whole string. */
					return i;
				}
			}
		}
		return -1;
		
	}
	
	/**
	 * Plain substring search, with no word or digit boundary rules.
	 */
	private int looseIndexOf(char[] source, char[] pattern, int n, int from) {	
		/**
		 * Narrow down the search key
		 */
		if (from >= source.length) {
			return -1;
		}
		if (from < 0) {
			from = 0;
		}
		if (n == 0) {
			return -1;
		}
		
		char first = pattern[0];
		int max = source.length - n;

		for (int i = from; i <= max; i++) {
			/* Look for first character. */
			if (source[i] != first) {
				while (++i <= max && source[i] != first)
					;
			}
		
			/* Found first character, now look at the rest of the pattern */
			if (i <= max) {
				int j = i + 1;
				int end = j + n - 1;
				for (int k = 1; j < end && source[j] == pattern[k]; j++, k++);
				if (j == end) {
					/* Found whole string. */
					return i;
				}
			}
		}
		return -1;
	}
	
	private boolean isAdjacent(char[] source, int pos) {
		if (isAdjacent(source, pos, keywords)) {
			return true;
		}
		
		if (highlightSynonyms && isAdjacent(source, pos, extKeywords)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Requires points sorted by start, then end. Returns non-overlapping spans inside [start,
	 * end). Points starting before start or ending after end are skipped. Touching or overlapping
	 * points join, keeping the first point's keywordId; for example, [2,5) and [5,8) become [2,8).
	 */
	private HighlightPoint[] merge(HighlightPoint[] points, int start, int end) {
		HighlightPoint[] merged = new HighlightPoint[points.length];
		int pointIndex = 0;
		while (pointIndex < points.length && points[pointIndex].start < start)
			pointIndex++;
		int numMerged = 0;
		while (pointIndex < points.length && points[pointIndex].start < end) {
			if (end < points[pointIndex].end) {
				pointIndex++;
			} else {
				HighlightPoint left = points[pointIndex];
				HighlightPoint previous = left;
				pointIndex++;
				while (pointIndex < points.length
						&& previous.end >= points[pointIndex].start) {
					// Only a point that reaches further and still ends by end extends the span.
					// Points inside it are absorbed without changing it.
					if (previous.end < points[pointIndex].end
							&& points[pointIndex].end <= end) {
						previous = points[pointIndex];
					}
					pointIndex++;
				}
				merged[numMerged++] = new HighlightPoint(left.keywordId, left.start, previous.end);
			}
		}
		HighlightPoint[] trim = new HighlightPoint[numMerged];
		System.arraycopy(merged, 0, trim, 0, numMerged);
		return trim;
	}

	/**
	 * Maps output indices back to source indices. Points whose start or end has no source index
	 * are dropped, and the array is copied only when something was dropped.
	 */
	private HighlightPoint[] toInputPoint(HighlightPoint[] outputPoint, TextBridge bridge) {
		HighlightPoint[] points = new HighlightPoint[outputPoint.length];
		int copied = 0;
		for (int i = 0; i < points.length; ++i) {
			HighlightPoint point = outputPoint[i];
			int start = bridge.toInputIndex(point.start);
			int end = bridge.toInputIndex(point.end);
			if (start != -1 && end != -1) {
				points[copied++] = new HighlightPoint(point.keywordId, start, end);
			}
		}
		
		if (copied == points.length) {
			return points;
		} else {
			HighlightPoint[] copy = new HighlightPoint[copied];
			System.arraycopy(points, 0, copy, 0, copied);
			return copy;
		}
	}
	
	/**
	 * Collects points that start at or after the anchor and end within anchor.start + windowSize
	 * chars. Scanning stops at the first point ending past that.
	 */
	private float weighWindow(HighlightPoint[] globalPoints, int startIndex) {
		List<HighlightPoint> pointList = new ArrayList<HighlightPoint>();
		int windowStart = globalPoints[startIndex].start;
		int windowEnd = globalPoints[startIndex].start + windowSize;
		for (int i = 0; i < globalPoints.length;) {
			if (globalPoints[i].end <= windowEnd) {
				if (globalPoints[i].start < windowStart) {
					i++;
				} else {
					pointList.add(globalPoints[i++]);
				}
			} else {
				break;
			}
		}
		HighlightPoint[] points = pointList.toArray(new HighlightPoint[pointList.size()]);
		
		boolean[] checked = new boolean[keywords.length+extKeywords.length];
		float weight = 0;
		// With no points this is 1f/0, which is infinity with no exception; it is never added, so
		// the weight is 0.
		float bonus = 1f / (points.length * points.length);
		for (int i = 0; i < points.length; ++i) {
			if (checked[points[i].keywordId]) {
				weight += bonus;
			} else {
				checked[points[i].keywordId] = true;
				// Each keyword's first occurrence adds 100 per char; repeats add 1/n². For
				// example, A(2 chars), B(3), A gives 200 + 300 + 1/9, plus 10 twice and 1 once,
				// about 521.11.
				weight += 100 * (points[i].end - points[i].start);
			}

			// Adds 10 when consecutive points carry different ids and overlap each other by no
			// more than one char.
			if (i>0 && points[i-1].keywordId != points[i].keywordId && points[i-1].end - points[i].start <= 1) {
				weight += 10f;
			}
			
			if (i > 0 && isOrderedKeyword(points[i-1].keywordId, points[i].keywordId)) {
				weight += 1;
			}
		}
		
		return weight;
	}
	
	/**
	 * True only when both ids come from the same list and left's id is smaller, meaning the
	 * keywords appear in their given order.
	 */
	private boolean isOrderedKeyword(int left, int right) {
		if ( !((left < keywords.length && right < keywords.length) || (left >= keywords.length && right >= keywords.length)) ) {
			return false;
		}
		
		if (left < right) {
			return true;
		} else {
			return false;
		}
	}
}
