/*
 * Saves and loads a repository's bookkeeping record in one file using Java object serialization:
 * the documents-per-segment count, the last document number, an array of Document objects and,
 * optionally, the collection setting wrapped in an XmlT. write and read must keep the same order:
 * two ints, then the array, then the setting. The setting is appended only when it is non-null.
 * read tolerates a failure on that trailing part, so a file without a readable setting still
 * loads, with setting left null. The fields are filled through the setters before write, or by
 * read.
 */
package m2.core.repository;

import aiur.nexus.common.NxException;
import aiur.stargate.msg.Transmitable;
import aiur.stargate.msg.type.XmlT;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import m2.context.setting.collection.CollectionSettingType;
import m2.core.repository.document.Document;

public class RepositoryInfoFile
{
	private File file;
	
	private int lastDocNumber;
	private int documentPerSegment;
	
	private CollectionSettingType setting;
	
	/**
	 * Serialized as a single object, so read casts it back from whatever array was written; an
	 * unknown class surfaces as ClassNotFoundException.
	 */
	private Document[] writingDocument;
	
	public RepositoryInfoFile(File file)
	{
		this.file = file;
	}
	
	public int getDocumentPerSegment()
	{
		return documentPerSegment;
	}
	
	public File getFile()
	{
		return file;
	}
	
	public int getLastDocNumber()
	{
		return lastDocNumber;
	}
	
	public CollectionSettingType getSetting()
	{
		return setting;
	}
	
	public void setSetting(CollectionSettingType setting)
	{
		this.setting = setting;
	}
	
	public Document[] getWritingDocument()
	{
		return writingDocument;
	}

	public void read()
	throws
		NxException
	{
		try
		{
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
			try
			{
			documentPerSegment = in.readInt();
			lastDocNumber = in.readInt();
			writingDocument = (Document[])in.readObject();
			
			// Separate try, so an IOException while reading only the trailing setting is logged
			// and leaves setting null instead of failing the whole read.
			try
			{
				XmlT xmlT = (XmlT)Transmitable.readFrom(in);
				if (xmlT != null)
				{
					setting = (CollectionSettingType)xmlT.getSettingObject();
				}
				else
				{
					System.err.println("Stored null setting might be ignored.");
				}
			}
			catch(IOException e)
			{
				System.err.println("Current repository info file seems made in old version or corrupted.");
				setting = null;
			}
			
			}
			finally
			{
				in.close();
			}
		}
		catch(IOException e)
		{
			throw new NxException(
				"RepositoryInfoFile",
				"[ERROR] read repository information file",
				"Cannot read repository information file : " + file,
				e);
		}
		catch(ClassNotFoundException e)
		{
			throw new NxException(
				"RepositoryInfoFile",
				"[ERROR] read repository information file",
				"Cannot read repository information file (Class not found): " + file,
				e);
		}
	}

	public void setDocumentPerSegment(int documentPerSegment)
	{
		this.documentPerSegment = documentPerSegment;
	}
	
	public void setFile(File file)
	{
		this.file = file;
	}

	public void setLastDocNumber(int lastDocNumber)
	{
		this.lastDocNumber = lastDocNumber;
	}

	public void setWritingDocument(Document[] writingDocument)
	{
		this.writingDocument = writingDocument;	
	}
	
	public void write() throws NxException
	{
		try
		{
			// FileOutputStream truncates the file, so each write replaces the whole record; the
			// close in the finally flushes the buffered stream.
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try
			{
			out.writeInt(documentPerSegment);
			out.writeInt(lastDocNumber);
			out.writeObject(writingDocument);
			
			// insert setting
			if (setting != null)
			{
				new XmlT(setting, "m2.context.setting.collection").writeTo(out);
			}
			
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException e)
		{
			throw new NxException(
				"RepositoryInfoFile",
				"[ERROR] write repository information file",
				"Cannot write repository information file : " + file,
				e);
		}
	}
}
