/*
 * Keeps one stopword dictionary per field name and stores the whole map in one file. The
 * constructor either writes an empty map when create is set or the file is missing, or loads the
 * existing file. Lookups take a read lock. replace builds a new map, writes it to a temporary
 * file, moves that file over the original, and only then swaps the map reference under the write
 * lock.
 */
package m2.core.service.stopword;

import aiur.forge.util.ByteUtil;
import aiur.nexus.common.NxException;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import m2.context.msg.StopwordDictionary;

public class FieldStopwordManager {

	private final File file;

	private final Lock rl;

	private final Lock wl;

	/**
	 * The map is not changed in place after construction. replace installs a whole new map, so
	 * readers see either the old map or the new one.
	 */
	private HashMap<String, StopwordDictionary> dicMap;

	/**
	 * Constructor : initialize <code>FieldStopwordManager</code>
	 * 
	 * @param file
	 * @param create
	 * @throws NxException
	 * 
	 */
	public FieldStopwordManager(File file, boolean create) throws NxException {
		this.file = file;
		dicMap = new HashMap<String, StopwordDictionary>();
		// create overwrites an existing file with a map of size zero, which discards any stored
		// dictionaries.
		if (create || !file.exists()) {
			try {
				write();
			} catch (IOException e) {
				throw new NxException(
						"FieldStopwordManager",
						"[ERROR] initialize FieldStopwordManager",
						"Cannot write FieldStopword dictionary : " + file, e);
			}
		} else {
			try {
				read();
			} catch (IOException e) {
				throw new NxException(
						"FieldStopwordManager",
						"[ERROR] initialize FieldStopwordManager",
						"Cannot read FieldStopword dictionary : " + file, e);
			}
		}

		ReadWriteLock lock = new ReentrantReadWriteLock();
		this.rl = lock.readLock();
		this.wl = lock.writeLock();
	}

	public boolean find(String field, String str) {
		rl.lock();
		try {
			// dicMap.get returns null for an unknown field, which has no stopwords.
			StopwordDictionary dictionary = dicMap.get(field);
			if (dictionary == null)
				return false;
			return dictionary.find(str);
		} finally {
			rl.unlock();
		}
	}

	public boolean find(String field, char[] symbol, int begin, int length) {
		rl.lock();
		try {
			StopwordDictionary dictionary = dicMap.get(field);
			if (dictionary == null)
				return false;
			return dictionary.find(symbol, begin, length);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Returns the stored dictionary reference, or null for an unknown field. The read lock covers
	 * only the lookup, not later use of the result.
	 */
	public StopwordDictionary getFieldstopDic(String field) {
		rl.lock();
		try {
			return dicMap.get(field);
		} finally {
			rl.unlock();
		}

	}

	/**
	 * File layout: an int count, then for each field its name followed by that dictionary's
	 * writeTo output. read() consumes the same order, and an empty map writes only the count 0.
	 */
	private void write() throws IOException {
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
		try {
			Iterator<String> it = dicMap.keySet().iterator();
			ByteUtil.writeInt(fos, dicMap.size());
			while (it.hasNext()) {
				String fieldName = it.next();
				ByteUtil.writeString(fos, fieldName);
				StopwordDictionary dic = dicMap.get(fieldName);
				dic.writeTo(fos);
			}
		} finally {
			fos.close();
		}
	}

	private void write(HashMap<String, StopwordDictionary> newDicMap)
			throws IOException {
		// Writing to the ".tmp" path first means a failed write leaves the existing file
		// untouched. Only a completed file is moved over the original.
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(tmp));
		try {
			Iterator<String> it = newDicMap.keySet().iterator();
			ByteUtil.writeInt(fos, newDicMap.size());
			while (it.hasNext()) {
				String fieldName = it.next();
				ByteUtil.writeString(fos, fieldName);
				StopwordDictionary dic = newDicMap.get(fieldName);
				dic.writeTo(fos);
			}
		} finally {
			fos.close();
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private void read() throws IOException {
		InputStream fis = new BufferedInputStream(new FileInputStream(file));
		try {
			int size = ByteUtil.readInt(fis);
			for (int i = 0; i < size; i++) {
				String fieldName = ByteUtil.readString(fis);
				StopwordDictionary dic = (StopwordDictionary) StopwordDictionary.readFrom(fis);
				// Entries go into the map created by the constructor. If a field name repeats, the
				// later dictionary replaces the earlier one.
				dicMap.put(fieldName, dic);
			}
		} finally {
			fis.close();
		}
	}

	/**
	 * fieldName and newDic are parallel arrays, and newDic must be at least as long as fieldName.
	 * With a repeated name the later index wins. synchronized orders concurrent replace calls, and
	 * the write lock blocks lookups during the file write and the swap.
	 */
	public synchronized void replace(String[] fieldName,
			StopwordDictionary[] newDic) throws NxException {
		wl.lock();
		try {
			HashMap<String, StopwordDictionary> newDicMap = new HashMap<String, StopwordDictionary>();
			for (int i = 0; i < fieldName.length; i++)
				newDicMap.put(fieldName[i], newDic[i]);

			write(newDicMap);
			// This runs only after write succeeds, so on IOException the old map stays in use.
			this.dicMap = newDicMap;
		} catch (IOException e) {
			throw new NxException(
					"FieldStopwordManager",
					"[ERROR] replace FieldStopword dictionary",
					"Cannot write FieldStopword dictionary : " + file, e);
		} finally {
			wl.unlock();
		}
	}

}
