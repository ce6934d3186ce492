/*
 * Contract for loading a page by int id and releasing it back, plus a name and the inherited
 * reduce.
 */
package m2.core.structure.paged;

import aiur.nexus.common.NxException;

public interface PagedFileManager
	extends
		Reduceable {
	public PagedObject loadPage(int id) throws NxException;
	public void releasePage(int id, PagedObject page) throws NxException;
	public String getName();
}
