/*
 * Holds a system and a user RecommendDictionary, each loaded from or created in its own file, and
 * answers lookups from them under one shared read-write lock. The combined get methods consult the
 * user dictionary first and fall back to the system one, while getSys and getUser query a single
 * dictionary. Each replace method writes its new dictionary to a temporary file beside the target,
 * moves it into place, then swaps the in-memory reference. All of this happens while holding the
 * write lock, so replacing either dictionary briefly blocks every lookup.
 */
package m2.core.service.recommend;

import aiur.forge.util.vector.CharVector;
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

import m2.context.msg.RecommendDictionary;

public class RecommendManager
{
	private final File sysDicFile;
	private final File userDicFile;
	
	private final Lock rl;
	private final Lock wl;
	
	private RecommendDictionary sysDic;
	private RecommendDictionary userDic;
	
	/**
	 * The constructor uses this for both files. A true create flag, or a missing file, yields a
	 * new dictionary that is written out at once; otherwise the file is read back through
	 * Transmitable.readFrom and cast. An IOException in either path becomes an NxException naming
	 * the file.
	 */
	private RecommendDictionary loadDic(File file, boolean create)
	throws
		NxException
	{
		RecommendDictionary dic = null;
		
		if (create || !file.exists())
		{
			dic = new RecommendDictionary(1);
			
			try
			{
				OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
				try
				{
					dic.writeTo(fos);
				}
				finally
				{
					fos.close();
				}
			}
			catch (IOException e)
			{
				throw new NxException("RecommendManager", "[ERROR] initialize RecommendManager", "Cannot write Recommend dictionary : " + file, e);
			}
		}
		else
		{
			try
			{
				InputStream fis = new BufferedInputStream(new FileInputStream(file));
				try
				{
					dic = (RecommendDictionary) Transmitable.readFrom(fis);
				}
				finally
				{
					fis.close();
				}
			}
			catch (IOException e)
			{
				throw new NxException("RecommendManager", "[ERROR] initialize RecommendManager", "Cannot read Recommend dictionary : " + file, e);
			}
		}
		
		return dic;
	}
	
	public RecommendManager(File sysF, File userF, boolean create)
	throws
		NxException
	{
		sysDicFile = sysF;
		userDicFile = userF;
		
		// The create flag applies to both files, so true resets the system and user dictionaries
		// together; if the system file fails, the user file is not touched.
		sysDic = loadDic(sysDicFile, create);
		userDic = loadDic(userDicFile, create);
		
		ReadWriteLock lock = new ReentrantReadWriteLock();
		rl = lock.readLock();
		wl = lock.writeLock();
	}
	
	public boolean get(String str, CharVector vector)
	{
		rl.lock();
		try
		{
			// A user hit wins, so a user entry overrides the system entry for the same key; the
			// system dictionary is asked only when the user one returns false.
			if (userDic.get(str, vector))
			{
				return true;
			}
			else 
			{
				return sysDic.get(str, vector);
			}
		}
		finally
		{
			rl.unlock();
		}
	}
	
	public boolean getSys(String str, CharVector vector)
	{
		rl.lock();
		try
		{
			return sysDic.get(str, vector);
		}
		finally
		{
			rl.unlock();
		}
	}
	
	public boolean getUser(String str, CharVector vector)
	{
		rl.lock();
		try
		{
			return userDic.get(str, vector);
		}
		finally
		{
			rl.unlock();
		}
	}
	
	public boolean get(char[] symbol, int begin, int length, CharVector vector)
	{
		rl.lock();
		try
		{
			if (userDic.get(symbol, begin, length, vector))
			{
				return true;
			}
			else 
			{
				return sysDic.get(symbol, begin, length, vector);
			}
		}
		finally
		{
			rl.unlock();
		}
	}
	
	public boolean getSys(char[] symbol, int begin, int length, CharVector vector)
	{
		rl.lock();
		try
		{
			return sysDic.get(symbol, begin, length, vector);
		}
		finally
		{
			rl.unlock();
		}
	}
	
	public boolean getUser(char[] symbol, int begin, int length, CharVector vector)
	{
		rl.lock();
		try
		{
			return userDic.get(symbol, begin, length, vector);
		}
		finally
		{
			rl.unlock();
		}
	}
	
	/**
	 * Both replace methods take the same write lock, so swapping the system dictionary also blocks
	 * user lookups until it finishes.
	 */
	public synchronized void replaceSysDic(RecommendDictionary newSysDic)
	throws
		NxException
	{
		wl.lock();
		try
		{
			try
			{
				File tmp = new File(sysDicFile.getPath() + ".tmp");
				OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp));
				try
				{
					newSysDic.writeTo(os);
				}
				finally
				{
					os.close();
				}
				Files.move(tmp.toPath(), sysDicFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				throw new NxException("RecommendManager", "[ERROR] replace System Recommend dictionary", "Cannot write System Recommend dictionary : " + sysDicFile, e);
			}
			
			// Assigned only after the file move succeeds, so a failed write leaves the previous
			// system dictionary serving lookups.
			sysDic = newSysDic;
		}
		finally
		{
			wl.unlock();
		}
	}
	
	public synchronized void replaceUserDic(RecommendDictionary newUserDic)
	throws
		NxException
	{
		wl.lock();
		try
		{
			try
			{
				File tmp = new File(userDicFile.getPath() + ".tmp");
				OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp));
				try
				{
					newUserDic.writeTo(os);
				}
				finally
				{
					os.close();
				}
				Files.move(tmp.toPath(), userDicFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				throw new NxException("RecommendManager", "[ERROR] replace User Recommend dictionary", "Cannot write User Recommend dictionary : " + userDicFile, e);
			}
			
			// Same ordering as the system swap: the in-memory user dictionary changes only once
			// its file has been replaced.
			userDic = newUserDic;
		}
		finally
		{
			wl.unlock();
		}
	}
}
