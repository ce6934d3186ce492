/*
 * Contract for stepping through documents one at a time, reporting the current document's id.
 */
package m2.core.repository.provider;

import aiur.nexus.common.NxException;

import m2.core.repository.document.Document;

public interface DocumentProvider {
	public int size();

	public int getDocumentId();

	public Document next() throws NxException;
}
