package m2.context.msg.protocol.repository;

/**
 * A search result page chosen by document id, with the first and last document id shown (the
 * bounds of the next request for the previous or next page).
 */
public class RepositorySubReqT extends RepositoryReqT {
	private final int currStartDocId;
	private final int currEndDocId;

	public RepositorySubReqT(RepositoryReqT req, int currStartDocId, int currEndDocId) {
		super(req.query(), req.getTotalResultCount(), req.getResultCountMethod(), req.getDocumentReq(), req
				.getGroupResults(), req.getWeights());
		this.currStartDocId = currStartDocId;
		this.currEndDocId = currEndDocId;
	}

	public int getCurrStartDocId() {
		return currStartDocId;
	}

	public int getCurrEndDocId() {
		return currEndDocId;
	}
}
