/*
 * Writes text to a series of numbered files and moves on to the next file when checkSize finds the
 * current file larger than the split size. Callers write freely and call checkSize only at safe
 * boundaries, so no single write is split across files; close ends only the current file.
 */
package m2.core.dbwatcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;

public class DbWatcherFileWriter {

	private static final DecimalFormat FORMATTER = new DecimalFormat("0000");
	
	private final String filePrefix;
	private final String encoding;
	private final int splitSize;

	private int sequence;
	private BufferedWriter out;
	private File currentFile;

	public DbWatcherFileWriter(String filename, String encoding, int splitSize) throws IOException {
		this.filePrefix = filename;
		this.encoding = encoding;
		this.splitSize = splitSize;
		this.sequence = 0;
		openNextFile();
	}

	private void openNextFile() throws IOException {
		if (out != null) {
			out.close();
		}
		
		// Puts the sequence before the last dot: "insert.txt" with sequence 0 becomes
		// "insert.0000.txt", and "insert" becomes "insert.0000".
		int index = filePrefix.lastIndexOf('.');
		if (index == -1) {
			currentFile = new File(filePrefix + "." + FORMATTER.format(sequence));
		}
		else {
			currentFile = new File(filePrefix.substring(0, index) + "." + FORMATTER.format(sequence) + filePrefix.substring(index));
		}
		FileOutputStream fos = new FileOutputStream(currentFile);
		try {
			out = new BufferedWriter(new OutputStreamWriter(fos, encoding), 32768);
		}
		catch (IOException e) {
			fos.close();
			throw e;
		}
		// The sequence advances only after the file opens, so the numbers stay contiguous.
		sequence++;
	}
	
	public void checkSize() throws IOException {
		// File.length counts only bytes already on disk, so characters still in the 32768-char
		// buffer are not included.
		if (currentFile.length() > splitSize) {
			openNextFile();
		}
	}

	public void write(int ch) throws IOException {
		out.write(ch);
	}

	public void write(char[] cbuf) throws IOException {
		out.write(cbuf);
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		out.write(cbuf, off, len);
	}

	public void write(String str) throws IOException {
		out.write(str);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
