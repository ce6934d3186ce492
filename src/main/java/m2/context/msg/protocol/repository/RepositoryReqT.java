package m2.context.msg.protocol.repository;

import m2.context.msg.protocol.query.Query;
import m2.context.msg.protocol.result.GroupResult;

/**
 * A search result handed to the repository: the documents to fetch (in the DocumentReq) with
 * their weights, the total count and how it was found (81 exact, 82 estimated), and the group
 * results.
 */
public class RepositoryReqT {
	public static final byte COUNT_EXACT = 81;
	public static final byte COUNT_ESTIMATED = 82;

	private final Query query;
	private final int totalResultCount;
	private final byte resultCountMethod;
	private final DocumentReq documentReq;
	private final GroupResult[] groupResults;
	private final int[] weights;

	public RepositoryReqT(Query query, int totalResultCount, byte resultCountMethod, DocumentReq documentReq,
			GroupResult[] groupResults, int[] weights) {
		this.query = query;
		this.totalResultCount = totalResultCount;
		this.resultCountMethod = resultCountMethod;
		this.documentReq = documentReq;
		this.groupResults = groupResults;
		this.weights = weights;
	}

	Query query() {
		return query;
	}

	public DocumentReq getDocumentReq() {
		return documentReq;
	}

	public char[] getStartTag() {
		return query.getStartTag();
	}

	public char[] getEndTag() {
		return query.getEndTag();
	}

	public int[] getWeights() {
		return weights;
	}

	public int getTotalResultCount() {
		return totalResultCount;
	}

	public byte getResultCountMethod() {
		return resultCountMethod;
	}

	public GroupResult[] getGroupResults() {
		return groupResults;
	}
}
