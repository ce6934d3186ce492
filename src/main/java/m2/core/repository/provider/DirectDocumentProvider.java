/*
 * Serves repository documents in the order of a given list of document ids, fetching each from the
 * repository file on demand. Each next() call consumes one list entry and remembers its id, so
 * getDocumentId() names the document just returned; size is fixed from the list at construction.
 */
package m2.core.repository.provider;

import aiur.nexus.common.NxException;

import m2.core.repository.RepositoryFile;
import m2.core.repository.document.Document;
import m2.core.structure.IntList;

public class DirectDocumentProvider implements DocumentProvider {
	private final RepositoryFile repository;
	private final IntList list;
	private final int size;
	private int currentId;
	private int index;

	public DirectDocumentProvider(RepositoryFile repository, IntList list) {
		this.repository = repository;
		this.list = list;
		this.size = list.size();
		this.index = 0;
	}

	public int size() {
		return size;
	}

	public int getDocumentId() {
		return currentId;
	}

	public Document next() throws NxException {
		try {
			currentId = list.get(index++);
			return repository.getDocument(currentId);
		} catch (NxException e) {
			throw new NxException("DirectDocumentProvider", "[ERROR] next document", "Cannot get next document : " + currentId,
					e);
		}
	}
}
