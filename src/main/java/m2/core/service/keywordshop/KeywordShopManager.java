/*
 * Keeps one KeywordShopDictionary in memory, mirrored in a single file, and serves lookups against
 * it under a read-write lock. The constructor either writes a fresh dictionary to the file or
 * loads the existing one. The find methods share the read lock. replace holds the write lock while
 * it writes the new dictionary to a temporary file, moves that file over the old one and only then
 * swaps the in-memory reference.
 */
package m2.core.service.keywordshop;

import aiur.nexus.common.NxException;
import aiur.stargate.msg.Transmitable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import m2.context.msg.KeywordShopDictionary;
import m2.context.msg.KeywordShopEntry;

public class KeywordShopManager
{
	private final File file;
	private final Lock rl;
	private final Lock wl;
	
	private KeywordShopDictionary dictionary;
	
	public KeywordShopManager(File f, boolean create)
	throws
		NxException
	{
		file = f;
		
		// When create is true, an existing file is overwritten with a new empty dictionary. A
		// missing file is created the same way, so once the constructor returns normally the file
		// exists.
		if (create || !f.exists())
		{
			try
			{
				dictionary = new KeywordShopDictionary(1);
				
				OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
				try
				{
					dictionary.writeTo(fos);
				}
				finally
				{
					fos.close();
				}
			}
			catch (IOException e)
			{
				throw new NxException("KeywordShopManager", "[ERROR] initialize KeywordShopManager", "Cannot write KeywordShop dictionary : " + file, e);
			}
		}
		else
		{
			try
			{
				InputStream fis = new BufferedInputStream(new FileInputStream(f));
				try
				{
					dictionary = (KeywordShopDictionary) Transmitable.readFrom(fis);
				}
				finally
				{
					fis.close();
				}
			}
			catch (IOException e)
			{
				throw new NxException("KeywordShopManager", "[ERROR] initialize KeywordShopManager", "Cannot read KeywordShop dictionary : " + file, e);
			}
		}
		
		ReadWriteLock lock = new ReentrantReadWriteLock();
		rl = lock.readLock();
		wl = lock.writeLock();
	}
	
	public boolean find(String str, KeywordShopEntry data)
	{
		rl.lock();
		try
		{
			// The char[] overload takes the read lock again; a ReentrantReadWriteLock lets the
			// same thread hold it twice, and both holds are released.
			return find(str.toCharArray(), 0, str.length(), data);
		}
		finally
		{
			rl.unlock();
		}
	}
	
	public boolean find(char[] symbol, int begin, int length, KeywordShopEntry data)
	{
		rl.lock();
		try
		{
			if (dictionary.find(symbol, begin, length, data))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		finally
		{
			rl.unlock();
		}
	}
	
	/**
	 * Holding the write lock for the whole write-and-move means no lookup sees the new dictionary
	 * before its file is in place.
	 */
	public synchronized void replace(KeywordShopDictionary newDic)
	throws
		NxException
	{
		wl.lock();
		try
		{
			OutputStream fos;
			try
			{
				File tmp = new File(file.getPath() + ".tmp");
				fos = new BufferedOutputStream(new FileOutputStream(tmp));
				try
				{
					newDic.writeTo(fos);
				}
				finally
				{
					fos.close();
				}
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				throw new NxException("KeywordShopManager", "[ERROR] replace KeywordShop dictionary", "Cannot write KeywordShop dictionary : " + file, e);
			}
			
			// Reached only after the move succeeds, so on an IOException the previous dictionary
			// keeps serving lookups.
			dictionary = newDic;
		}
		finally
		{
			wl.unlock();
		}
	}
}
