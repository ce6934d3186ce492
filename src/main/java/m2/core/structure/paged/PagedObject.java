/*
 * Pages handled by the file managers only have to report a size.
 */
package m2.core.structure.paged;

public interface PagedObject {
	int size();
}
