/*
 * Writes the batch of changes a mirror index applies. It finds the local repository's changes
 * after the index's last sync time and writes the added documents, the updated IDs with their
 * documents, and the deleted IDs through a write-mode MirrorSyncInfoFile. It returns that file's
 * name or null. Unlike the local synchronizer it does not move the index's sync time.
 */
package m2.core.service.index;

import aiur.nexus.common.NxException;

import java.io.IOException;

import m2.context.setting.collection.CollectionSetting;
import m2.core.repository.RepositoryService;
import m2.core.repository.provider.DocumentProvider;
import m2.core.repository.provider.SequencialDocumentProvider;
import m2.core.repository.timestamp.RepositoryTimestamp;
import m2.core.service.repository.RepositoryManager;
import m2.core.structure.IntList;

public class MirrorSyncInfoBuilder {
	private final CollectionSetting cs;
	private final RepositoryManager repositoryManager;
	private final IndexManager indexManager;
	
	public MirrorSyncInfoBuilder(CollectionSetting cs, RepositoryManager repositoryManager, IndexManager indexManager) {        		
		this.cs = cs;
		this.repositoryManager = repositoryManager;
		this.indexManager = indexManager;
	}
	
	public String write() throws NxException, IOException
	{
		MirrorSyncInfoFile syncInfoFile = new MirrorSyncInfoFile(cs, true);
		long lastTime = indexManager.getLastSyncTime();
		RepositoryService repository = repositoryManager.getRepositoryService();
		RepositoryTimestamp stamp = repository.getTimestampAfterTime(lastTime);
		// Null tells the caller there is nothing to ship to mirrors.
		if (stamp == null) {
			System.out.println("Index already synchronized.");
			return null;
		}
		SequencialDocumentProvider addedProvider = stamp.getAddedDocumentProvider(repository.getRepositoryFile());
		// The updated IDs are passed apart from their documents because the reader rebuilds this
		// list first and hands it to MirrorDocumentProvider.
		IntList updatedDocs = stamp.updatedDocs;
		DocumentProvider updatedProvider = stamp.getUpdatedDocumentProvider(repository.getRepositoryFile());
		IntList deletedDocs = stamp.deletedDocs;
		// Returns only the file name; the file itself lies in the collection's base directory.
		return syncInfoFile.writeDocs( addedProvider,  updatedDocs, updatedProvider, deletedDocs );
	}

}
