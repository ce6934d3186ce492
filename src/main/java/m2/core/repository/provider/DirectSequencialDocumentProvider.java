/*
 * Walks a contiguous run of repository document ids, from the first id up to but not including the
 * end id, loading each from the repository file. The one-argument constructor covers every
 * document from 0 to the repository's docNumber(); each next() call returns the document at the
 * cursor and advances it by one.
 */
package m2.core.repository.provider;

import aiur.nexus.common.NxException;

import m2.core.repository.RepositoryFile;
import m2.core.repository.document.Document;

public class DirectSequencialDocumentProvider implements SequencialDocumentProvider {
	private final RepositoryFile repository;
	private final int from;
	private final int to;
	private int current;

	public DirectSequencialDocumentProvider(RepositoryFile repository) {
		this(repository, 0, repository.docNumber());
	}

	public DirectSequencialDocumentProvider(RepositoryFile repository, int from, int to) {
		this.repository = repository;
		this.from = from;
		this.current = from;
		this.to = to;
	}

	public int size() {
		return to - from;
	}

	public int firstDocID() {
		return from;
	}

	public Document next() throws NxException {
		try {
			return repository.getDocument(current++);
		} catch (NxException e) {
			throw new NxException("DirectSequencialDocumentProvider", "[ERROR] next document",
					"Cannot get next document : " + current, e);
		}
	}
}
