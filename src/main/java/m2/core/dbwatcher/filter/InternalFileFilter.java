/*
 * Extracts text in-process from local files whose extensions it can read and merges that text into
 * fieldSet. The constructor builds extension tables from DbWatcherFilterSetting, or from a
 * built-in list when the setting has no extension list. runFilter sends each entry's file name
 * through filter, which returns null for files it declines (URLs, unknown extensions, or ones
 * marked for the external filter) and text otherwise. Handled entries are removed from the
 * caller's list, so the list ends up holding only declined files. Text is decoded with a
 * per-extension encoding, a detected charset, a charset named by the file-name prefix, or the
 * default, and is capped at 4194304 characters.
 */
package m2.core.dbwatcher.filter;

import aiur.forge.encode.detect.SmartEncodingInputStream;
import aiur.forge.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import m2.context.setting.affilter.DbWatcherFilterSetting;
import m2.context.setting.affilter.Extension;
import m2.core.dbwatcher.HtmlTagRemover;

public class InternalFileFilter {

	/**
	 * null marks a declined file. runFilter compares against it by identity, which works because
	 * every other return is a real String.
	 */
	static final private String SKIP_FILTERING = null;
	final private static String HTTP = "HTTP://";
	final private static String HTTPS = "HTTPS://";
	
	/**
	 * Each line is an extension with an optional option word. No option means plain text,
	 * tag-remove means strip markup, and filter means leave the file to the external filter. These
	 * defaults set no encodings, so createReader falls back to a supported name prefix or
	 * defaultEncoding.
	 */
	final private static String DEFAULT_FILE_EXTENSION =
		  ".TXT\n"
		+ ".HTML tag-remove\n"
		+ ".HTM tag-remove\n"
		+ ".XML tag-remove\n"
		+ ".DOC filter\n"
		+ ".HWP filter\n"
		+ ".PPT filter\n"
		+ ".PDF filter\n"
		+ ".XLS filter\n";

	final private static String DEFAULT_ENCODING = "MS949";
	/**
	 * The buffer doubles from 8192 up to this size (nine doublings) and stops reading once it is
	 * full at this size, so longer files are cut off.
	 */
	final private static int  BUFFER_SIZE_LIMIT = 4 * 1024 * 1024;  

	final private Set<String> knownExtension = new HashSet<String>() ;
	final private Set<String> useHtmlRemover = new HashSet<String>();
	final private Set<String> useFilter = new HashSet<String>();
	final private Map<String, String> encodingMap = new HashMap<String, String>();
	final private Set<String> autoDetectExtensions = new HashSet<String>();

	/**
	 * Reused by every read and never shrunk, so one large file keeps the grown array for the life
	 * of the instance.
	 */
	private char[] buffer = new char[8 * 1024];  
	final private HtmlTagRemover tagRemover;
	final private String defaultEncoding;

	public InternalFileFilter(DbWatcherFilterSetting setting) throws IOException {
		String internalDefaultEncoding = setting==null ?
					null :
					setting.getInternalFileFilterDefaultEncoding();
		
		defaultEncoding = (internalDefaultEncoding == null) ? DEFAULT_ENCODING : internalDefaultEncoding;
		
		if(setting == null || setting.getExtension() == null){
			
		BufferedReader in = new BufferedReader(new StringReader(DEFAULT_FILE_EXTENSION));

		try{
			while(true){
				String line = in.readLine();
				if(line == null) break;

				line = line.trim();
				if(line.length() == 0) continue; 

				String option = null;
				// The option follows the first space, or the first tab if there is no space. For
				// example, ".HTML tag-remove" becomes extension HTML with option tag-remove.
				int index = line.indexOf(' ');
				if(index < 0) index = line.indexOf('\t');
				if(index >=0){
					option = line.substring(index+1).trim();
					line = line.substring(0, index).trim();
				}

				// Extensions are stored without the dot and upper-cased, matching how filter
				// derives them from file names.
				if(line.charAt(0) == '.') line = line.substring(1);
				String extension = line.trim().toUpperCase();

				knownExtension.add(extension);

				if("tag-remove".equalsIgnoreCase(option)) useHtmlRemover.add(extension);
				if("filter".equalsIgnoreCase(option)) useFilter.add(extension);
			}

		} finally{
			in.close();
		}		
		
		} else{
			List<Extension> extensions = setting.getExtension();
			for(Extension e : extensions){
				String extension = e.getName();
				
				// charAt(0) throws on an empty extension name, so configured names must be
				// non-empty.
				if(extension.charAt(0) == '.') extension = extension.substring(1);
				extension = extension.trim().toUpperCase();

				knownExtension.add(extension);

				// encoding map 
				String encoding = e.getEncoding();
				// A null encoding is stored as is, and createReader then treats it as unset.
				encodingMap.put(extension, encoding);
				
				//encoding auto detect
				if(e.isAutoDetect()) autoDetectExtensions.add(extension);
				
				// htmlRemover
				if(e.isRemoveHtmlTag()) useHtmlRemover.add(extension);
				
				// extensions left to the external file filter
				if(e.useFileFilter()) useFilter.add(extension);
			}
		}

		// The remover is created only when some extension strips tags. It is used only for those
		// extensions, so it is never null where it is used.
		tagRemover = useHtmlRemover.isEmpty() ? null : new HtmlTagRemover(); 
	}

	private String filterFile(File f, String encoding, boolean removeHtml) {
		Reader in = null;
		try{
			in = new InputStreamReader(new FileInputStream(f), encoding);
			int offset = 0;
			while(true){
				final int want = buffer.length - offset;
				final int read = in.read(buffer, offset, want);
				if(read < 0) break;
				
				offset += read;
				if(offset == buffer.length){
					if(buffer.length >= BUFFER_SIZE_LIMIT) break;
					char[] temp = new char[buffer.length * 2];
					System.arraycopy(buffer, 0, temp, 0, offset);
					buffer = temp;										
				}
			}

			if(removeHtml){
				StringBuilder sb = new StringBuilder();
				tagRemover.removeTag(sb, buffer, 0, offset);				
				return sb.toString();

			} else return new String(buffer, 0, offset);

		} catch(IOException e){
			return "";
		} finally{
			if(in != null){
				try{in.close();}catch(IOException e){e.printStackTrace();}
			}
		}
	}
	
	/**
	 * Reads everything into buffer, doubling it when full; once the limit is reached, the rest of
	 * the input is left unread. An IOException yields an empty string, which runFilter treats as
	 * handled with nothing appended.
	 */
	private String filterFile(Reader in, boolean removeHtml) {
		try{
			int offset = 0;
			while(true){
				final int want = buffer.length - offset;
				final int read = in.read(buffer, offset, want);
				if(read < 0) break;
				
				offset += read;
				if(offset == buffer.length){
					if(buffer.length >= BUFFER_SIZE_LIMIT) break;
					char[] temp = new char[buffer.length * 2];
					System.arraycopy(buffer, 0, temp, 0, offset);
					buffer = temp;										
				}
			}

			if(removeHtml){
				StringBuilder sb = new StringBuilder();
				tagRemover.removeTag(sb, buffer, 0, offset);				
				return sb.toString();

			} else return new String(buffer, 0, offset);

		} catch(IOException e){
			return "";
		} 
	}

	
	private String filter(String filename){
		// An empty name counts as handled: the entry is removed and nothing is appended.
		if(filename == null || filename.length() == 0) return "";

		int extSeparator = filename.lastIndexOf('.');
		// A name without a dot, or ending in a dot, is declined.
		if(extSeparator == -1) return SKIP_FILTERING;

		String extension = filename.substring(extSeparator+1).trim().toUpperCase();
		if(extension.length() == 0) return SKIP_FILTERING;
		if(useHttp(filename)) return SKIP_FILTERING;

		// With the defaults, report.doc is declined because DOC is marked filter, while notes.txt
		// is read. An extension absent from the table is declined too.
		if(!knownExtension.contains(extension) || useFilter.contains(extension)) return SKIP_FILTERING;

		File f = new File(filename);
		// A missing or unreadable local file is treated as handled with empty text, so it is not
		// passed on.
		if(!f.isFile() || !f.canRead()) return "";
		
		Reader reader = null;
		try{
			reader = createReader(f, extension); 
			return filterFile(reader, useHtmlRemover.contains(extension));
						
		} catch(IOException e){
			// createReader failures, such as an unsupported encoding, also yield empty text.
			return "";

		} finally {
			if(reader != null){
				try {reader.close();}
				catch (IOException e) {e.printStackTrace();}
			}
		}
		
	}
	
	private Reader createReader(File f, String extension) throws IOException{		
		// encoding is null when the setting named none for this extension, and always when the
		// built-in list is in use.
		String encoding = encodingMap.get(extension);		
		
		if(autoDetectExtensions.contains(extension)){
		
			// 지정된 encoding(없으면 default encoding)을 기준으로 encoding을 자동 감지한다.	
			Charset charset;
			try{
				// Charset.forName throws IllegalArgumentException subclasses for malformed or
				// unsupported names. They are rethrown as IOException so that filter turns them
				// into empty text.
				charset = Charset.forName((encoding == null) ? defaultEncoding : encoding);
			} catch(IllegalArgumentException e){
				throw new IOException(e.getMessage());
			}
			return new SmartEncodingInputStream(new FileInputStream(f), charset).getReader();
		}
		
		// 설정에 encoding이 지정되어 있으면 그 encoding을 쓰고, 지정이 안되어 있고 file명에 encoding이 포함되어 있으면 그것을 쓰고, 서두 두가지가 다 없으면 default encoding을 쓴다.
		if(encoding == null){
			encoding = defaultEncoding;
			// FileUtil.getUpperPrefix supplies a prefix of the file name. It replaces the default
			// only if Java supports a charset by that name, and a malformed name is ignored.
			final String prefix = FileUtil.getUpperPrefix(f.getName());
			try{
				if(prefix != null && Charset.isSupported(prefix)) encoding = prefix;
			
			} catch(IllegalCharsetNameException e){/* ignore */}
		}
		final FileInputStream stream = new FileInputStream(f);
		try{
			return new InputStreamReader(stream, encoding);
		} catch(IOException e){
			// Closes the file before rethrowing when the reader cannot be built, e.g. on an
			// unsupported encoding name.
			stream.close();
			throw e;
		}
	}

	public void runFilter(List<FileFilteringInfo> filteringInfo, String[][] fieldSet) {
		Iterator<FileFilteringInfo> iterator = filteringInfo.iterator();
		while(iterator.hasNext()) {
			FileFilteringInfo fInfo = iterator.next();
			String result = filter(fInfo.filename);
			if(result != SKIP_FILTERING) {
				if(result.length() > 0) {
					final int docPosition = fInfo.docPosition;
					final int fieldPosition = fInfo.fieldPosition;
					// Only non-empty text is appended, followed by a newline.
					fieldSet[docPosition][fieldPosition] += result + "\n";
				}
				// Removing through the iterator lets the list shrink during the walk without
				// breaking iteration.
				iterator.remove();
			}
		}
	}
	
	public boolean useHttp(String fileName){
		String nfileName = fileName.trim().toUpperCase();
		if(nfileName.indexOf(HTTP) == 0) return true;
		if(nfileName.indexOf(HTTPS) == 0) return true;
		return false;
	}
}
