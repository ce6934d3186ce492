/*
 * Cursor over analyzed terms; call next before reading each term's span, from getLeft up to
 * getRight, and its tags.
 */
package m2.core.index.morpher;

import java.util.Locale;

public interface MorphResult {
	
	public int getTermCount();

	boolean next();
	
	int getLeft();
	
	int getRight();
	
	int getMajorTag();
	
	int[] getMinorTags();
	
	String getTagName(int tag);
	
	String getLocalTagName(int tag, Locale locale);

}
