/*
 * Analyzers are opened before analyze and closed to free resources; analyze covers length chars
 * from offset.
 */
package m2.core.index.morpher;

public interface MorphAnalyzer {
	void open();
	
	void close();
	
	MorphResult analyze(char[] contents, int offset, int length);
}
