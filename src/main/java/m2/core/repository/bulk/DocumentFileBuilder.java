/*
 * Builds a new repository for one collection: a data file of documents, an id map from each
 * document's key field to a dense document number, a deletion list and a timestamp file. Documents
 * come either from an existing repository through a RepositoryManager, skipping deleted ones, or
 * from the files under a directory read with DocumentReader. Each accepted document is numbered by
 * lastId. Its key goes into the in-memory keyMap, which is spilled to sorted runs on disk whenever
 * it grows past keyMapBufferSize. close must be called after buildUp: it writes the last run and
 * merges all runs into the B-tree id map file.
 */
package m2.core.repository.bulk;

import aiur.forge.util.FileUtil;
import aiur.forge.util.UnitUtil;
import aiur.nexus.common.NxException;
import aiur.nexus.common.NxWarning;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import m2.context.common.ContextException;
import m2.context.msg.status.IndexingStatus;
import m2.context.setting.collection.CollectionSettingType;
import m2.core.repository.DocumentReader;
import m2.core.repository.RepositoryFile;
import m2.core.repository.RepositoryService;
import m2.core.repository.document.Document;
import m2.core.repository.timestamp.RepositoryTimestamp;
import m2.core.repository.timestamp.RepositoryTimestampFile;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.service.DirtyCheckFile;
import m2.core.service.repository.RepositoryManager;
import m2.core.structure.ConcurrentByteKeySet;
import m2.core.structure.IntList;
import m2.core.structure.MemoryIntSet;
import m2.core.structure.btree.bulk.BulkRunManager;
import m2.core.structure.btree.bulk.BulkRunMerger;
import m2.core.structure.btree.bulk.BulkRunWriter;

public class DocumentFileBuilder {
	private static final String FS=File.separator;
	private final CollectionSettingType collectionSetting;
	private final String collectionName;
	private final DocumentSchema schema;
	private final long keyMapBufferSize;
	
	private final String repositoryBaseDir;
	private final String idFilename;
	private final String idTempFilename;
	private final String dataFilename;
	private final String delListFilename;
	private final String timestampFilename;
	
	private final RepositoryFile dataFile;
	/**
	 * In-memory map from id field bytes to document number; it holds only the keys added since the
	 * last spill.
	 */
	private final ConcurrentByteKeySet keyMap;
	private final MemoryIntSet delListFile;
	private final RepositoryTimestampFile stampFile;
	
	private final BulkRunManager runManager;
	private final int idIndex;
	private final FieldSetting idFieldSetting;
	private final FieldSetting[] fieldSetting;
	
	/**
	 * Count of documents accepted so far, which is also the number the next new document receives.
	 */
	private int lastId;
	
	/**
	 * Number of accepted documents between checks of the keyMap size; every bulkFactor-th document
	 * triggers a check.
	 */
	private final int bulkFactor;
	
	public DocumentFileBuilder(CollectionSettingType cSetting,long keyMapBufferSize) throws NxException {
		this(cSetting,keyMapBufferSize,cSetting.getBaseDirectory()+"/repository");
	}
	
	public DocumentFileBuilder(CollectionSettingType cSetting,long keyMapBufferSize,String targetDirectory) throws NxException {
		this.collectionSetting=cSetting;
		this.collectionName=cSetting.getId();
		this.keyMapBufferSize=keyMapBufferSize;
		
		File baseDirFile=new File(cSetting.getBaseDirectory());
		// Takes the repository location from targetDirectory, so the one-argument form writes to
		// the base directory's repository subfolder.
		baseDirFile.getAbsolutePath();
		String dataDir=targetDirectory+FS;
		this.repositoryBaseDir=dataDir;
		
		this.dataFilename=dataDir+cSetting.getId()+".repository";
		this.idFilename=dataDir+cSetting.getId()+".idmap";
		this.delListFilename=dataDir+cSetting.getId()+".dellist";
		this.timestampFilename=dataDir+cSetting.getId()+".stamp";
		this.idTempFilename=dataDir+cSetting.getId()+".idmap.temp";
		
		this.schema=new DocumentSchema(cSetting);
		this.idIndex=this.schema.getIdIndex();
		this.idFieldSetting=this.schema.getField(this.idIndex);
		this.fieldSetting=this.schema.getFields();
		bulkFactor=this.collectionSetting.getIndexBulkFactor();
		
		try {
			baseDirFile.mkdirs();
			(new File(dataDir)).mkdirs();
			
			this.dataFile=new RepositoryFile(cSetting,true,dataDir);
			this.keyMap=new ConcurrentByteKeySet(null,true);
			this.delListFile=new MemoryIntSet(new File(this.delListFilename),true);
			this.stampFile=new RepositoryTimestampFile(this.timestampFilename,true);
		} catch (NxException e) {
			throw new NxException("DocumentFileBuilder", "[ERROR] initialize DocumentFileBuilder",
                    "Cannot initialize DocumentFileBuilder : "+this.collectionName, e);
		}
		// Temporary id runs are kept in files named from the .idmap.temp path until close merges
		// them.
		this.runManager=new BulkRunManager(this.idTempFilename);
	}
	
	public void close() throws NxException {
		try {
			try {
				// if some tuples remain in memory
				BulkRunWriter runWriter=new DocumentIdBulkWriter(this.keyMap);
				this.runManager.writeRun(runWriter);
				
				// Final merge writes the .idmap B-tree with the collection's page size and a fill
				// factor of 1.0, then deletes the temporary run files.
				BulkRunMerger runMerger=new DocumentIdBtreeMerger(this.idFilename,
						UnitUtil.toInt(this.collectionSetting.getBTreePageSize()),1.0f);
				this.runManager.doFinalMerge(runMerger);
				this.runManager.deleteAllFile();
			} finally {
				// Nested finally blocks make the data file close, the deletion list save and the
				// timestamp close run even if the merge or an earlier close throws.
				this.keyMap.clear(false);
				try {
					this.dataFile.close();
				} finally {
					this.delListFile.save();
					this.stampFile.close();
				}
			}
		} catch (IOException e) {
			throw new NxException("DocumentFileBuilder", "[ERROR] close DocumentFileBuilder",
                    "An Exception is occurred during closing DocumentFileBuilder : "+this.collectionName, e);
		} catch (NxException e) {
			throw new NxException("DocumentFileBuilder", "[ERROR] close DocumentFileBuilder",
                    "An Exception is occurred during closing DocumentFileBuilder : "+this.collectionName, e);
		}
	}

	private void addDocument(Document d) throws NxException {
		byte[] key=d.getField(this.idIndex);
		// getOrPut returns the number stored for this key. The document counts as new only when
		// that number equals lastId; any other value is logged as a duplicate, and the document is
		// dropped without using up a number.
		int currentId=this.keyMap.getOrPut(key, 0, key.length);
		if(currentId!=this.lastId) {
			System.out.println("[WARN] Duplicated document ID : currentID = "+this.lastId
					+", duplicated = "+currentId
					+", ID field value = "+d.getString(this.idFieldSetting,this.idIndex));
			return;
		}
		this.dataFile.addDocument(d);
		this.lastId++;
		// spill the in-memory id map to a run once it grows beyond the buffer size
		if(this.lastId%this.bulkFactor==0) {
			if(this.keyMapBufferSize<this.keyMap.approximateSize()) {
				BulkRunWriter runWriter=new DocumentIdBulkWriter(this.keyMap);
				this.runManager.writeRun(runWriter);
				BulkRunMerger runMerger=new DocumentIdBulkMergeWriter();
				this.runManager.doPartialMerge(runMerger);
				this.keyMap.clear(true);
			}
		}
	}
	
	/**
	 * Walks directories depth-first and collects every regular file whose path does not end in
	 * .bak, ignoring case.
	 */
	private void createFileList(List<File> fileList,File f) {
		if(f.isDirectory()) {
			File[] files=f.listFiles();
			for(int i=0;i<files.length;i++) {
				this.createFileList(fileList, files[i]);
			}
		} else if(f.isFile()) {
			if(!f.getPath().toLowerCase().endsWith(".bak")) {
				fileList.add(f);
			}
		}
	}
	
	/**
	 * Copies the live documents of an existing repository into the new one, numbering them again
	 * from 0, so ids shift down past deleted entries. It returns true only if the loop reached the
	 * source's last id and met every deleted entry. For example, with last = 10 and 2 deleted ids
	 * below 10, a full pass returns true. If getDocument returns null at 7, the result is false.
	 */
	public boolean buildUp(RepositoryManager manager) throws NxException {
		int counter=0;
		int deleted=0;
		Document d=null;
		MemoryIntSet dellist=manager.getDeletedList();
		RepositoryService service=manager.getRepositoryService();
		
		DirtyCheckFile dirtyCheck=new DirtyCheckFile(new File(this.repositoryBaseDir,"dirty.status"));
		RepositoryTimestamp stamp=new RepositoryTimestamp();
		stamp.startTime=System.currentTimeMillis();
		stamp.addStartDocId=0;
		
		try {
			// Reports phase 3 as starting, and a cancel by the user at this point turns into an
			// NxWarning before anything is written.
			IndexingStatus.getInstance(this.collectionName).setAndCheckCancel(3,0,System.currentTimeMillis());
		} catch(ContextException e) {
			throw new NxWarning("DocumentFileBuilder", "[ALERT] build repository",
                    "An indexing job (repositing) is cancelled by the user.");
		}
		
		int last=service.getLastDocumentId();
		System.out.println("last = "+last);
		// The dirty marker is set before copying and cleared only after the timestamp is recorded,
		// so any exception in between leaves the repository marked dirty.
		dirtyCheck.toDirty();
		while(counter<last&&(d=service.getDocument(counter))!=null) {
			// counter is the source document number, which is what the deletion list is indexed
			// by; lastId is the new number.
			if(!dellist.get(counter)) {
				this.addDocument(d);
			} else {
				deleted++;
			}
			counter++;
			// Every 50000 source documents, progress is reported as the number of documents
			// accepted so far, and cancellation is checked.
			if(counter%50000==0) {
				try {
                    IndexingStatus.getInstance(this.collectionName)
                            .setAndCheckCancel(3, this.lastId, System.currentTimeMillis());
				} catch(ContextException e) {
					throw new NxWarning("DocumentFileBuilder", "[ALERT] build repository",
                            "An indexing job (repositing) is cancelled by the user.");
				}
				System.out.println("stored = "+counter);
			}
		}
		System.out.println("last doc number = "+this.lastId);
		try {
            IndexingStatus.getInstance(this.collectionName).setAndCheckCancel(3, this.lastId, System.currentTimeMillis());
		} catch(ContextException e) {
			throw new NxWarning("DocumentFileBuilder", "[ALERT] build repository",
                    "An indexing job (repositing) is cancelled by the user.");
		}
		
		stamp.endTime=System.currentTimeMillis();
		// The stamp records one added range from 0 to lastId with empty updated and deleted lists,
		// since this is a full rebuild.
		stamp.addEndDocId=this.lastId;
		stamp.updatedDocs=new IntList();
		stamp.deletedDocs=new IntList();
		this.stampFile.add(stamp);
        
		dirtyCheck.toClean();
		if(deleted==dellist.nEntry()&&counter==last) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Loads every non-.bak file under directory in name order. Each document is completed against
	 * the schema fields and then added. With ignoreError, a document that fails to read is counted
	 * in error and skipped; otherwise the first failure stops the build.
	 */
	public void buildUp(String directory,boolean ignoreError) throws NxException {
		DirtyCheckFile dirtyCheck=new DirtyCheckFile(new File(this.repositoryBaseDir,"dirty.status"));
		List<File> fileList=new ArrayList<File>();
		this.createFileList(fileList, new File(directory));
		fileList=FileUtil.sortWithName(fileList);
		for(int i=0;i<fileList.size();i++) {
			System.out.println("[File : "+fileList.get(i).getAbsolutePath()+"]");
		}
		
		RepositoryTimestamp stamp=new RepositoryTimestamp();
		stamp.startTime=System.currentTimeMillis();
		stamp.addStartDocId=0;
		// Unlike the other buildUp, the start status here uses set, so no cancel check happens
		// before the first 50000 documents.
		IndexingStatus.getInstance(this.collectionName).set(3,0,System.currentTimeMillis());
		try {
			int counter=0;
			int error=0;
			dirtyCheck.toDirty();
			for(int i=0;i<fileList.size();i++) {
				System.out.println("[Building File : "+fileList.get(i).getAbsolutePath()+"]");
				FileInputStream fis=new FileInputStream(fileList.get(i));
				try {
					// The file's upper-cased extension is used as the charset name for decoding.
					// An extension that is not a supported charset makes InputStreamReader throw,
					// and that is reported as an IOException below.
					String extension=FileUtil.getUpperExtension(fileList.get(i));
					Reader r=new InputStreamReader(fis, extension);
					DocumentReader reader=new DocumentReader(fileList.get(i).getAbsolutePath(),this.schema,r);
					Document d=null;
					for(;;) {
						try {
							d=reader.readDocument();
						} catch(NxException e) {
							if(ignoreError) {
								e.printStackTrace();
								error++;
								// Skips to the next readDocument call, so the reader must be able
								// to continue after a failed document.
								continue;
							} else {
								throw e;
							}
						}
						// A null document marks the end of the file; the reader is closed here,
						// and the file stream is closed again in finally.
						if(d==null) {
							reader.close();
							break;
						}
						// complete is applied before addDocument so the id field and the other
						// fields follow the schema before the key is read.
						d.complete(this.fieldSetting);
						this.addDocument(d);
						counter++;
						if(counter%50000==0) {
							try {
                                IndexingStatus.getInstance(this.collectionName)
                                        .setAndCheckCancel(3, this.lastId, System.currentTimeMillis());
							} catch(ContextException e) {
								throw new NxWarning("DocumentFileBuilder", "[ALERT] build repository",
                                        "An indexing job (repositing) is cancelled by the user.");
							}
							System.out.println("stored = "+counter);
						}
					}
				} finally {
					fis.close();
				}
			}
			try {
                IndexingStatus.getInstance(this.collectionName).setAndCheckCancel(3, this.lastId, System.currentTimeMillis());
			} catch(ContextException e) {
				throw new NxWarning("DocumentFileBuilder", "[ALERT] build repository",
                        "An indexing job (repositing) is cancelled by the user.");
			}
			System.out.println("error = "+error);
			System.out.println("last doc number = "+this.lastId);
		} catch(IOException e) {
			throw new NxException("DocumentFileBuilder", "[ERROR] build repository",
                    "Cannot build repository.", e);
		}
		
		stamp.endTime=System.currentTimeMillis();
		stamp.addEndDocId=this.lastId;
		stamp.updatedDocs=new IntList();
		stamp.deletedDocs=new IntList();
		this.stampFile.add(stamp);
        
		dirtyCheck.toClean();
	}
	
	/**
	 * Taken from the data file rather than lastId, so it gives the number of documents the data
	 * file actually holds.
	 */
	public int getLastDocNumber() {
		return this.dataFile.docNumber();
	}
	
	public long getRepositoryFileSize() throws IOException {
		return this.dataFile.size();
	}
}
