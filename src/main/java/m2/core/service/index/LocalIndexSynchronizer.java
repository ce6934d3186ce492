/*
 * Brings a collection's index up to date with changes the local repository recorded after the
 * index's last sync time. It asks the repository for the timestamp record after that time and
 * applies the added, updated and deleted documents to the IndexManager in that order. It then
 * moves the index's sync time to the record's end time. Any NxException raised along the way is
 * rewrapped with a synchronizer-specific message.
 */
package m2.core.service.index;

import aiur.nexus.common.NxException;

import m2.context.database.entity.CollectionStatus;
import m2.context.msg.status.IndexingStatus;
import m2.core.repository.RepositoryService;
import m2.core.repository.provider.DocumentProvider;
import m2.core.repository.provider.SequencialDocumentProvider;
import m2.core.repository.timestamp.RepositoryTimestamp;
import m2.core.service.repository.RepositoryManager;
import m2.core.structure.IntList;

public class LocalIndexSynchronizer {
  // * fields --------------------------------------------------------------------------------------

  private final RepositoryManager repositoryManager;
  private final IndexManager indexManager;


  // * initializations -----------------------------------------------------------------------------

  public LocalIndexSynchronizer(RepositoryManager repositoryManager, IndexManager indexManager) {
    this.repositoryManager = repositoryManager;
    this.indexManager = indexManager;
  }


  // * implements methods --------------------------------------------------------------------------
  public void synchronize(CollectionStatus cstatus) throws NxException {
    try {
      System.out.println("[Start Synchronize...]");
      long lastTime = indexManager.getLastSyncTime();
      RepositoryService repository = repositoryManager.getRepositoryService();
      RepositoryTimestamp stamp = repository.getTimestampAfterTime(lastTime);
      // A null record means nothing changed since lastTime, so the method returns before the
      // indexing status is touched.
      if (stamp == null) {
        System.out.println("Index already synchronized.");
        return;
      }
      IndexingStatus.getInstance(cstatus.getCollectionID()).set(4, 0, System.currentTimeMillis());

      // Providers are built from the repository file, so documents are read from the repository as
      // addDocument and updateDocument consume them.
      SequencialDocumentProvider addedProvider = stamp.getAddedDocumentProvider(repository.getRepositoryFile());
      indexManager.addDocument(addedProvider, cstatus);
      DocumentProvider updatedProvider = stamp.getUpdatedDocumentProvider(repository.getRepositoryFile());
      indexManager.updateDocument(updatedProvider);
      IntList deletedDocs = stamp.deletedDocs;
      indexManager.deleteDocument(deletedDocs);
      // The sync time is advanced last, so if any earlier step throws, the stored time stays at
      // lastTime and the next call starts from the same record.
      indexManager.setLastSyncTime(stamp.endTime);

      System.out.println("[Synchronize completed ...]");
    } catch (NxException e) {
      throw new NxException("LocalIndexSynchronizer", "[ERROR] synchronize Index",
        "Cannot synchronize Index.", e);
    }
  }
}
