/*
 * Reads documents one after another from a stream, pairing each with the next id from a list, so
 * the stream must hold documents in list order. After size documents next() returns null; before
 * the first call getDocumentId() yields 0.
 */
package m2.core.repository.provider;

import aiur.nexus.common.NxException;

import java.io.InputStream;

import m2.core.repository.document.Document;
import m2.core.structure.IntList;

public class MirrorDocumentProvider implements DocumentProvider {
	private InputStream is;
	private final IntList list;
	private final int size;
	private int currentId;
	private int index;

	public MirrorDocumentProvider(IntList list, InputStream is) {
		this.is = is;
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
		if (index < size) {
			currentId = list.get(index++);
			return Document.readFrom(is);
		}
		return null;
	}
}
