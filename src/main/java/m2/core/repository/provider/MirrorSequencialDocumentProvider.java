/*
 * Reads a fixed count of consecutive documents from a stream and reports the id of the first;
 * after size calls next() returns null without touching the stream. The stream is read in one pass
 * and never rewound.
 */
package m2.core.repository.provider;

import aiur.nexus.common.NxException;

import java.io.InputStream;

import m2.core.repository.document.Document;

public class MirrorSequencialDocumentProvider implements SequencialDocumentProvider {
	private InputStream is;
	private int size;
	private int firstDocID;
	private int current;

	public MirrorSequencialDocumentProvider(int firstDocID, int size, InputStream is) {
		this.firstDocID = firstDocID;
		this.size = size;
		this.is = is;
		this.current = 0;
	}

	public int firstDocID() {
		return firstDocID;
	}

	public Document next() throws NxException {
		if (current++ < size)
			return Document.readFrom(is);
		else
			return null;
	}

	public int size() {
		return size;
	}
}
