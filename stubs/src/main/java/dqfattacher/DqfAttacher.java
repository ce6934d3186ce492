package dqfattacher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.BufferedOutputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Office;
import org.apache.tika.metadata.OfficeOpenXMLCore;
import org.apache.tika.metadata.OfficeOpenXMLExtended;
import org.apache.tika.metadata.PDF;
import org.apache.tika.metadata.Property;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

/**
 * Stand-in for the external attachment filter program "dqfattacher" (an outside binary that
 * m2.core.dbwatcher.filter.ExternalFileFilter runs as &lt;home&gt;/util/filter/dqfattacher). Started by
 * the launcher script home/util/filter/dqfattacher with the arguments
 * &lt;working directory&gt; &lt;filter directory&gt; &lt;log directory&gt;.
 * <p>
 * Reads &lt;working directory&gt;/workingFile.txt (UTF-8, one file path a line), extracts each file's
 * text and metadata with Apache Tika, and replaces workingFile.txt with one binary record a path, in
 * request order: short code (0 = extracted, 1 = failed), short length + UTF-8 path, then ten times
 * int length + UTF-8: title, subject, author, keywords, comments, templates, lastauthor, revnumber,
 * appname, body (trimmed). Numbers are big-endian. Failures are written to &lt;log directory&gt;/dqfattacher.log
 * and give a record with empty values. Exit code 0, or 2 when the request cannot be read or the
 * result cannot be written.
 */
public class DqfAttacher {

	static final String WORKING_FILE = "workingFile.txt";
	static final String LOG_FILE = "dqfattacher.log";

	private final AutoDetectParser parser = new AutoDetectParser();
	private final File logDirectory;

	DqfAttacher(File logDirectory) {
		this.logDirectory = logDirectory;
	}

	public static void main(String[] args) {
		if(args.length < 1) {
			System.err.println("usage: dqfattacher <working directory> [<filter directory> [<log directory>]]");
			System.exit(2);
		}
		File workingDirectory = new File(args[0]);
		File logDirectory = args.length > 2 ? new File(args[2]) : workingDirectory;
		DqfAttacher attacher = new DqfAttacher(logDirectory);
		try {
			attacher.run(new File(workingDirectory, WORKING_FILE));
		} catch(IOException e) {
			attacher.log("cannot process " + new File(workingDirectory, WORKING_FILE) + " : " + e);
			System.exit(2);
		}
		System.exit(0);
	}

	void run(File workingFile) throws IOException {
		List<String> paths = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(workingFile), StandardCharsets.UTF_8));
		try {
			String line;
			while((line = in.readLine()) != null)
				paths.add(line);
		} finally {
			in.close();
		}

		// the result replaces the request file only once it is complete
		File temp = new File(workingFile.getParentFile(), WORKING_FILE + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try {
			for(String path : paths)
				writeRecord(out, path);
		} finally {
			out.close();
		}
		Files.move(temp.toPath(), workingFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private void writeRecord(DataOutputStream out, String path) throws IOException {
		Metadata metadata = new Metadata();
		String body;
		int code = 0;
		try {
			BodyContentHandler handler = new BodyContentHandler(-1);
			try(TikaInputStream stream = TikaInputStream.get(new File(path).toPath(), metadata)) {
				parser.parse(stream, handler, metadata, new ParseContext());
			}
			body = handler.toString().trim();
		} catch(Exception e) {
			log(path + " : " + e);
			metadata = new Metadata();
			body = "";
			code = 1;
		}

		byte[] name = path.getBytes(StandardCharsets.UTF_8);
		out.writeShort(code);
		out.writeShort(name.length);
		out.write(name);
		writeString(out, get(metadata, TikaCoreProperties.TITLE, PDF.DOC_INFO_TITLE));
		writeString(out, get(metadata, PDF.DOC_INFO_SUBJECT, TikaCoreProperties.SUBJECT));
		writeString(out, get(metadata, TikaCoreProperties.CREATOR, PDF.DOC_INFO_CREATOR));
		writeString(out, get(metadata, PDF.DOC_INFO_KEY_WORDS, Office.KEYWORDS));
		writeString(out, get(metadata, TikaCoreProperties.COMMENTS));
		writeString(out, get(metadata, OfficeOpenXMLExtended.TEMPLATE));
		writeString(out, get(metadata, TikaCoreProperties.MODIFIER, Office.LAST_AUTHOR));
		writeString(out, get(metadata, OfficeOpenXMLCore.REVISION));
		writeString(out, get(metadata, OfficeOpenXMLExtended.APPLICATION, TikaCoreProperties.CREATOR_TOOL, PDF.DOC_INFO_CREATOR_TOOL));
		writeString(out, body);
	}

	/**
	 * The first property that has a value; several values of one property are joined with ", ".
	 */
	private static String get(Metadata metadata, Property... properties) {
		for(Property p : properties) {
			String[] values = metadata.getValues(p);
			if(values.length > 0)
				return String.join(", ", values);
		}
		return "";
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	void log(String message) {
		logDirectory.mkdirs();
		try(BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(logDirectory, LOG_FILE), true), StandardCharsets.UTF_8))) {
			w.write(new Date() + " " + message);
			w.newLine();
		} catch(IOException e) {
			System.err.println(message);
		}
	}
}
