package m2.core.index.extractor.japanese;

import aiur.forge.util.CharBuffer;
import aiur.forge.util.LazyPositiveIntSet;
import aiur.forge.util.M2SEnv;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import com.diquest.jpiana.analyze.Jpiana;
import com.diquest.jpiana.analyze.Result;
import com.diquest.jpiana.dic.CNDic;
import com.diquest.jpiana.dic.UserDic;
import com.diquest.jpiana.util.JapaneseUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;

import m2.core.index.extractor.AdditionalResult;
import m2.core.index.extractor.PorterStemExtractor;
import m2.core.index.extractor.TermExtractor;
import m2.core.index.extractor.TermExtractorPool;
import m2.core.search.symbolmap.SymbolMapManager;

public class JapaneseExtractor implements TermExtractor {
	private Jpiana jpiana;
	private static final String JPIANA_HOME = M2SEnv.getHome() + "/resources/japanese";
	private Result output; 
	private int remain;
	private int termCNT;
	
	private int remnantCNT;
	private int remnantRemain;
		
	private int compCNT;
	private int compRemain;
	
	private boolean useStemming = true;
	private boolean mergeAdditional = false;

	private boolean useExtendOption = true;
	private boolean useRmvLongSound = true;
	
	public static boolean DEBUG = false;
	
	private int remainTermSize = 0;
	private int maxRemainTermSize = 128;
	private CharVector[] remainTerm = new CharVector[maxRemainTermSize];
	
	private int maxRemainAddTermSize = 128;
	private int remainAddTermSize = 0;
	private AdditionalResult[] remainAddTerm = new AdditionalResult[maxRemainAddTermSize];
	
	private TermExtractor subExtractor;
	int MAX_TERM_SIZE = 128;
	private CharBuffer localCB = new CharBuffer(MAX_TERM_SIZE);
	private boolean[] isIndexTermInfo = null;
	private int[] termPos = null;
	int indexTermCnt = 0;
	
	final static int UNKNOWN = 0;
	final static int KATAKANA = 1;
	final static int KANJI = 2;
	final static int HIRAGANA= 3;
	final static int ALPHABET = 4;
	final static int NUM = 5;
	final static int DOTMARK = 6;
	final static int SPLITCHAR = 7;
	final static int SPACE = 8;
	final static int MIXTURE = 9;
	final static int LONGSOUND = 10;

	private final int indexTermQsize = 3;
	private final int searchTermQsize = 2;
	private int termQSize = searchTermQsize;
	private CharVector[] termQ = new CharVector[termQSize];
	private int[] termIndexQ = new int[termQSize];
	private int[] termTypeQ = new int[termQSize];
	private int termQCnt = 0;
	private int termQType = 0;
	
	public void createQ(int qsize) {
		if(termQSize != qsize) {
			termQSize = qsize;
			termQ = new CharVector[termQSize];
			termIndexQ = new int[termQSize];
			termTypeQ = new int[termQSize];
		}
		termQCnt = 0;
		termQType = 0;		
	}
	
	public void putQ(char[] term, int start, int len, int index, int type) {
		CharVector cv = new CharVector(term, start, len);
		
		if(termQCnt == termQ.length) {
			for(int i=1; i < termQ.length; i++) {
				termQ[i-1] = termQ[i];
				termIndexQ[i-1] = termIndexQ[i];
				termTypeQ[i-1] = termTypeQ[i];
			}
			termQ[termQ.length-1] = cv;
			termIndexQ[termQ.length-1] = index;
			termTypeQ[termQ.length-1] = type;
		} else {
			termQ[termQCnt] = cv;
			termIndexQ[termQCnt] = index;
			termTypeQ[termQCnt] = type;
			termQCnt += 1;
		}
		
		if(termQCnt > 1) { //join every run of two or more queued terms up to the newest one
			CharBuffer cb = new CharBuffer();
			for(int i=0; i < termQCnt; i++) {
				if((termQCnt - i) < 2)
					break;
				
				int pt = 0;
				for(int j=i;j<termQCnt;j++) {
					if(pt == ALPHABET && termTypeQ[j] == ALPHABET) {
						cb.append(' ');
					}
					cb.append(termQ[j]);
					pt = termTypeQ[j];
				}

				char[] t = cb.toCharArray();
				addRemainAddTerm(t,0, t.length, termIndexQ[i], termIndexQ[termQCnt-1]);
				cb.init();
			}
		}
		
		termQType = type;
	}
	public void clearQ() {
		termQCnt = 0;
		termQType = 0;
	}
	
	public JapaneseExtractor() {		
		this(false,true,true);	
	}	
	
	public JapaneseExtractor(boolean useStemming,boolean useExtend,boolean rmvLongSound) {
		
		this.useStemming = useStemming ;
		useExtendOption = useExtend;
		useRmvLongSound = rmvLongSound;
		
		jpiana = new Jpiana();
		
		output = new Result();
		jpiana.init(JPIANA_HOME , 10);
		
		if(useStemming) {
			subExtractor = new PorterStemExtractor();
		}
		
		for(int i=0; i < remainTerm.length; i++) {
			remainTerm[i] = new CharVector();
		}
		
		for(int i=0; i < remainAddTerm.length; i++) {
			remainAddTerm[i] = new AdditionalResult();
		}
	}
	
	public void setInput(char []symbol) throws NxException {
		setInput(symbol, 0, symbol.length, false);
	}
	
	
	public void setInput(char[] symbol, boolean mergeAdditional) throws NxException {
		setInput(symbol, 0, symbol.length, mergeAdditional);
	}
	
	public void setInput(char[] symbol, int start, int length)  throws NxException{
		setInput(symbol, start, length, false);
	}
	
	public void setInput(char []symbol, int start, int length, boolean mergeAdditional) throws NxException {
		this.mergeAdditional = mergeAdditional;
		
		String input = new String(symbol, start, length);
		
		if(mergeAdditional) {
			output = jpiana.analyzeDoc(input);
		} else {
			output = jpiana.analyze(input);
		}
		termCNT = 0;
		remnantCNT = 0;
		compCNT = 0;
		
		remain = output.nTerm;
		remnantRemain = output.nTerm;
		
		compRemain = output.cnNum;
		
		remainTermSize = 0;
		remainAddTermSize = 0;
		isIndexTermInfo = new boolean[output.nTerm];
		// position of each term in the output of next(), -1 when next() skips it
		termPos = new int[output.nTerm];
		for(int i=0, pos=0; i < output.nTerm; i++) {
			boolean given;
			if(isIgnoreSymbol(output.posTag[i], output.input, output.termStart[i], output.termLength[i])) given = false;
			else if(!isIndexTerm(output.posTag[i])) given = output.nTerm == 1;
			else if(hasDot(output.input, output.termStart[i], output.termLength[i])) given = new String(output.input, output.termStart[i], output.termLength[i]).replace("・", "").length() > 0;
			else given = true;
			termPos[i] = given ? pos++ : -1;
		}
		
		if(mergeAdditional) 
			createQ(indexTermQsize);
		else
			createQ(searchTermQsize);
		
		makeRemainAddTerm();

		if(DEBUG) {
			if(output.nTerm > 0) 
				System.out.println(output);
		}		
	}
	
	public boolean isIndexTerm( byte pos) {
		if(pos == (byte)'\u001D' || pos == (byte) '&' ) {return false;}
		if(pos >= (byte)'\u0000' && pos <= (byte)'\u001f') {return true;}
		if(pos >= (byte)'$' && pos <= (byte)'*') {return true;}
		if(pos >= (byte)';' && pos <= (byte)'=') {return true;}
		if(pos == (byte)'I') {return true;}
		
		return false;
	}
	
	public boolean isRemnantTerm(byte pos) {
		if(isIndexTerm(pos)) return false;
		if(pos == (byte) '@')  {return false;}
		
		return true;
	}
	
	public boolean isSuffix(byte pos) {
		if(pos >= (byte)'\u0014' && pos <= (byte)'\u001c') {return true;}
		
		return false;
	}	

	public boolean isPrefix(byte pos) {
		if(pos >= (byte)' ' && pos <= (byte)'#') {return true;}

		return false;
	}
	
	public boolean isTimeUnit(char c) {
		if(c == '年' || c == '月' || c == '日' || c == '時' || c == '分' || c == '秒'  || c == '後'  || c == '前') {
			return true;
		}

		return false;
	}

	public boolean isJosa(byte pos) {
		if(pos >= (byte)'.' && pos <= (byte)'9') {return true;}

		return false;
	}	
	
	public int getNTerm() {

		return output.nTerm;
	}

	private boolean hasDot(char[] term, int start, int len) {
		for(int i=0; i < len; i++) {
			if(term[start+i] == '・') {
				return true;
			}
		}
		
		return false;
	}
	
	private void addRemainTerm(char[] term, int start, int len) {
		if(remainTermSize == maxRemainTermSize) {
			CharVector[] tmp = remainTerm;
			
			maxRemainTermSize <<= 1;

			remainTerm = new CharVector[maxRemainTermSize];

			System.arraycopy(tmp, 0, remainTerm, 0, tmp.length);
			
			for(int i=remainTermSize; i < maxRemainTermSize; i++)  {
				remainTerm[i] = new CharVector();
			}
		}

		remainTerm[remainTermSize].init(term, start, len);
		remainTermSize++;
	}
	 
	public void addRemainAddTerm(char[] term, int start, int len, int from, int to) {
		if(remainAddTermSize == maxRemainAddTermSize) {
			AdditionalResult[] tmp = remainAddTerm;
			
			maxRemainAddTermSize <<= 1;
			
			remainAddTerm = new AdditionalResult[maxRemainAddTermSize];
			
			System.arraycopy(tmp, 0, remainAddTerm, 0, tmp.length);
	
			for(int i=remainAddTermSize; i < maxRemainAddTermSize; i++) {
				remainAddTerm[i] = new AdditionalResult();
			}
		}
		
		remainAddTerm[remainAddTermSize].cv.init(term, start, len);
		remainAddTerm[remainAddTermSize].constitution = new LazyPositiveIntSet();
	
		//constitution (positions in the output of next()) is recorded only when additional terms are not merged
		if(!mergeAdditional) {
			for(int i=from; i <= to; i++) {
				if(termPos[i] >= 0) {
					remainAddTerm[remainAddTermSize].constitution.set(termPos[i]);
				}
			}
		}
	
		remainAddTermSize++;
	}
	
	private boolean getRemainTerm(CharVector result) {
		if(remainTermSize > 0) {
			remainTermSize--;
			
			trimLongSound(result,remainTerm[remainTermSize].vector, remainTerm[remainTermSize].start, remainTerm[remainTermSize].length);
			return true;
		}
		
		return false;
	}
	
	private boolean getRemainAddTerm(AdditionalResult result) {
		if(remainAddTermSize > 0 ) {
			remainAddTermSize--;

			trimLongSound(result.cv, remainAddTerm[remainAddTermSize].cv.vector, remainAddTerm[remainAddTermSize].cv.start, remainAddTerm[remainAddTermSize].cv.length);
			result.constitution = remainAddTerm[remainAddTermSize].constitution;

			return true;
		}
		
		return false;
	}
	
	private void printRemainAddTerm() {
		for(int i=0; i < remainAddTermSize; i++) {
			System.out.print(remainAddTerm[i].cv.toString() + ", ");
		}
	}
	
	private void removeDupAddTerm() {
		printRemainAddTerm();
		
		for(int i=0; i < remainAddTermSize-1;) {
			boolean delete = false;
			
			CharVector cv = remainAddTerm[i].cv;
			
			for(int j=i+1; j < remainAddTermSize;) {
				CharVector cv2 = remainAddTerm[j].cv;
				//remove the term contained in the other one
				if(cv.length >= cv2.length) {
					if(cv.indexOf(cv2, cv.start) > -1) { //substring
						if(remainAddTermSize - j - 1 > 0)
							System.arraycopy(remainAddTerm, j+1, remainAddTerm, j, remainAddTermSize-j-1);
						remainAddTermSize--;
						continue;
					}			
				} else {
					if(cv2.indexOf(cv, cv2.start) > -1) {
						if(remainAddTermSize - i - 1 > 0)
							System.arraycopy(remainAddTerm, i+1, remainAddTerm, i, remainAddTermSize-i-1);
						remainAddTermSize--;
						delete = true;
						break;
					}				
				}
				j++;
			}
			
			if(!delete) i++;
		}
	}
	
	private void makeRemainAddTerm() {
		int i=0;
		indexTermCnt = 0;
		int prevType = 0;
		int type;
		int senCNT = 0;
		
		while(i < output.nTerm) {
			if(isIndexTerm(output.posTag[i])) {
				isIndexTermInfo[i] = true;
				indexTermCnt++;
			} else {
				isIndexTermInfo[i] = false;
			}
			
			if(output.senStart[senCNT] == i) {
				prevType = 0;
				if(output.senStart.length - 1 > senCNT) {
					senCNT += 1;
				}
			}
			
			type = getTermType(output.posTag[i], output.input, output.termStart[i], output.termLength[i]);
			
			//queue runs of terms of the same script to build joined terms
			if(type == KATAKANA) {
				if(termQType != KATAKANA) {
					clearQ();
				}
				putQ(output.input,output.termStart[i], output.termLength[i], i, type);
			} else if(type == KANJI) {
				if(termQType != KANJI) {
					clearQ();
				}
				if(output.termLength[i] == 1) {
					putQ(output.input,output.termStart[i], output.termLength[i], i, type);
				} else {
					if(termQType == KANJI) {
						putQ(output.input,output.termStart[i], output.termLength[i], i, type);
						clearQ();
					}
				}
			} else if(type == HIRAGANA) {
				if(termQType != HIRAGANA) {
					clearQ();
				}
				if(prevType == UNKNOWN || prevType == SPACE || prevType == DOTMARK || prevType == SPLITCHAR  || termQType == HIRAGANA) {
					putQ(output.input,output.termStart[i], output.termLength[i], i, type);
				}
			} else if(type == DOTMARK || type == LONGSOUND) {
				if(termQType != KATAKANA) {
					clearQ();
				}
			} else if (type == SPACE || type == SPLITCHAR)	{//space, split char
				if(termQType != KATAKANA || !mergeAdditional) {
					clearQ();
				}
			} else  {
				clearQ();
			}
			prevType = type;			
			
			if(isIgnoreSymbol(output.posTag[i], output.input, output.termStart[i], output.termLength[i])) {
				i++;
				continue;
			}
			//join the term with following suffixes and time units
			if(output.posTag[i] == '\u000E' && type != KANJI) {
				localCB.init();
				localCB.append(output.input, output.termStart[i], output.termLength[i]);				
				int start = i;

				i++;
				while(i < output.nTerm && (output.posTag[i] == '@' || isSuffix(output.posTag[i]) || isTimeUnit(output.input[output.termStart[i]]))) {
					if(output.posTag[i] == '@') {
						i++;
						continue;
					}
					
					localCB.append(output.input, output.termStart[i], output.termLength[i]);
					char st[];
					st = localCB.toCharArray();
					addRemainAddTerm(st, 0, st.length, start, i);
					
					i++;
				}
				continue;
			} else if( output.posTag[i] == '\u0003') {//join with the following tag 4 terms
				localCB.init();
				localCB.append(output.input, output.termStart[i], output.termLength[i]);
				int start = i;

				for(i=i+1;i<output.nTerm && output.posTag[i] == '\u0004';i++) {
					localCB.append(output.input, output.termStart[i], output.termLength[i]);
					
					char st[];
				    st = localCB.toCharArray();
					addRemainAddTerm(st, 0, st.length, start, i);
				}
				continue;
			} else if(i < output.nTerm -1 && isPrefix(output.posTag[i])) {//prefix + next term
				if(!isIgnoreSymbol(output.posTag[i+1], output.input, output.termStart[i+1], output.termLength[i+1])) {
					char[] cnterm = new char[output.termLength[i] + output.termLength[i+1]];
					
					System.arraycopy(output.input, output.termStart[i], cnterm, 0, output.termLength[i]);
					System.arraycopy(output.input, output.termStart[i+1], cnterm, output.termLength[i], output.termLength[i+1]);
					
					addRemainAddTerm(cnterm,0,cnterm.length, i, i+1);
				}
			} else if(i > 0 && isSuffix(output.posTag[i]))  { //previous term + suffix
				if(!isIgnoreSymbol(output.posTag[i-1], output.input, output.termStart[i-1], output.termLength[i-1])) {
					char[] cnterm = new char[output.termLength[i-1] + output.termLength[i]];

					System.arraycopy(output.input, output.termStart[i-1], cnterm, 0, output.termLength[i-1]);
					System.arraycopy(output.input, output.termStart[i], cnterm, output.termLength[i-1], output.termLength[i]);
					
					addRemainAddTerm(cnterm,0, cnterm.length, i-1, i);
				}
			}
			i++;
		}

		clearQ();
		
		//compound nouns found by the analyzer
		while(compRemain > 0) {
			addRemainAddTerm(output.input, output.cnStart[compCNT], output.cnLen[compCNT], output.cnMorphStart[compCNT], output.cnMorphEnd[compCNT]);
			compCNT++;
			compRemain--;
		}
	}
	
	private CharVector setRemainTerm(char[] term, int start, int len) {
		int sidx = start;
		int eidx = start;
		char[] tmp = new char[len];
		int tmpidx = 0;

		int startIndex = remainTermSize;
		
		for(;eidx < start+len;eidx++) {
			if(term[eidx] == '・') {
				if(eidx > sidx) {
					addRemainTerm(term, sidx, eidx-sidx);
				}
				
				sidx = eidx + 1;
			} else {
				tmp[tmpidx++] = term[eidx];
			}
		}
		
		if(eidx > sidx) {
			addRemainTerm(term, sidx, eidx-sidx);
		}
		
		if(remainTermSize - startIndex > 2) {
			int size = remainTermSize -1;
			for(int i=startIndex; i < size; i++) {
				char[] cnterm = new char[remainTerm[i].length + remainTerm[i+1].length];

				System.arraycopy(remainTerm[i].vector, remainTerm[i].start, cnterm, 0, remainTerm[i].length);
				System.arraycopy(remainTerm[i+1].vector, remainTerm[i+1].start, cnterm, remainTerm[i].length,remainTerm[i+1].length);
				
				addRemainTerm(cnterm, 0, cnterm.length);
			}
		}
		
		if(tmpidx == 0) return null;
		
		return new CharVector(tmp, 0, tmpidx);
	}
	
	private boolean isDot(char c) {
		if(c == '・') {
			return true;
		}
		
		return false;
	}
	
	private boolean isLongSound(char c) {
		if(c == 'ー' || c == '-') {
			return true;
		}
		return false;
	}
	
	private boolean isSplitSymbol(char c) {
		if(c == ',' || c == '.' || c == 'の' || c == 'と') {
			return true;
		}
		return false;
	}
	
	private boolean isIgnoreSymbol(byte tag, char[] term, int start, int len) {
		if(len > 1) return false;
		
		char c = term[start];
		
		if(tag == '<') {
			if(c == '・' || c == '\"' || c == '\'' || c == ',' || c == '-'
					|| c == '.' || c == '/' || c == ':' || c == ';' || c == '<'
						|| c == '>' || c == '?' || c == '!' || c== '~' || c == '=' ){
				return true;
			} else return false;
		} else if(tag >= '>' && tag <='B') { 
			return true;
		} else if(tag == 'I') {
			if(c == 'ー')return true;
		}
		
		return false;
	}
	
	@Override
	public boolean next(CharVector result) throws NxException {
		if(remain > 0) {
			if(isIgnoreSymbol(output.posTag[termCNT], output.input, output.termStart[termCNT], output.termLength[termCNT])) {
				termCNT++;
				remain--;
				return next(result);
			}

			if(isIndexTerm(output.posTag[termCNT])) {
				if(hasDot(output.input, output.termStart[termCNT], output.termLength[termCNT])) {
					if(output.termLength[termCNT] > 1) {
						CharVector cv = setRemainTerm(output.input, output.termStart[termCNT], output.termLength[termCNT]);
						
						termCNT++;
						remain--;
						
						if(cv != null) {
							trimLongSound(result, cv.vector, cv.start, cv.length);
							return true;
						}
					} else {
						termCNT++;
						remain--;
					}
					
					return next(result);
				} else {
					trimLongSound(result, output.input, output.termStart[termCNT], output.termLength[termCNT]);
				
					termCNT++;
					remain--;
				
					return true;
				}
			} else {
				if(termCNT == 0 && remain == 1) { //a single non-index term is still returned
					trimLongSound(result, output.input, output.termStart[termCNT], output.termLength[termCNT]);

					termCNT++;
					remain--;

					return true;
				} else {
					termCNT++;
					remain--;
				
					return next(result);				
				}
			}			
		} else if(remainTermSize > 0) {
			return getRemainTerm(result);
		} else if((mergeAdditional || useExtendOption)  && (compRemain > 0 || remainAddTermSize > 0)) {
			//additional term
			if(remainAddTermSize > 0) {
				AdditionalResult addResult = new AdditionalResult();
				
				if(getRemainAddTerm(addResult)) {
					trimLongSound(result, addResult.cv.vector, addResult.cv.start, addResult.cv.length);
					return true;
				}
			}
			
			{// complex Noun
				trimLongSound(result, output.input, output.cnStart[compCNT], output.cnLen[compCNT]);
				
				compCNT++;
				compRemain--;
				
				return true;
			}
		} else {
			return false;
		}	
	}
	
	@Override
	public boolean nextAdditional(AdditionalResult result)
			throws NxException {
		if(!mergeAdditional && !useExtendOption) {
			if(remainAddTermSize > 0) {
				getRemainAddTerm(result);
				return true;			
			} else if(compRemain > 0) {
				trimLongSound(result.cv, output.input, output.cnStart[compCNT], output.cnLen[compCNT]);
			
				for(int i=output.cnStart[compCNT];i<output.cnStart[compCNT] + output.cnLen[compCNT]; i++) {
					if(isIndexTermInfo[i]) {
						result.constitution.set(i);
					}
				}
				compCNT++;
				compRemain--;
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override	
	public boolean useAdditional() {
		return !mergeAdditional;
	}
	
	@Override
	public boolean nextRemnant(CharVector result) throws NxException {
		if(remnantRemain > 0) {
			if(isIgnoreSymbol(output.posTag[remnantCNT], output.input, output.termStart[remnantCNT], output.termLength[remnantCNT]) ){
				remnantCNT++;
				remnantRemain--;
				return nextRemnant(result);
			}
			if(isRemnantTerm(output.posTag[remnantCNT] )) {
				trimLongSound(result, output.input, output.termStart[remnantCNT], output.termLength[remnantCNT]);
			
				remnantCNT++;
				remnantRemain--;
			
				return true;
			} else {
				remnantCNT++;
				remnantRemain--;
				
				return nextRemnant(result);
			}
		}
		return false;
	}

	public boolean updateUserDic(String userDicStr) throws IOException {
		UserDic.compileDic(new StringReader(userDicStr), JPIANA_HOME + "/data/userdic.dcd" , JPIANA_HOME);
		return jpiana.reloadSysUserDics();
	}

	public boolean updateUserCnDic(String userCnDicStr) throws IOException {
		CNDic.compileDic2(new StringReader(userCnDicStr), JPIANA_HOME + "/data/cndic.dcd" , JPIANA_HOME);
		return jpiana.reloadCNDic();
	}

	@Override
	public void close() {
		jpiana.fine();			
	}
	
	private void trimLongSound(CharVector result, char[] src, int start, int len) {
		if(len > 1 && useRmvLongSound && src[start+len-1] == 'ー') {
			result.init(src, start, len-1);
		} else {
			result.init(src,start,len);
		}		
	}
	
	public int getTermType(byte tag, char[] term, int start, int len) {
		if(isDot(term[start]))
			return DOTMARK;
		else if(isLongSound(term[start])) 
			return LONGSOUND;
		else if(isSplitSymbol(term[start]))
			return SPLITCHAR;
		else if(isIgnoreSymbol(tag, term, start, len)) {
			return SPACE;
		} else if(JapaneseUtil.isKanji(term[start])) {
			for(int i=1;i< len;i++) {
				if(!JapaneseUtil.isKanji(term[start+i])) {
					return MIXTURE;
				}
			}
			return KANJI;
		} else if(JapaneseUtil.isKatakana(term[start])) {
			for(int i=1;i< len;i++) {
				if(!JapaneseUtil.isKatakana(term[start+i])) {
					return MIXTURE;
				}
			}
			return KATAKANA;
		} else if(JapaneseUtil.isHiragana(term[start])) {
			for(int i=1;i< len;i++) {
				if(!JapaneseUtil.isHiragana(term[start+i])) {
					return MIXTURE;
				}
			}
			return HIRAGANA;
		} else if(JapaneseUtil.isAlpha(term[start]) || term[start] == '&') {
			for(int i=1;i< len;i++) {
				if(!JapaneseUtil.isAlpha(term[start+i])) {   return MIXTURE; }
			}

			return ALPHABET;
		} else if(JapaneseUtil.isNum(term[start])) {
			for(int i=1;i< len;i++) {
				if(!JapaneseUtil.isNum(term[start+i])) {
					return MIXTURE;
				}
			}

			return NUM;
		}
		
		return UNKNOWN;		
	}
	
	public static void extractFile(TermExtractor extractor, String infile, String outfile, boolean mergeAdditional)
			throws IOException, NxException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(infile),"utf8"));
		try {
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outfile), "utf8"));
		try {
		
		CharVector result = new CharVector();
		while(true) {
			String line = br.readLine();
			
			if(line == null) break;
			if(line.equals("") || line.charAt(0) == '#') {
				continue;
			}
			
			line = SymbolMapManager.getInstance().getSymbolMap(true, false, true, false, false).get(line);
			extractor.setInput(line.toCharArray(), mergeAdditional);
			
			bw.write(line);
			bw.write(" = \nIndex = [");
			while(extractor.next(result)) {
				bw.write(result.vector, result.start, result.length);
				bw.write(',');
			}
			
			bw.write("]\nRemnant = [");
			while(extractor.nextRemnant(result)) {
				bw.write(result.vector, result.start, result.length);
				bw.write(',');
			}
			
			bw.write("]\nAddition = [");
			AdditionalResult addResult = new AdditionalResult();
			while(extractor.nextAdditional(addResult)) {
				bw.write(addResult.cv.vector, addResult.cv.start, addResult.cv.length);
				bw.write(',');
			}
			bw.write("]\n");
		}
		
		} finally {
			bw.close();
		}
		} finally {
			br.close();
		}
	}
	
	public static void extractString(TermExtractor extractor, String input, boolean mergeAdditional) throws NxException {
		input = SymbolMapManager.getInstance().getSymbolMap(true, false, true, false, false).get(input);
		extractor.setInput(input.toCharArray(),mergeAdditional);

		CharVector result = new CharVector();

		int num = 0;
		System.out.println("Index Term : ");		
		while(extractor.next(result)) {
			System.out.println("[" + new String(result.vector, result.start, result.length) + "]");
			num++;
		}
		System.out.println("Remnant Term : ");
		while(extractor.nextRemnant(result)) {
			System.out.println("[" + new String(result.vector, result.start, result.length) + "]");
		}
		System.out.println("Additional Term : ");
		AdditionalResult addResult = new AdditionalResult();
		while(extractor.nextAdditional(addResult)) {
			System.out.println("[" + new String(addResult.cv.vector, addResult.cv.start, addResult.cv.length) + "]");
		}
	}
	public static void main(String[] args) throws NxException, IOException {
		String input = "J\u30fbS\u30fb\u30df\u30eb \u30a4\u30bf\u30a4\u30a4\u30bf\u30a4\u75c5 i am a boy.";
		DEBUG = true;
		TermExtractorPool pool = TermExtractorPool.getPool("japanese_extend", "");
		TermExtractor extractor = pool.acquireExtractor();
		if(!input.equals("")) extractString(extractor, input, false);
		if(args.length == 2) {
			System.out.println("########### INDEX RESULT #############");
			extractFile(extractor, args[0], args[1], true);
		}
		
		pool.releaseExtractor(extractor);
	}
}
