/*
 * Contract for reading a contiguous run of documents in id order, starting at firstDocID.
 */
package m2.core.repository.provider;

import aiur.nexus.common.NxException;

import m2.core.repository.document.Document;

public interface SequencialDocumentProvider {
	public int size();

	public int firstDocID();

	public Document next() throws NxException;
}
