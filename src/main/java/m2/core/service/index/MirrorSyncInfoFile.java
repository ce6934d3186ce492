/*
 * Reads or writes one sequential binary file of index changes for a mirror, stored in the
 * collection's base directory. Whether an instance is a writer or a reader is fixed by create. The
 * writer emits everything in one writeDocs call: first added ID and count, each added document,
 * the updated-ID list, each updated document's fields, then the deleted-ID list. The reader must
 * call getAddDocs, getUpdatedDocs and getDeleteDocs in that order, each checking a flag set by the
 * previous call, because all three pull from one stream.
 */
package m2.core.service.index;

import aiur.forge.io.VirtualFileInputStream;
import aiur.forge.io.VirtualFileOutputStream;
import aiur.forge.util.ByteUtil;
import aiur.nexus.common.NxException;

import java.io.IOException;

import m2.context.setting.collection.CollectionSetting;
import m2.core.repository.document.Document;
import m2.core.repository.provider.DocumentProvider;
import m2.core.repository.provider.MirrorDocumentProvider;
import m2.core.repository.provider.MirrorSequencialDocumentProvider;
import m2.core.repository.provider.SequencialDocumentProvider;
import m2.core.structure.IntList;

public class MirrorSyncInfoFile {
    /**
     * Appended to the collection ID: collection "news" gives "news.syncInfo".
     */
    public static final String SYNCINFO_FILE_PREFIX = ".syncInfo";

    private boolean create;
    private String fileName;
	private VirtualFileOutputStream vfo;
	private VirtualFileInputStream vfi;
	/**
	 * Set by the previous reader step; these flags make getUpdatedDocs and getDeleteDocs return
	 * null when called out of order.
	 */
	private boolean getAddDocs = false;
	private boolean getUpdatedDocs = false;
	private CollectionSetting cs;
	
    public MirrorSyncInfoFile( CollectionSetting cs, boolean create ) throws IOException {        
        this.create = create;
        this.cs = cs;        
        this.fileName = cs.getId() + SYNCINFO_FILE_PREFIX;
        if (create) {
        	vfo = new VirtualFileOutputStream(cs.getBaseDirectory()+"/" + fileName);
        } else {
        	vfi = new VirtualFileInputStream(cs.getBaseDirectory()+"/" + fileName);
        }
    }
    
    public String writeDocs( SequencialDocumentProvider addDocs, 
    						 IntList updateDocList,    						 
    						 DocumentProvider updatedDocs, 
    						 IntList deletedDocs ) throws IOException, NxException {
    	// A read-mode instance writes nothing and returns null.
    	if (!create) return null;
    	// The sizes are taken up front and each loop calls next() exactly that many times, so each
    	// provider must yield at least size() documents.
    	int addDocSize = addDocs.size();    	
    	int updatedDocSize = updatedDocs.size();    	
		
    	// The count is stored right after the first ID, and getAddDocs reads the two ints back in
    	// this order.
    	ByteUtil.writeInt ( vfo, addDocs.firstDocID() );
    	ByteUtil.writeInt( vfo, addDocSize );    	    	   	
    	for( int i=0; i<addDocSize; i++) {
    		Document d = addDocs.next();    	
    		d.writeTo(vfo);    	    		
    	}

    	updateDocList.writeTo(vfo);    	    	
    	for( int i=0; i<updatedDocSize; i++) {
    		Document d = updatedDocs.next();
    		// Each updated document is written as its field count, then per field a variable-byte
    		// length and the bytes. Every field is written: the mirror's repository takes only the
    		// mutable ones, but its group, filter and sort records are rebuilt from the whole
    		// document.
    		ByteUtil.writeVbInt(vfo, d.size());
    		for ( int fieldIndex=0; fieldIndex < d.size(); fieldIndex++)
    		{
    			byte[] value = d.getField(fieldIndex);    		
    			ByteUtil.writeVbInt(vfo, value.length);	
    			vfo.write(value);
    		}
    	}
    	
    	deletedDocs.writeTo(vfo);
    	// The stream is closed here, so one writer instance writes exactly one batch.
    	vfo.close();
    	return fileName;
    }
    
    public SequencialDocumentProvider getAddDocs() throws IOException 
    {
    	if (create) {
    		return null;
    	}
    	this.getAddDocs = true;
    	int firstDocID = ByteUtil.readInt( vfi ); 
    	System.out.println("Add document start ID : " + firstDocID);
    	int addDocSize = ByteUtil.readInt( vfi );
    	System.out.println("Documents to add  : " + addDocSize);
	    
    	// The provider keeps reading from vfi, so all addDocSize documents must be consumed before
    	// getUpdatedDocs continues at the stream's current position.
    	return new MirrorSequencialDocumentProvider(firstDocID, addDocSize, vfi);
    }

    public DocumentProvider getUpdatedDocs() throws IOException
    {
    	// Returns null in write mode or when getAddDocs has not been called yet.
    	if (create || !this.getAddDocs) return null;
    	this.getUpdatedDocs = true;
    	IntList updateDocList = IntList.readFrom(vfi);
    	return new MirrorDocumentProvider(updateDocList, vfi);
    }

    public IntList getDeleteDocs() throws IOException
    {
    	// Returns null in write mode or when getUpdatedDocs has not been called yet.
    	if (create || !this.getUpdatedDocs) return null;
    	return IntList.readFrom(vfi);
    }
    
    public void close() throws IOException
    {
    	// Only the stream belonging to this instance's mode exists, so only that one is closed.
    	if (create) {
    		if ( vfo != null) vfo.close();
    	} else {
    		if ( vfi != null) vfi.close();
    	}
    }
}
