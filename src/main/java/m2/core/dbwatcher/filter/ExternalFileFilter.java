/*
 * Hands a batch of files to an external command and merges the text it extracts back into
 * fieldSet. runFilter clears the working directory, writes the file names to workingFile.txt, runs
 * the command on that directory, and only on exit code 0 reads workingFile.txt again, which now
 * holds binary result records. Each record's body is appended to the cell named by its
 * FileFilteringInfo, and its metadata to a second cell when one is given. readString reuses
 * readBuffer, growing it to the longest string read so far.
 */
package m2.core.dbwatcher.filter;

import aiur.forge.util.ByteUtil;
import aiur.forge.util.FileUtil;
import aiur.forge.util.M2SEnv;
import aiur.forge.util.process.RuntimeExecutor;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class ExternalFileFilter {

	final private static String EXTERNAL_FILTER_DIRECTORY = M2SEnv.getHome() + "/util/filter/";
	final private static String COMMAND_EXE = EXTERNAL_FILTER_DIRECTORY + "dqfattacher";
	final private static String LOG_DIRECTORY = EXTERNAL_FILTER_DIRECTORY + "log";

	/**
	 * Writes one file name per line in UTF-8 and skips null entries, so line order follows list
	 * order; processResultFile relies on that order when it matches results.
	 */
	private void makeRequestFile(
			final List<FileFilteringInfo> filteringInfo,
			final File workingFilename
			) throws IOException {

		final BufferedWriter requestOut =
			new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(workingFilename), "UTF-8"
					));
		try{

			final int nFile = filteringInfo.size();
			for(int i=0 ; i<nFile ; i++){
				final FileFilteringInfo fInfo = filteringInfo.get(i);
				if(fInfo == null) continue;
				requestOut.write(filteringInfo.get(i).filename);
				requestOut.write('\n');
			}

		} finally{
			try{requestOut.close();}catch(IOException ignore){}
		}
	}

	protected int runExternalFilter(final File workingDirectory) throws IOException, InterruptedException {
		// The executable gets .exe on Windows. The command passes the working directory, the
		// filter directory and the log directory, each wrapped in double quotes.
		final String cmdExt = M2SEnv.IS_WINDOWS ? ".exe" : "";
		final String cmd =
			"\""+COMMAND_EXE+cmdExt+"\" "
			+"\""+workingDirectory.getAbsolutePath()+"\" "
			+"\""+EXTERNAL_FILTER_DIRECTORY+"\" "
			+"\""+LOG_DIRECTORY+"\""
			;
		return RuntimeExecutor.execute(cmd);
	}

	private byte[] readBuffer = new byte[512];
	/**
	 * Reads a length prefix (a short for paths, an int for every other field), then decodes that
	 * many bytes as UTF-8. A negative length fails, and zero gives an empty string without reading
	 * further.
	 */
	private String readString(final InputStream in, boolean useShortLength) throws IOException {
		final int size;
		if(useShortLength) size = ByteUtil.readShort(in);
		else size = ByteUtil.readInt(in);
		if(size < 0) throw new IOException("Illegal string length : "+size);
		if(size==0) return "";

		// readBuffer only grows: a 2000-byte string replaces the 512-byte array, and later reads
		// reuse the 2000-byte one.
		if(size > readBuffer.length) readBuffer = new byte[size];
		ByteUtil.readExactBytes(in, readBuffer, 0, size);
		return new String(readBuffer, 0, size, "UTF-8");
	}

	private void processResultFile(
			final List<FileFilteringInfo> filteringInfo,
			final String[][] fieldSet,
			final File workingFilename) throws IOException {

		final int nFile = filteringInfo.size();
		final StringBuffer sb = new StringBuffer();
		final BufferedInputStream in = new BufferedInputStream(new FileInputStream(workingFilename));
		try{

			// results come back in request order, so the scan position is kept across records
			int i = 0;
			// Records are read until the buffered stream reports no bytes left. Each record holds
			// a short, a path, and ten further strings ending with body.
			while(in.available()!=0) {
				// leading short of each record is not used
				ByteUtil.readShort(in);
				final String path = readString(in, true);
				final String title = readString(in, false);
				final String subject = readString(in, false);
				final String author = readString(in, false);
				final String keywords = readString(in, false);
				final String comments = readString(in, false);
				final String templates = readString(in, false);
				final String lastauthor = readString(in, false);
				final String revnumber = readString(in, false);
				final String appname = readString(in, false);
				final String body = readString(in, false);

				FileFilteringInfo fInfo = null;
				// i only moves forward. For requests a, b, c with results for a and c, record a
				// stops the scan at 1, and record c skips b and stops at 3. A path found in no
				// remaining entry runs i up to nFile, after which no later record matches.
				while(i < nFile) {
					final FileFilteringInfo candidate = filteringInfo.get(i++);
					if(candidate!=null && candidate.filename.equals(path)) {
						fInfo = candidate;
						break;
					}
				}
				// An unmatched record is dropped. Its bytes are already consumed, so the next
				// record still starts at the right place.
				if(fInfo==null) continue;

				final int docPosition = fInfo.docPosition;
				final int fieldPosition =  fInfo.fieldPosition;
				final int metaFieldPosition = fInfo.metaFieldPosition;

				// Bodies accumulate: each matched file adds its text plus a newline to whatever
				// the cell already holds.
				fieldSet[docPosition][fieldPosition] += body+"\n";

				if(metaFieldPosition >= 0){
					// The nine metadata values are each followed by '|', after newlines, carriage
					// returns and '|' inside them become spaces, so the appended text stays one
					// pipe-delimited line. For example, a title A|B with the rest empty yields A B
					// followed by nine pipes.
					sb.setLength(0);
					sb.append(title.replace('\n', ' ').replace('\r', ' ').replace('|', ' ')).append('|');
					sb.append(subject.replace('\n', ' ').replace('\r', ' ').replace('|', ' ')).append('|');
					sb.append(author.replace('\n', ' ').replace('\r', ' ').replace('|', ' ')).append('|');
					sb.append(keywords.replace('\n', ' ').replace('\r', ' ').replace('|', ' ')).append('|');
					sb.append(comments.replace('\n', ' ').replace('\r', ' ').replace('|', ' ')).append('|');
					sb.append(templates.replace('\n', ' ').replace('\r', ' ').replace('|', ' ')).append('|');
					sb.append(lastauthor.replace('\n', ' ').replace('\r', ' ').replace('|', ' ')).append('|');
					sb.append(revnumber.replace('\n', ' ').replace('\r', ' ').replace('|', ' ')).append('|');
					sb.append(appname.replace('\n', ' ').replace('\r', ' ').replace('|', ' ')).append('|');

					fieldSet[docPosition][metaFieldPosition] += sb.toString();
				}
			}
		} finally {
			try{in.close();}catch(IOException ignore){}
		}
	}

	public void runFilter(
			List<FileFilteringInfo> filteringInfo,
			String[][] fieldSet,
			File workingDirectory) throws IOException, InterruptedException {

		final File workingFile = new File(workingDirectory, "workingFile.txt");

		// A path that is an existing file is refused. Otherwise whatever the directory held is
		// removed before the request file is written.
		if(workingDirectory.isFile()) throw new IOException(
				"ExternalFileFilter, destination path is not a directory : "
				+workingDirectory.getAbsolutePath()
		);
		FileUtil.deleteDir(workingDirectory);
		workingDirectory.mkdirs();
		// The log directory passed to the command is created if it is absent.
		new File(LOG_DIRECTORY).mkdirs();

		makeRequestFile(filteringInfo, workingFile);
		final int returnCode = runExternalFilter(workingDirectory);
		// A nonzero exit throws before fieldSet is touched.
		if(returnCode!=0) throw new IOException("ExternalFileFilter : external filter exited with error code : "+returnCode);

		processResultFile(filteringInfo, fieldSet, workingFile);
	}
}
