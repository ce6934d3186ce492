/*
 * Serves redirect lookups from one RedirectDictionary kept in memory and in a file, adding a
 * date-window check on each hit. A found entry is split into a start date, an end date and a URL.
 * The lookup succeeds only when the current date falls within that window, and the vector is then
 * narrowed to the URL. Construction and replace follow the same create-or-load and
 * write-temp-then-move pattern, guarded by a read-write lock.
 */
package m2.core.service.redirect;

import aiur.forge.util.DateUtil;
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

import m2.context.msg.RedirectDictionary;

public class RedirectManager
{
	private final File file;
	private final Lock rl;
	private final Lock wl;
	
	private RedirectDictionary dictionary;
	
	public RedirectManager(File f, boolean create)
	throws
		NxException
	{
		file = f;
		
		if (create || !f.exists())
		{
			try
			{
				dictionary = new RedirectDictionary(1);
				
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
				throw new NxException("RedirectManager", "[ERROR] initialze RedirectManager", "Cannot write Redirect dictionary : " + file, e);
			}
		}
		else
		{
			try
			{
				InputStream fis = new BufferedInputStream(new FileInputStream(f));
				try
				{
					dictionary = (RedirectDictionary) Transmitable.readFrom(fis);
				}
				finally
				{
					fis.close();
				}
			}
			catch (IOException e)
			{
				throw new NxException("RedirectManager", "[ERROR] initialze RedirectManager", "Cannot read Redirect dictionary : " + file, e);
			}
		}
		
		ReadWriteLock lock = new ReentrantReadWriteLock();
		rl = lock.readLock();
		wl = lock.writeLock();
	}
	
	public boolean get(String str, CharVector vector)
	{
		rl.lock();
		try
		{
			// Re-enters the read lock through the char[] overload, which a ReentrantReadWriteLock
			// permits for the same thread.
			return get(str.toCharArray(), 0, str.length(), vector);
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
			if (dictionary.get(symbol, begin, length, vector))
			{
				StringBuffer startDate = new StringBuffer();
				StringBuffer endDate = new StringBuffer();
				StringBuffer url = new StringBuffer();
				
				// entry layout: 8-char start date, 8-char end date (yyyyMMdd), then the URL
				int num = 0;
				// Example: a 20-char entry gives 8 start chars, 8 end chars and a 4-char URL; a
				// 16-char entry leaves the URL empty.
				for (int i=vector.start; i < vector.start+vector.length; i++)
				{
					if(8 > num) {
						startDate.append(vector.vector[i]);
					} else if(num >= 8 && num < 16 ) {
						endDate.append(vector.vector[i]);
					} else {
						url.append(vector.vector[i]);
					}
					num++;
				}
				
				// A whitespace-only URL also counts as absent. On this and every other false
				// return after a dictionary hit, vector keeps the raw entry rather than being
				// reset.
				if(url.toString().trim().equals("")) return false;
				
				try {
					int start 	= Integer.parseInt(startDate.toString());
					int now			= Integer.parseInt(DateUtil.getFormatString("yyyyMMdd"));
					int end			= Integer.parseInt(endDate.toString());
					
					// yyyyMMdd strings compare as integers in date order, and both bounds are
					// inclusive, so an entry is live on its start and end days.
					if(start <= now && now <= end)
					{
						// vector is re-pointed at a fresh array holding only the URL, dropping the
						// two date fields.
						vector.init(url.toString().toCharArray(),0,url.toString().length());
						return true;
					}
					else
					{
						return false;
					}
				}
				catch(Exception e) {
					// Any parse failure, such as non-digit characters in a date field, is treated
					// as no redirect.
					return false;
				}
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
	
	public synchronized void replace(RedirectDictionary newDic)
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
				throw new NxException("RedirectManager", "[ERROR] replace Redirect dictionary", "Cannot write Redirect dictionary : " + file, e);
			}
			
			// Swapped only after the move succeeds, so readers keep the previous dictionary if
			// writing fails.
			dictionary = newDic;
		}
		finally
		{
			wl.unlock();
		}
	}
}
