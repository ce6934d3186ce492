/*
 * Applies one mirror synchronization batch to a RepositoryService in a fixed order: new documents,
 * then updated documents, then deletions, each read from a MirrorSyncInfoFile. The three phases
 * fill one RepositoryTimestamp with the run's start and end time, the document-ID range produced
 * by the additions, and the IDs touched by updates and deletions. With ignoreError set, a document
 * whose provider read throws is logged, counted and skipped; otherwise the first such failure
 * aborts the run.
 */
package m2.core.repository;

import aiur.nexus.common.NxException;

import java.io.IOException;

import m2.core.repository.document.Document;
import m2.core.repository.provider.DocumentProvider;
import m2.core.repository.provider.SequencialDocumentProvider;
import m2.core.repository.timestamp.RepositoryTimestamp;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.service.index.MirrorSyncInfoFile;
import m2.core.structure.IntList;

public class MirrorRepositoryUpdater {

    private final RepositoryService service;
    private final DocumentSchema schema;
    private final FieldSetting[] fieldSetting;
    private final MirrorSyncInfoFile syncInfoFile;
    /**
     * Covers only failures of provider.next(); exceptions from the service calls always propagate.
     */
    private final boolean ignoreError;

    public MirrorRepositoryUpdater(RepositoryService service, MirrorSyncInfoFile syncInfoFile, boolean ignoreError) {
	this.service = service;
	schema = service.getSchema();
	fieldSetting = schema.getFields();
	this.ignoreError = ignoreError;
	this.syncInfoFile = syncInfoFile;
    }

    /**
     * A failure in any phase is rethrown wrapped, leaving endTime unset and the later phases
     * unrun, while earlier phases stay applied. The total error count is only printed, not
     * returned.
     */
    public RepositoryTimestamp updateRepository() throws NxException {
	int error = 0;
	RepositoryTimestamp stamp = new RepositoryTimestamp();
	stamp.startTime = System.currentTimeMillis();

	try {
	    error += addDocumentFromDirectory(syncInfoFile, stamp);
	    error += updateDocumentFromDirectory(syncInfoFile, stamp);
	    error += deleteDocumentFromDirectory(syncInfoFile, stamp);
	} catch (NxException e) {
	    throw new NxException("MirrorRepositoryUpdater", "[ERROR] update repository", "Cannot update repository.", e);
	}

	stamp.endTime = System.currentTimeMillis();

	if (error != 0) {
	    System.out.println(new StringBuilder("Error found : ").append(error).append(".").toString());
	} else {
	    System.out.println("Error not found.");
	}

	return stamp;
    }

    /**
     * The last document ID read before and after the loop brackets, in the stamp, the IDs created
     * by this batch.
     */
    private int addDocumentFromDirectory(MirrorSyncInfoFile syncInfoFile, RepositoryTimestamp stamp) throws NxException {
	stamp.addStartDocId = service.getLastDocumentId();

	int count = 0;
	int error = 0;

	SequencialDocumentProvider provider = null;

	try {
	    provider = syncInfoFile.getAddDocs();
	} catch (IOException ioe) {
	    throw new NxException("MirrorRepositoryUpdater", "[ERROR] add documents", "Cannot get document provider to add.", ioe);
	}

	while (true) {
	    Document d;
	    try {
		// After a skipped failure the loop asks the provider for the next document again; null
		// ends the phase.
		d = provider.next();
	    } catch (NxException e) {
		if (ignoreError) {
		    System.out.println(e);
		    error++;
		    continue;
		} else {
		    throw e;
		}
	    }

	    if (d == null) {
		break;
	    }

	    // Each added document is completed against the schema's field settings before it is
	    // stored.
	    d.complete(fieldSetting);
	    service.addDocument(d);
	    count++;

	    // Progress is printed every 10000 documents, e.g. at 10000 and 20000.
	    if (count % 10000 == 0) {
		System.out.println(new StringBuilder("Repository Update[Insert] : ").append(count).append(" documents processed.").toString());
	    }
	}
	System.out.println(new StringBuilder("Repository Update completed : ").append(count).append(" documents.").toString());
	stamp.addEndDocId = service.getLastDocumentId();

	return error;
    }

    private int updateDocumentFromDirectory(MirrorSyncInfoFile syncInfoFile, RepositoryTimestamp stamp) throws NxException {
	IntList updatedDocs = new IntList();
	int error = 0;
	int count = 0;

	DocumentProvider provider;

	try {
	    provider = syncInfoFile.getUpdatedDocs();
	} catch (IOException ioe) {
	    throw new NxException("MirrorRepositoryUpdater", "[ERROR] update documents", "Cannot get document provider to update.", ioe);
	}

	while (true) {
	    Document d;
	    try {
		d = provider.next();
	    } catch (NxException e) {
		if (ignoreError) {
		    System.out.println(e);
		    error++;
		    continue;
		} else {
		    throw e;
		}
	    }

	    if (d == null) {
		break;
	    }

	    // Only non-negative IDs returned by the service are recorded. A document for which the
	    // service returns a negative ID is counted as processed but not listed as updated.
	    int docId = service.updateDocument(d);

	    if (docId >= 0) {
		updatedDocs.add(docId);
	    }

	    count++;

	    if (count % 10000 == 0) {
		System.out.println(new StringBuilder("Repository Update[Update] : ").append(count).append(" documents processed.").toString());
	    }
	}

	stamp.updatedDocs = updatedDocs;

	return error;
    }

    /**
     * Deletes every ID on the sync file's list, in list order, and stores that same list in the
     * stamp. This phase counts no errors, so it returns 0.
     */
    private int deleteDocumentFromDirectory(MirrorSyncInfoFile syncInfoFile, RepositoryTimestamp stamp) throws NxException {
	int error = 0;
	int count = 0;

	IntList deletedDocs;

	try {
	    deletedDocs = syncInfoFile.getDeleteDocs();
	} catch (IOException ioe) {
	    throw new NxException("MirrorRepositoryUpdater", "[ERROR] delete documents", "Cannot read deleted document list from mirror sync information file.", ioe);
	}

	for (; count < deletedDocs.size(); count++) {
	    service.deleteDocument(deletedDocs.get(count));
	}

	stamp.deletedDocs = deletedDocs;

	return error;
    }
}
