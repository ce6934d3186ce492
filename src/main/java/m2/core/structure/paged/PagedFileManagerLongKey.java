/*
 * Same contract as the int-keyed manager, but pages are loaded and released by long id.
 */
package m2.core.structure.paged;

import aiur.nexus.common.NxException;

public interface PagedFileManagerLongKey
	extends
		Reduceable {
	public PagedObject loadPage(long id) throws NxException;
	public void releasePage(long id, PagedObject page) throws NxException;
	public String getName();
}
