/*
 * Owns the on-disk parts of one collection's repository and applies single-document changes to
 * them: a data file holding documents by number, a B-tree mapping id-field bytes to a 4-byte doc
 * number, a set of deleted doc numbers, and a timestamp file. The service is itself a
 * ReentrantLock: methods that change the files lock it, while lookups by number or id read without
 * it. An add appends the document, marks the doc number the id pointed to before as deleted, and
 * repoints the id; an update overwrites in place; a delete only marks. Batch updaters call back
 * into these methods, and the timestamp each returns is stored.
 */
package m2.core.repository;

import aiur.forge.util.UnitUtil;
import aiur.forge.util.VectorUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import m2.context.database.entity.CollectionStatus;
import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.RepositorySettingType;
import m2.core.repository.document.Document;
import m2.core.repository.timestamp.RepositoryTimestamp;
import m2.core.repository.timestamp.RepositoryTimestampFile;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.service.index.MirrorSyncInfoFile;
import m2.core.structure.IntList;
import m2.core.structure.MemoryIntSet;
import m2.core.structure.btree.BTreeRepository;

public class RepositoryService extends ReentrantLock
{
	private static final long serialVersionUID = 2569996812562914415L;

	private final String collName;
	private final long indexBufferSize;
	
	private final RepositorySettingType setting;
	private final DocumentSchema schema;
	private final FieldSetting[] fieldSetting;
	private final FieldSetting idFieldSetting;
	/**
	 * Position of the id field in the schema; that field's bytes are the B-tree key.
	 */
	private final int idIndex;
	
	private RepositoryFile dataFile;
	private BTreeRepository keyFile;
	private MemoryIntSet delListFile;
	private RepositoryTimestampFile stampFile;

	public RepositoryService(
		CollectionSettingType cs, // params from config
		boolean create,                  // creation option
		long indexBufferSize,
		String baseDir
	)
	throws
		NxException
	{
		collName = cs.getId();
		setting = cs.getRepositorySetting();
		schema = new DocumentSchema(cs);
		fieldSetting = schema.getFields();
		idIndex = schema.getIdIndex();
		idFieldSetting = fieldSetting[idIndex];
		this.indexBufferSize = indexBufferSize;
		// Names are joined to baseDir with no separator, so baseDir must end with one: baseDir
		// "/data/" and collName "news" give "/data/news.idmap", but "/data" gives
		// "/datanews.idmap".
		String keyFilename = new StringBuilder(baseDir).append(collName).append(".idmap").toString();
		String delListFilename = new StringBuilder(baseDir).append(collName).append(".dellist").toString();
		String stampFilename = new StringBuilder(baseDir).append(collName).append(".stamp").toString();

		// make baseDirectory
		new File(baseDir).mkdirs();

		// set file size
		int btreePagesize = UnitUtil.toInt(cs.getBTreePageSize());
		UnitUtil.toInt(cs.getLargeFileChunksize());
		
		// set data filename
		dataFile = new RepositoryFile(cs, create, baseDir);
		
		// If opening the B-tree, delete set or timestamp file throws, opened stays false, and the
		// finally closes the data file and any opened B-tree before the exception propagates.
		boolean opened = false;
		try
		{
			keyFile = new BTreeRepository(keyFilename, create, btreePagesize);
			
			delListFile = new MemoryIntSet(new File(delListFilename), create);
			
			stampFile = new RepositoryTimestampFile(stampFilename, create);
			opened = true;
		}
		finally
		{
			if (!opened)
			{
				try { if (keyFile != null) keyFile.close(); } catch (Exception ignore) { }
				try { dataFile.close(); } catch (Exception ignore) { }
			}
		}
	}

	// opertion : change file structure, need to lock

	public void close() throws NxException
	{
		lock();
		
		try
		{
			// The inner finally runs even if closing the data file throws, so the other parts are
			// still released and every field is nulled. clear, flush and close check for null; the
			// other methods use the fields directly and need an open service.
			try
			{
				if (dataFile != null) dataFile.close();
			}
			finally
			{
				dataFile = null;
				if (keyFile != null) keyFile.close();
				if (delListFile != null) delListFile.save();
				if (stampFile != null) stampFile.close();
				
				keyFile = null;
				delListFile = null;
				stampFile = null;
			}
		}
		finally
		{
			unlock();
		}
	}
	
	public void clear() throws NxException
	{
		lock();
		try
		{
			if (dataFile != null) dataFile.clear();
			if (keyFile != null) keyFile.clear();
			if (delListFile != null) delListFile.clear();
			if (stampFile != null) stampFile.clear();
		}
		finally
		{
			unlock();
		}
	}

	public void flush() throws NxException
	{
		lock();
		try
		{
			if (dataFile != null) dataFile.flush();
			if (keyFile != null) keyFile.flush();
			if (delListFile != null) delListFile.save();
			if (stampFile != null) stampFile.flush();
		}
		finally
		{
			unlock();
		}
	}

	// operation : search in the btree, no need to lock
	public Document getDocument(int docId)
	throws
		NxException
	{
		return dataFile.getDocument(docId);
	}
	
	/**
	 * Looks the id up in the B-tree, decodes the stored 4-byte value as the doc number and reads
	 * that document; returns null when the id is unmapped. The delete set is not consulted, so an
	 * id marked by deleteDocument(CharVector) still resolves. It uses a local vector rather than
	 * the shared scratch buffers.
	 */
	public Document getDocument(char[] docID) throws NxException
	{
		ByteVector result = new ByteVector();
		byte[] docIdBytes = idFieldSetting.toByte(docID);

		if (keyFile.find(docIdBytes, result))
		{
			int docNo = VectorUtil.readInt(result.vector, result.start);
			return dataFile.getDocument(docNo);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Scratch buffers shared by the write methods below; they are used only while the lock is
	 * held, so concurrent writers cannot overwrite each other's key reads or encoded numbers.
	 */
	private ByteVector keyReadVector = new ByteVector();
	
	private byte[] keyBuffer = new byte[4];
	
	// operation : change file structure, need to lock
	public int addDocument(Document d)
	throws
		NxException
	{
		// The id field must already hold a byte[]; otherwise the cast throws before the lock is
		// taken.
		byte[] key = (byte[])d.getField(idIndex);
		lock();
		try
		{
			// set write position and write document
			int docId = dataFile.docNumber();
			
			dataFile.addDocument(d);
			
			// delete old key
			if (keyFile.find(key, keyReadVector))
			{
				int oldDocNumber = VectorUtil.readInt(keyReadVector.vector, keyReadVector.start);
				
				delListFile.set(oldDocNumber);
			}
			
			// insert new key
			VectorUtil.writeInt(keyBuffer, 0, docId);
			if (!keyFile.insertOverride(key, keyBuffer))
			{
				throw new NxException(
					"RepositoryService",
					"[ERROR] add document",
					"Cannot insert document ID : " + idFieldSetting.fromByteToString(key));
			}
			
			return docId;
		}
		catch(NxException e)
		{
			throw new NxException(
				"RepositoryService",
				"[ERROR] add document",
				"Cannot insert document : " + idFieldSetting.fromByteToString(key),
				e);
		}
		finally
		{
			unlock();
		}
	}
	
	// operation : change file structure, need to lock
	public int addDocument(Document d, IntList delIntList)
	throws
		NxException
	{
		// Same steps as addDocument(Document), but each doc number replaced by this id is also
		// appended to delIntList, which the batch updater keeps as that pass's deletions.
		byte[] key = (byte[])d.getField(idIndex);
		lock();
		try
		{
			// set write position and write document
			int docId = dataFile.docNumber();
			
			dataFile.addDocument(d);
			
			// delete old key
			if (keyFile.find(key, keyReadVector))
			{
				int oldDocNumber = VectorUtil.readInt(keyReadVector.vector, keyReadVector.start);
				
				// delete document
				delListFile.set(oldDocNumber);
				delIntList.add(oldDocNumber);
			}
			
			// insert new key
			VectorUtil.writeInt(keyBuffer, 0, docId);
			if (!keyFile.insertOverride(key, keyBuffer))
			{
				throw new NxException(
					"RepositoryService",
					"[ERROR] add document",
					"Cannot insert document ID : " + idFieldSetting.fromByteToString(key));
			}
			
			return docId;
		}
		catch(NxException e)
		{
			throw new NxException(
				"RepositoryService",
				"[ERROR] add document",
				"Cannot insert document ID : " + idFieldSetting.fromByteToString(key));
		}
		finally
		{
			unlock();
		}
	}
	
	// operation
	public int updateDocument(Document d)
	throws
		NxException
	{
		// Overwrites the document stored under the id's existing number; the B-tree and the delete
		// set are unchanged. An unknown id is printed and returns -1, which callers treat as
		// nothing updated.
		byte[] key = (byte[])d.getField(idIndex);
		lock();
		try
		{
			if (keyFile.find(key, keyReadVector))
			{
				int docNumber = VectorUtil.readInt(keyReadVector.vector, keyReadVector.start);
				
				// just put document
				dataFile.updateDocument(docNumber, d);
							
				return docNumber;
			}
			else
			{
				System.out.println("UPDATE : document does not exist. ID=" + idFieldSetting.fromByteToString(key));
				return -1;
			}
		}
		catch(NxException e)
		{
			throw new NxException(
				"RepositoryService",
				"[ERROR] update document",
				"Cannot update document : " + idFieldSetting.fromByteToString(key),
				e);
		}
		finally
		{
			unlock();
		}
	}

	// operation : change file structure, need to lock
	public int deleteDocument(CharVector cv)
	throws
		NxException,
		InterruptedException
	{
		// Converts the char slice to key bytes with the id field setting, marks the mapped number
		// deleted and returns it; an unknown id is printed and falls through to return -1.
		lock();
		try
		{
			byte[] key = idFieldSetting.toByte(cv.vector, cv.start, cv.length);
			
			if (keyFile.find(key, keyReadVector))
			{
				int oldDocNumber = VectorUtil.readInt(keyReadVector.vector, keyReadVector.start);
				
				// only marked as deleted; the key stays in the id map
				delListFile.set(oldDocNumber);
				return oldDocNumber;
			}
			else
			{
				System.out.println("DELETE : document does not exist. ID = " + cv.toString());
			}				
		}
		catch(NxException e)
		{
			throw new NxException(
				"RepositoryService",
				"[ERROR] delete document",
				"Cannot delete document : " + cv.toString(),
				e);
		}
		finally
		{
			unlock();
		}
		return -1;
	}
	
	/**
	 * Marks a doc number deleted directly, without checking the B-tree or the number's range.
	 */
	public void deleteDocument(int docID)
	{
		lock();
		try
		{
			delListFile.set(docID);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Runs a batch from the directory with ignoreError set, outside the lock; each per-document
	 * call takes the lock on its own. The stamp is stored only when the whole batch returns, so a
	 * failed batch adds nothing to the timestamp file.
	 */
	public void updateRepository(String directory, CollectionStatus status)
	throws
		NxException,
		InterruptedException
	{
		RepositoryUpdater updater = new RepositoryUpdater(this, directory, true);
	
		try
		{
			RepositoryTimestamp stamp = updater.updateRepository(status);		
			stampFile.add(stamp);
		}
		catch(NxException e)
		{
			throw new NxException(
				"RepositoryService",
				"[ERROR] update repository",
				"Cannot update repository.",
				e);
		}
	}

	public void updateMirrorRepository(MirrorSyncInfoFile syncInfoFile)
	throws
		NxException
	{
		// Same pattern as updateRepository, driven by mirror sync information instead of a
		// directory.
		MirrorRepositoryUpdater updater = new MirrorRepositoryUpdater(this, syncInfoFile, true);
	
		try
		{
			RepositoryTimestamp stamp = updater.updateRepository();
			stampFile.add(stamp);
		}
		catch(NxException e)
		{
			throw new NxException(
				"RepositoryService",
				"[ERROR] update mirror repository",
				"Cannot update mirror repository.",
				e);
		}
	}
	
	public void initializeUpdateDate(long time)
	{
		stampFile.initializeUpdateDate(time);
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append("<b>" + collName + " repository" + "</b> : ").append("<br>");
		// this count includes documents in the delete list
		buf.append("documents : " + dataFile.docNumber()).append("<br>");
		try {
			// The division truncates: 5,500,000 bytes / 1,048,576 gives 5, shown as 5MB.
			buf.append("repository size = " + (int)(dataFile.size() / (1024 * 1024)) + "MB").append("<br>");
		} catch (IOException e) {
			buf.append("repository size = <<ERROR>> ").append("<br>");
		}
		buf.append("document id file = " + (int)(keyFile.size() / (1024 * 1024)) + "MB").append("<br>");
		buf.append("deleted list size = " + delListFile.nEntry() + " documents").append("<br>");
		
		return buf.toString();
	}

	public String getName()
	{
		return this.collName;
	}

	public int workBufferSize()
	{
		return 0;
	}
	
	public DocumentSchema getSchema()
	{
		return schema;
	}

	/**
	 * Returns the number the next added document will receive, since addDocument takes the same
	 * value before appending.
	 */
	public int getLastDocumentId()
	{
		return dataFile.docNumber();
	}
	
	public RepositoryTimestamp getTimestampAfterTime(long time)
	throws
		NxException
	{
		return stampFile.getStampTimeAfter(time);
	}
	
	public RepositoryFile getRepositoryFile()
	{
		return dataFile;
	}

	public MemoryIntSet getDelList()
	{
		return delListFile;
	}
}
