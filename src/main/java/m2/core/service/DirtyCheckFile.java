/*
 * Keeps a dirty/clean flag in memory and mirrors it into a file holding one marker byte, so the
 * state survives restarts. The constructor reads the file once. toDirty and toClean rewrite the
 * file only when the state changes, except that toDirty also retries after a failed write.
 */
package m2.core.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DirtyCheckFile {
	private static final int STATUS_DIRTY = 0x33;
	private static final int STATUS_CLEAN = 0x95;

	private final File file;
	private boolean isDirty;
	/**
	 * Becomes false after a failed write, which lets toDirty write again even when already dirty.
	 */
	private boolean fileSynced = true;
	
	public DirtyCheckFile(File file) {
		this.file = file;
		
		isDirty = checkFileDirty();
	}
	
	public synchronized void toDirty() {
		if(!isDirty || !fileSynced) {
			isDirty = true;
			writeFileDirty(true);
		}
	}
	
	public synchronized void toClean() {
		if(isDirty) {
			isDirty = false;
			writeFileDirty(false);
		}
	}
	
	/**
	 * Missing means clean; a length other than one, a read error, or any byte other than the clean
	 * marker means dirty.
	 */
	private boolean checkFileDirty() {
		if(!file.exists()) {
			//파일이 없으면 클린 상태로 본다.
			return false;
		}
		
		if(file.length() != 1) {
			//파일의 길이가 1이 아니다.
			return true;
		}
		
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			int value = is.read();
			if(value != STATUS_CLEAN) {
				return true;
			}
		}catch(IOException ignore) {
			return true;
		}finally {
			if(is != null) {
				try {is.close();}catch(IOException ignore) {}
			}
		}
		
		return false;
	}
	
	private void writeFileDirty(boolean isDirty) {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			if(isDirty) {
				os.write(STATUS_DIRTY);
			}
			else {
				os.write(STATUS_CLEAN);
			}
			fileSynced = true;
		}
		catch(IOException ignore) {
			fileSynced = false;
		}
		finally {
			if(os != null) {
				try {os.close();}catch(IOException ignore) {}
			}
		}
	}
	
	public boolean isDirty() {
		return isDirty;
	}
}
