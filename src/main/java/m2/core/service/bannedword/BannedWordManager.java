/*
 * Keeps a banned-word dictionary in memory, backed by a file, and answers lookups against it while
 * allowing the dictionary to be swapped at runtime. The constructor either writes a new dictionary
 * to the file or deserializes the one already there. The find overloads take the shared read lock
 * and delegate to the dictionary. replace writes the new dictionary to a temporary file, moves it
 * over the original and only then publishes it, all under the exclusive write lock, so lookups
 * never see a dictionary that is not yet on disk.
 */
package m2.core.service.bannedword;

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

import m2.context.msg.BannedWordDictionary;

public class BannedWordManager {
  // * fields --------------------------------------------------------------------------------------

  private final File file;

  /**
   * Both are views of one ReentrantReadWriteLock, so any number of find calls can hold rl at once,
   * while wl in replace waits for them and keeps new ones out.
   */
  private final Lock rl, wl;
  /**
   * Not final because replace reassigns it; reads happen under rl and the assignment under wl,
   * which makes the new reference visible to later readers.
   */
  private BannedWordDictionary dictionary;

  // * initializations -----------------------------------------------------------------------------

  
  // * file - Dictionary file
  // * create - Create a new empty dictionary even if the file exists
  public BannedWordManager(File file, boolean create) throws NxException {
    this.file = file;
    // A missing file is handled like create=true, so the first start creates the file instead of
    // failing.
    if (create || !file.exists()) {    	
    	OutputStream fos = null;
    	
      try {    	    	    	
        dictionary = new BannedWordDictionary(1);
        // FileOutputStream truncates an existing file, so with create=true any dictionary already
        // stored there is overwritten.
        fos = new BufferedOutputStream(new FileOutputStream(this.file));       
        try
        {
            dictionary.writeTo(fos);
        }
        finally
        {
            fos.close();
        } 
      } catch (IOException e) {
        throw new NxException("BannedWordManager", "[ERROR] initialize BannedWordManager",
          "Cannot write BannedWord dictionary : " + file, e);
      }
            
    } else {
    	InputStream fis = null;
    	
      try {
        fis = new BufferedInputStream(new FileInputStream(file));
        try
        {
            dictionary = (BannedWordDictionary)Transmitable.readFrom(fis);
        }
        finally
        {
            fis.close();
        } 
      } catch (IOException e) {
        throw new NxException("BannedWordManager", "[ERROR] initialize BannedWordManager",
          "Cannot read BannedWord dictionary : " + file, e);
      }
    }

    ReadWriteLock lock = new ReentrantReadWriteLock();
    rl = lock.readLock();
    wl = lock.writeLock();
  }


  // * implements methods --------------------------------------------------------------------------

  public boolean find(String word) {
    rl.lock();
    try {
      return dictionary.find(word);
    } finally {
      rl.unlock();
    }
  }

  public boolean find(char[] symbol, int begin, int length) {
	  rl.lock();
	    try {
	      return dictionary.find(symbol, begin, length);
	    } finally {
	      rl.unlock();
	    }
  }
  
  
  public boolean find(char[] symbol) {
	  // Searches the whole array; a null array throws NullPointerException here, before any lock
	  // is taken.
	  return find(symbol, 0, symbol.length);
	  
  }

  public boolean find(CharVector cv) {
	  // The CharVector's start and length select the slice of its backing array to look up.
	  return find(cv.vector, cv.start, cv.length);
  }
  
  /**
   * The write lock is taken before the disk write, so lookups are blocked for the whole write and
   * move, not only for the reference swap.
   */
  public synchronized void replace(BannedWordDictionary newDic) throws NxException {
	  
	  OutputStream fos = null;      
      wl.lock();
      try {
        // Writing to "<path>.tmp" first leaves the original file unchanged if serialization fails
        // partway.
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
        // Assigned only after the move succeeds, so on IOException the in-memory dictionary stays
        // the old one.
        dictionary = newDic;        
      } catch (IOException e) {
        throw new NxException("BannedWordManager", "[ERROR] replace BannedWord Dictionary",
          "Cannot write BannedWord dictionary : " + file, e);
      } finally {
        wl.unlock();
      }
  }
  
}
