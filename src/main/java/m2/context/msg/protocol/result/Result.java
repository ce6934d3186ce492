package m2.context.msg.protocol.result;

/**
 * What a search returns: the fields of each found document (document, field, chars), the total
 * count and how it was found (81 exact, 82 estimated), and the group results.
 */
public class Result {
	private int errorCode;
	private int totalResultSize;
	private byte resultOption;
	private char[][][] resultDocument;
	private int resultFieldSize;
	private GroupResult[] groupResult;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getTotalResultSize() {
		return totalResultSize;
	}

	public void setTotalResultSize(int totalResultSize) {
		this.totalResultSize = totalResultSize;
	}

	public byte getResultOption() {
		return resultOption;
	}

	public void setResultOption(byte resultOption) {
		this.resultOption = resultOption;
	}

	public char[][][] getResultDocument() {
		return resultDocument;
	}

	public void setResultDocument(char[][][] resultDocument) {
		this.resultDocument = resultDocument;
	}

	public int getResultFieldSize() {
		return resultFieldSize;
	}

	public void setResultFieldSize(int resultFieldSize) {
		this.resultFieldSize = resultFieldSize;
	}

	public GroupResult[] getGroupResult() {
		return groupResult;
	}

	public void setGroupResult(GroupResult[] groupResult) {
		this.groupResult = groupResult;
	}
}
