/*
 * Holds, with getters only, the document ids found for one index key and a total result count kept
 * apart from the array's length.
 */
package m2.core.index.search;

/** 
 * 한 색인키에 대한 검색결과를 담는 객체
 *
 */
public class IndexKeyDocsResult {
	
	
	private int totalResultSize;
	private int[] docIds;
	
	public IndexKeyDocsResult(int[] docIds, int totalResultSize) {
		super();
		this.docIds = docIds;
		this.totalResultSize = totalResultSize;
	}
	
	public int[] getDocIds() {
		return docIds;
	}
	
	public int getTotalResultSize() {
		return totalResultSize;
	}

}
