/*
 * Holds one stopword dictionary that is either created in a file or loaded from it. It answers
 * lookups for strings, whole char arrays, slices and CharVectors, and all of these share a read
 * lock. replace stores the new dictionary through a temporary file and swaps the in-memory
 * reference under the write lock.
 */
package m2.core.service.stopword;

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

import m2.context.msg.StopwordDictionary;

/**
 * Manager of <code>StopwordDictionary</code>. highly concurrent for
 * <code>StopwordDictionary</code>.
 * 
 * 
 */
public class StopwordManager {

	private final File file;

	private final Lock rl;

	private final Lock wl;

	private StopwordDictionary dictionary;
	/**
	 * Constructor : initialize <code>StopwordManager</code>
	 * 
	 * @param file
	 * @param create
	 * @throws NxException
	 * 
	 */
	public StopwordManager(File file, boolean create) throws NxException {
		this.file = file;
		if (create || !file.exists()) {
			try {
				// The new dictionary is written at once, so a later construction without create
				// can load the file. create overwrites any existing file.
				this.dictionary = new StopwordDictionary(1);
				OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
				try{
					this.dictionary.writeTo(fos);
				}finally{
					fos.close();
				}
			} catch (IOException e) {
				throw new NxException("StopwordManager",
						"[ERROR] initialize StopwordManager",
						"Cannot write Stopword dictionary : " + file, e);
			}
		} else {
			try {
				InputStream fis = new BufferedInputStream(new FileInputStream(file));
				try{
					// The cast expects the file to hold a StopwordDictionary, as this class writes
					// it.
					this.dictionary = (StopwordDictionary) Transmitable.readFrom(fis);
				}finally{
					fis.close();
				}
			} catch (IOException e) {
				throw new NxException("StopwordManager",
						"[ERROR] initialize StopwordManager",
						"Cannot read Stopword dictionary : " + file, e);
			}
		}
		
		ReadWriteLock lock = new ReentrantReadWriteLock();
		this.rl = lock.readLock();
		this.wl = lock.writeLock();
	}


	public boolean find(String str) {
		rl.lock();
		try {
			return dictionary.find(str);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Checks the whole array: {'a','n'} becomes find(symbol, 0, 2).
	 */
	public boolean find(char[] symbol) {
		return find(symbol, 0, symbol.length);
	}

	public boolean find(char[] symbol, int begin, int length) {
		rl.lock();
		try {
			return dictionary.find(symbol, begin, length);
		} finally {
			rl.unlock();
		}
	}
	
	public boolean find(CharVector cv)
	{
		// Only the slice of cv.vector from cv.start for cv.length chars is checked, not the whole
		// backing array.
		return find(cv.vector, cv.start, cv.length);
	}

	/**
	 * replace previous Dictionary with <code>newDic</code>
	 * 
	 * @param newDic
	 * @throws NxException
	 * 
	 */
	public synchronized void replace(StopwordDictionary newDic)
			throws NxException {
		// The write lock is held across the file write and move, so every lookup waits until the
		// whole replacement finishes.
		wl.lock();
		try {
			try {
				File tmp = new File(file.getPath() + ".tmp");
				OutputStream fos = new BufferedOutputStream(new FileOutputStream(tmp));
				try{
					newDic.writeTo(fos);
				}finally{
					fos.close();
				}
				// The original file is replaced only after newDic has been fully written, so a
				// failed write keeps the old file.
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new NxException("StopwordManager",
						"[ERROR] replace Stopword Dictionary",
						"Cannot write Stopword dictionary : " + file, e);
			}
			// This line is reached only after the move succeeds, so on IOException the old
			// dictionary stays in memory, matching the file.
			this.dictionary = newDic;
		} finally {
			wl.unlock();
		}
	}
	
}
