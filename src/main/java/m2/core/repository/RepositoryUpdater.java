/*
 * Applies one batch of repository changes read from a directory tree, calling RepositoryService
 * for each document and recording the affected doc numbers in a RepositoryTimestamp. Files under
 * insert/, update/ and delete/ are handled in that order. Insert and update files are parsed into
 * documents by DocumentReader, while delete files list one id per line. Subdirectories are
 * searched recursively, and each file's extension names its character encoding. Per-pass counts go
 * to CollectionStatus, insert progress goes to IndexingStatus, and the summed count of rejected
 * documents is printed at the end.
 */
package m2.core.repository;

import aiur.forge.util.FileUtil;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;
import aiur.nexus.common.msg.AlertingReqMsg;
import aiur.nexus.service.dispatcher.Dispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import m2.context.database.entity.CollectionStatus;
import m2.context.msg.status.IndexingStatus;
import m2.core.repository.document.Document;
import m2.core.repository.timestamp.RepositoryTimestamp;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.structure.IntList;
import m2.core.util.io.InBufferLineReader;

public class RepositoryUpdater
{
	private final RepositoryService service;
	private final DocumentSchema schema;
	private final FieldSetting[] fieldSetting;

	private final String insertDirectory;
	private final String updateDirectory;
	private final String deleteDirectory;
	
	/**
	 * When true, a document the reader rejects is printed and counted as an error, and reading
	 * goes on; when false, the error aborts the pass.
	 */
	private final boolean ignoreError;
		
	public RepositoryUpdater(RepositoryService service, String directory, boolean ignoreError)
	{
		this.service = service;
		this.schema = service.getSchema();
		this.fieldSetting = schema.getFields();
		this.ignoreError = ignoreError;
		// String.valueOf turns a null directory into "null"; directory "/batch" yields
		// "/batch/insert/", "/batch/update/" and "/batch/delete/".
		this.insertDirectory = new StringBuilder(String.valueOf(directory)).append("/insert/").toString();
		this.updateDirectory = new StringBuilder(String.valueOf(directory)).append("/update/").toString();
		this.deleteDirectory = new StringBuilder(String.valueOf(directory)).append("/delete/").toString();
	}
	
	public RepositoryTimestamp updateRepository(CollectionStatus status)
	throws
		NxException,
		InterruptedException
	{
		// 3 : repository processing state
		IndexingStatus.getInstance(service.getName()).set(
			3,
			0,
			System.currentTimeMillis());
		
		int error = 0;
		
		RepositoryTimestamp stamp = new RepositoryTimestamp();
		stamp.startTime = System.currentTimeMillis();
		
		// Order matters: the insert pass creates stamp.deletedDocs from numbers replaced by
		// re-added ids, and the delete pass appends to that same list. Any exception stops the
		// later passes, and no stamp is returned.
		try
		{
			error += addDocumentFromDirectory(insertDirectory, stamp, status);
			error += updateDocumentFromDirectory(updateDirectory, stamp, status);
			error += deleteDocumentFromDirectory(deleteDirectory, stamp, status);
		}
		catch(NxException e)
		{
			throw new NxException(
				"RepositoryUpdater",
				"[ERROR] update repository",
				"Cannot update repository.",
				e);
		}
		
		stamp.endTime = System.currentTimeMillis();
		
		System.out.println("Error count : " + error);
		
		return stamp;
	}

// operation : add document, change file structure. need to lock
	private int addDocumentFromDirectory(String directory, RepositoryTimestamp stamp, CollectionStatus status) throws NxException, InterruptedException
	{
		// Captured before any insert, and again as addEndDocId after the last one, so the stamp
		// brackets the numbers handed out in this pass.
		stamp.addStartDocId = service.getLastDocumentId();
		
		List<File> fileList = createFileList(new File(directory));
		// Insert files run in name order. When two files carry the same id, the one sorted later
		// replaces the earlier, whose number goes to deletedDocs. Update and delete files are
		// taken in listing order.
		fileList = FileUtil.sortWithName(fileList);
		
		IntList deletedDocs = new IntList();
		
		int count = 0;
		int error = 0;
		DocumentReader reader;
		Reader r;
		for(int i = 0; i < fileList.size(); i++)
		{
			try
			{
				// A file that cannot be opened aborts the whole pass, while an unsupported
				// encoding only raises an alert and skips that file.
				FileInputStream fis = new FileInputStream(fileList.get(i));
				String extension = FileUtil.getUpperExtension(fileList.get(i));

				try
				{
					// The extension returned by FileUtil.getUpperExtension is passed as the
					// charset name, so a file's suffix decides how it is decoded.
					r = new InputStreamReader(fis, extension);
				}
				catch(UnsupportedEncodingException ue)
				{
					NxException ne = new NxException(
						"RepositoryUpdater",
						"[ERROR] add documents",
						"Unsupported file encoding : " + fileList.get(i) + " (" + extension + ")",
						ue);
					Dispatcher.putMessageIfAvailable(AlertingReqMsg.create(ne));
					try { fis.close(); } catch(IOException ce) { }
					continue;
				}
			}
			catch(IOException e)
			{
				throw new NxException(
					"RepositoryUpdater",
					"[ERROR] add documents",
					"Cannot add document.",
					e);
			}
			
			reader = new DocumentReader(fileList.get(i).getAbsolutePath(), schema, r);
			try
			{
				while (true)
				{
					Document d;
				
					try
					{
						d = reader.readDocument();
					}
					catch(NxException e)
					{
						if (ignoreError)
						{
							System.out.println(e);
							error++;
							continue;
						}
						else
						{
							throw e;
						}
					}
					
					// A null document means the file is exhausted.
					if (d == null) break;
					d.complete(fieldSetting);
					
					service.addDocument(d, deletedDocs);
					count++;
					// Every 10,000 added documents, the count is pushed to IndexingStatus and
					// printed.
					if (count % 10000 == 0)
					{
						IndexingStatus.getInstance(service.getName()).set(
							3,
							count,
							System.currentTimeMillis());
						
						System.out.println("Repository Update[Insert] : " + count + " documents processed.");
					}
				}
			}
			catch(NxException e)
			{
				throw new NxException(
					"RepositoryUpdater",
					"[ERROR] add documents",
					"Cannot add documents.",
					e);
			}
			finally
			{
				// Close errors are dropped, so they cannot replace an exception thrown from the
				// loop.
				try { reader.close(); } catch(IOException e) { }
			}
		}
	
		System.out.println("Repository Update completed : " + count + " documents.");
		IndexingStatus.getInstance(service.getName()).set(
			3,
			count,
			System.currentTimeMillis());
		
		stamp.addEndDocId = service.getLastDocumentId();
		stamp.deletedDocs = deletedDocs;

		// count covers only documents added, not those skipped as errors.
		status.setInsertSize(count);
		
		return error;
	}
	
	/**
	 * Sends each document to updateDocument and keeps only the numbers that matched: with 10
	 * documents of which 2 ids are unknown, count becomes 10 but updatedDocs holds 8.
	 */
	private int updateDocumentFromDirectory(String directory, RepositoryTimestamp stamp, CollectionStatus status) throws NxException, InterruptedException
	{
		List<File> fileList = createFileList(new File(directory));
		
		IntList updatedDocs = new IntList();
		
		int error = 0;
		DocumentReader reader;
		Reader r;

		int count = 0;
		for(int i = 0; i < fileList.size(); i++)
		{
			try
			{
				FileInputStream fis = new FileInputStream(fileList.get(i));
				String extension = FileUtil.getUpperExtension(fileList.get(i));
				
				try
				{
					r = new InputStreamReader(fis, extension);
				}
				catch(UnsupportedEncodingException ue)
				{
					NxException ne = new NxException(
						"RepositoryUpdater",
						"[ERROR] update documents",
						"Unsupported file encoding : " + fileList.get(i) + " (" + extension + ")",
						ue);
					Dispatcher.putMessageIfAvailable(AlertingReqMsg.create(ne));
					try { fis.close(); } catch(IOException ce) { }
					continue;
				}
				
				reader = new DocumentReader(fileList.get(i).getAbsolutePath(), schema, r);
			
				
				try
				{
					while (true)
					{
						Document d;
					
						try
						{
							d = reader.readDocument();
						}
						catch(NxException e)
						{
							if (ignoreError)
							{
								System.out.println(e);
								error++;
								continue;
							}
							else throw e;
						}
						
						if (d == null) break;
						
						int docId = service.updateDocument(d);
						if (docId >= 0)
						{
							updatedDocs.add(docId);
						}

						count++;
						if (count % 10000 == 0)
						{
							System.out.println("Repository Update[Update] : " + count + " documents processed.");
						}
					}
				}
				catch(NxException e)
				{
					throw new NxException(
						"RepositoryUpdater",
						"[ERROR] update documents",
						"Cannot update documents.",
						e);
				}
				finally
				{
					try
					{
						reader.close();
					}
					catch(IOException e) {}
				}
			}
			catch(IOException e)
			{
				throw new NxException(
					"RepositoryUpdater",
					"[ERROR] update documents",
					"Cannot update documents.",
					e);
			}
		}

		status.setUpdateSize(count);
		
		stamp.updatedDocs = updatedDocs;
		
		return error;
	}

	private int deleteDocumentFromDirectory(String directory, RepositoryTimestamp stamp, CollectionStatus status) throws NxException, InterruptedException
	{
		List<File> fileList = createFileList(new File(directory));

		IntList deletedDocs;
		// Reuses the insert pass's list when present, so replaced and explicitly deleted numbers
		// end up in one list.
		if (stamp.deletedDocs == null)
		{
			deletedDocs = new IntList();
		}
		else
		{
			deletedDocs = stamp.deletedDocs;
		}

		int error = 0;
		InBufferLineReader reader;
		Reader r;
		
		CharVector cv = new CharVector();

		int count = 0;
		for(int i = 0; i < fileList.size(); i++)
		{
			try
			{
				FileInputStream fis = new FileInputStream(fileList.get(i));
				String extension = FileUtil.getUpperExtension(fileList.get(i));
				
				try
				{
					r = new InputStreamReader(fis, extension);
				}
				catch(UnsupportedEncodingException ue)
				{
					NxException ne = new NxException(
						"RepositoryUpdater",
						"[ERROR] delete documents",
						"Unsupported file encoding : " + fileList.get(i) + " (" + extension + ")",
						ue);
					Dispatcher.putMessageIfAvailable(AlertingReqMsg.create(ne));
					try { fis.close(); } catch(IOException ce) { }
					continue;
				}
				
				// Each line of a delete file is one document id, read into cv through a 16384-char
				// buffer.
				reader = new InBufferLineReader(r, 16384);
			
				try
				{
					while (true)
					{
						boolean hasLine = reader.nextLine(cv);
						
						if (!hasLine) break;
						// Blank lines are skipped without counting.
						if (cv.length == 0) continue;
						int docId = service.deleteDocument(cv);
						deletedDocs.add(docId);
						count++;
					}
				}
				catch(IOException e)
				{
					throw new NxException(
						"RepositoryUpdater",
						"[ERROR] delete documents",
						"Cannot delete documents.",
						e);
				}
				finally
				{
					try
					{
						reader.close();
					}
					catch(IOException e) {}
				}
			}
			catch(IOException e)
			{
				throw new NxException(
					"RepositoryUpdater",
					"[ERROR] delete documents",
					"Cannot delete documents.",
					e);
			}
		}
		
		status.setDeleteSize(count);
		// The total is the whole delete set's entry count, not just this batch's deletions.
		status.setTotalDeleteSize(service.getDelList().nEntry());
		
		stamp.deletedDocs = deletedDocs;
		
		return error;
	}

	private List<File> createFileList(File f)
	{
		List<File> fileList = new ArrayList<File>();
		createFileList0(fileList, f);
		return fileList;
	}
	
	/**
	 * Walks the tree depth first, collecting regular files and skipping any whose path ends in
	 * .bak in any letter case, such as a.BAK. A missing directory is neither a directory nor a
	 * file, so it yields an empty list and that pass does nothing.
	 */
	private void createFileList0(List<File> fileList, File f)
	{
		if (f.isDirectory())
		{
			File fileArray[] = f.listFiles();
			for(int i = 0; i < fileArray.length; i++)
			{
				createFileList0(fileList, fileArray[i]);
			}
		}
		else
		{
			if (f.isFile() && (!f.getPath().toLowerCase().endsWith(".bak")))
			{
				fileList.add(f);
			}
		}
	}
}
