package integration.m2.core.extractor;

import aiur.forge.util.FileUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * This class  select one of field from given input file.<br><br>
 * 
 * The structure of input file must be like as follow.<br>
 * <pre>
 * --------------------------------
 *  (SUBJECT)
 *   some subject information
 *  )SUBJECT
 * 
 *  (A)
 *  This is data... 
 *  )A
 *  (B)
 *  3210
 *  )B
 *  (C)
 *  some strings ...
 *  )C
 * --------------------------------
 * </pre>
 * if you selected field name is 'C', then the call of method 'next()' returns.<br>
 * 
 * <pre>
 * --------------------------------
 *  some strings ...
 * --------------------------------
 * </pre>
 * 
 * @see m2.core.index.extractor.TermExtractor
 * @see integration.m2.core.extractor.ExtractorAppForIRT
 * 
 */
public class DocumentFieldExtractor {
	
	/**
	 * A progress line is printed every this many lines read.
	 */
	private static final int counter = 10000;
	private String startTag;
	private String endTag;
	private BufferedReader reader;
	private int lines=0;
	
	public DocumentFieldExtractor( String field, String irtFile ) throws FileNotFoundException, UnsupportedEncodingException{
		FileInputStream fis = new FileInputStream(irtFile);
		// The file's extension names the charset used to decode it, as in a name ending in .UTF-8;
		// a name Java does not support throws UnsupportedEncodingException.
		String extension = FileUtil.getUpperExtension(irtFile);
		InputStreamReader r;
		try {
			r = new InputStreamReader( fis, extension );
		} catch ( UnsupportedEncodingException e ) {
			try { fis.close(); } catch ( IOException ignore ) { }
			throw e;
		}
		reader = new BufferedReader(r);
		// Tags are matched ignoring case against trimmed lines, so a line "(title)" opens field
		// "TITLE".
		startTag = '(' + field + ')';
		endTag = ')' + field;
	}
	
	/** 
	 * @return next field's value in given file.
	 * @throws IOException
	 */
	public String next() throws IOException{
		// Skips lines up to the next start tag and gathers lines up to its end tag. Returns null
		// once the file ends outside a field, and throws IOException if it ends inside one.
		StringBuffer fieldContent = new StringBuffer();
		
		String line = readLine();
		if ( line == null ) return null;

		
		do{
			if ( line.equalsIgnoreCase(startTag)){
				line = readLine();
				if ( line == null ) throw new IOException("Illegal document ends.(line:"+lines+")");

				do{
					if ( line.equalsIgnoreCase(endTag)) {
						return fieldContent.toString().trim();
					}
					
					// Lines are already trimmed, so indentation inside a field is lost.
					fieldContent.append(line).append('\n');
					line = readLine();
				} while( line != null );
				throw new IOException("Illegal document ends.(line:"+lines+")");
			}
			
			line = readLine();
		}while (line != null );
		
		
		return null;
	}

	/**
	 * Only lines actually read are counted, so the line number in errors is the last line
	 * consumed.
	 */
	private String readLine() throws IOException {
		if ( reader == null ) return null;
		String line = reader.readLine();
		if ( line == null ) {
			close();
			return null;
		}
		
		++lines;
		
		if ( lines % counter == 0 ){
			System.out.println("["+lines+"] lines readed");
		}
		return line.trim();
	}

	/**
	 * Releases the underlying file. Called automatically once the end of the file is reached.
	 */
	public void close() throws IOException {
		if ( reader != null ) {
			BufferedReader r = reader;
			reader = null;
			r.close();
		}
	}


	public static void main( String [] args) throws IOException {
		DocumentFieldExtractor extractor = 
			new DocumentFieldExtractor("TITLE", "C:\\M2S\\servers\\adminServer\\collections\\ts_media\\data\\insert\\ts_media_fi.UTF-8");
		
		String field = extractor.next();
		
		while( field != null ){
			System.out.println(field);
			field = extractor.next();
		}
		
	}
	
}
