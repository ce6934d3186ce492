/*
 * Wraps a Jpiana analysis result as a MorphResult cursor. The constructor copies the term tags,
 * starts and lengths into its own arrays. next advances termPosition, which the span and tag
 * getters read. Tag names come from folding the Jpiana tag ids into seven groups, labelled in
 * Korean or English.
 */
package m2.core.index.morpher.japanese;

import com.diquest.jpiana.analyze.Result;

import java.util.Locale;

import m2.core.index.morpher.MorphResult;

public class JpianaMorphResult implements MorphResult{
	/**
	 * Parallel label tables indexed by the 0 to 6 result of mapTag.
	 */
	private static String[] koTag = new String[]{"명사","동사","형용사","감동사","알파벳","미정의","비명사"};
	private static String[] enTag = new String[]{"Noun","Verb","Adjective", "Exclamation", "Alphabets", "Unknown", "Non-Noun"};
	
	private int nTerm;
	private int[] termTag;
	private int[] termStart;
	private int[] termLength;
	int termPosition;
	
	public JpianaMorphResult(Result result){
		nTerm = result.nTerm;
		
		termTag = new int[nTerm];
		termStart = new int[nTerm];
		termLength = new int[nTerm];
		
		for(int i = 0; i< nTerm ;i++){
			termTag[i] = result.posTag[i];
			termStart[i] = result.termStart[i];
			termLength[i] = result.termLength[i];
		}
		
		// Starts before the first term, so getters called before next index -1 and throw.
		termPosition = -1;
	}
	
	@Override
	public int getLeft() {
		return termStart[termPosition];
	}

	// Maps a Jpiana POS tag id to an index into koTag/enTag
	private static int mapTag(int id){
		// For example, id 37 gives 1, which is "Verb" in English; any id outside the listed
		// ranges, such as 8, gives 6.
		if ((0<= id && id <= 7) || (10<= id && id <= 16) || (20<= id && id <= 31)){ return 0; }
		else if (36<= id && id <= 38){ return 1; }
		else if (39<= id && id <= 41){ return 2; }
		else if (id == 59){ return 3; }
		else if (id == 61){ return 4; }
		else if (id == 73){ return 5; }
		else{ return 6; }
	}
	
	@Override
	public String getLocalTagName(int tag, Locale locale) {
		String language = locale.getLanguage();
		// Only a "ko" language gets Korean labels; every other locale falls back to English.
		if ("ko".equalsIgnoreCase(language)) {
			return koTag[mapTag(tag)];
		}
		else {
			return enTag[mapTag(tag)];
		}

	}

	@Override
	public int getMajorTag() {
		return termTag[termPosition];
	}

	@Override
	public int[] getMinorTags() {
		return new int[0];
	}

	@Override
	public int getRight() {
		return termStart[termPosition] + termLength[termPosition];
	}

	@Override
	public String getTagName(int tag) {
		return getLocalTagName(tag, Locale.KOREAN);
	}

	@Override
	public boolean next() {
		// Returns false without moving once the last term is reached, so later getters still read
		// the last term.
		if( termPosition +1 < nTerm ){
			termPosition++;
			return true;
		}else{
			return false;
		}
	}

	@Override
	public int getTermCount(){
		return nTerm;
	}

}
