package m2.context.msg.protocol.repository;

import java.util.ArrayList;
import java.util.List;

import aiur.forge.util.vector.CharVector;
import m2.context.msg.protocol.query.SelectSet;

/**
 * What the repository needs to return the found documents: their ids, the select list, the
 * search options, and per select field the keywords to highlight (the search indexes add them
 * while the where list is evaluated, at most the highlight threshold each) and the symbol map
 * options of the indexes that matched the field.
 */
public class DocumentReq {
	private int highlightThreshold = 10;
	private SelectSet[] selectSet = new SelectSet[0];
	private boolean synonymExtend;
	private boolean stopwordExtend;
	private boolean usePercentage;
	private boolean bannedWordExtend;
	private boolean phraseExact;
	private boolean[][] symbolMapOptions;
	private int[] docIDs = new int[0];
	private List<char[]>[] keywords = newLists(0);
	private List<char[]>[] extKeywords = newLists(0);

	@SuppressWarnings("unchecked")
	private static List<char[]>[] newLists(int n) {
		List<char[]>[] lists = new List[n];
		for (int i = 0; i < n; i++) {
			lists[i] = new ArrayList<char[]>();
		}
		return lists;
	}

	public void setHighlightThreshold(int highlightThreshold) {
		this.highlightThreshold = highlightThreshold;
	}

	public SelectSet[] getSelectSet() {
		return selectSet;
	}

	public void setSelectSet(SelectSet[] selectSet) {
		this.selectSet = selectSet;
		this.keywords = newLists(selectSet.length);
		this.extKeywords = newLists(selectSet.length);
	}

	public boolean isSynonymExtend() {
		return synonymExtend;
	}

	public void setSynonymExtend(boolean synonymExtend) {
		this.synonymExtend = synonymExtend;
	}

	public boolean isStopwordExtend() {
		return stopwordExtend;
	}

	public void setStopwordExtend(boolean stopwordExtend) {
		this.stopwordExtend = stopwordExtend;
	}

	public boolean isUsePercentage() {
		return usePercentage;
	}

	public void setUsePercentage(boolean usePercentage) {
		this.usePercentage = usePercentage;
	}

	public boolean isBannedWordExtend() {
		return bannedWordExtend;
	}

	public void setBannedWordExtend(boolean bannedWordExtend) {
		this.bannedWordExtend = bannedWordExtend;
	}

	public boolean isPhraseExact() {
		return phraseExact;
	}

	public void setPhraseExact(boolean phraseExact) {
		this.phraseExact = phraseExact;
	}

	/** one row per select field, one column per SymbolMapManager.Option; may be null */
	public boolean[][] getSymbolMapOptions() {
		return symbolMapOptions;
	}

	public void setSymbolMapOptions(boolean[][] symbolMapOptions) {
		this.symbolMapOptions = symbolMapOptions;
	}

	public void orSymbolMapOptions(int select, int option, boolean on) {
		symbolMapOptions[select][option] |= on;
	}

	public int[] getDocIDs() {
		return docIDs;
	}

	public void setDocIDs(int[] docIDs) {
		this.docIDs = docIDs;
	}

	public void addKeywords(int select, char[] keyword) {
		add(keywords[select], keyword.clone());
	}

	public void addKeywords(int select, CharVector keyword) {
		add(keywords[select], toChars(keyword));
	}

	/** keywords found through synonyms */
	public void addExtKeywords(int select, CharVector keyword) {
		add(extKeywords[select], toChars(keyword));
	}

	private void add(List<char[]> list, char[] keyword) {
		if (list.size() < highlightThreshold) {
			list.add(keyword);
		}
	}

	private static char[] toChars(CharVector cv) {
		char[] chars = new char[cv.length];
		System.arraycopy(cv.vector, cv.start, chars, 0, cv.length);
		return chars;
	}

	/** the highlight keywords, by select position */
	public char[][][] getKeywords() {
		return toArray(keywords);
	}

	/** the synonym keywords, by select position */
	public char[][][] getExtKeywords() {
		return toArray(extKeywords);
	}

	private static char[][][] toArray(List<char[]>[] lists) {
		char[][][] result = new char[lists.length][][];
		for (int i = 0; i < lists.length; i++) {
			result[i] = lists[i].toArray(new char[lists[i].size()][]);
		}
		return result;
	}
}
