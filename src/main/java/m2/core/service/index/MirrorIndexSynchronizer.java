/*
 * Applies to an index a batch of changes read from a mirror sync info file. Added, updated and
 * deleted documents go to the IndexManager in that order. The order is required because
 * MirrorSyncInfoFile reads all sections from one sequential stream and returns null for a section
 * whose predecessor was not read. The sync time is not changed here. Both IOException and
 * NxException are rewrapped with one message.
 */
package m2.core.service.index;

import aiur.nexus.common.NxException;

import java.io.IOException;

import m2.context.database.entity.CollectionStatus;
import m2.core.repository.provider.DocumentProvider;
import m2.core.repository.provider.SequencialDocumentProvider;
import m2.core.structure.IntList;

public class MirrorIndexSynchronizer {

    // * fields --------------------------------------------------------------------------------------

    private final MirrorSyncInfoFile syncInfoFile;

    private final IndexManager indexManager;

    public MirrorIndexSynchronizer(MirrorSyncInfoFile syncInfoFile, IndexManager indexManager) {
        this.syncInfoFile = syncInfoFile;
        this.indexManager = indexManager;
    }
    public void synchronize( CollectionStatus cstatus ) throws NxException {		
    	try {
            System.out.println("[Start Synchronize...]");
            
            // syncInfoFile must be in read mode; a write-mode instance returns null here, and that
            // null is passed on to addDocument.
            SequencialDocumentProvider addedProvider = syncInfoFile.getAddDocs();
            indexManager.addDocument(addedProvider, cstatus);
            
            // This reads the next bytes of the same stream, so it relies on addDocument having
            // consumed every added document.
            DocumentProvider updatedProvider = syncInfoFile.getUpdatedDocs();            
            indexManager.updateDocument(updatedProvider);
            
            IntList deletedDocs = syncInfoFile.getDeleteDocs();            
            indexManager.deleteDocument(deletedDocs);
                       
            // The sync info stream is not closed here; closing it is left to whoever owns
            // syncInfoFile.
            System.out.println("[Synchronize completed ...]");
		} catch (IOException e) {
            throw new NxException("MirrorIndexSynchronizer", "[ERROR] synchronize mirror Index",
              "Cannot synchronize mirror Index.", e);
		} catch (NxException e) {
			throw new NxException("MirrorIndexSynchronizer", "[ERROR] synchronize mirror Index",
			"Cannot synchronize mirror Index.", e);
		}
    }
   
}
