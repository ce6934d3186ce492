package m2.core.dbwatcher.filter;

/**
 * Names a file and the cells of fieldSet that receive its text,
 * fieldSet[docPosition][fieldPosition], and the metadata the external filter reads from it,
 * fieldSet[docPosition][metaFieldPosition] when that index is 0 or more.
 */
public class FileFilteringInfo {
	public int docPosition;
	public int fieldPosition;
	public int metaFieldPosition;
	public String filename;

	public FileFilteringInfo(
			int docPosition,
			int fieldPosition,
			int metaFieldPosition,
			String filename) {
		this.docPosition = docPosition;
		this.fieldPosition = fieldPosition;
		this.metaFieldPosition = metaFieldPosition;
		this.filename = filename;
	}
}
