/*
 * Parses a line-oriented stream into Document objects shaped by a DocumentSchema. Each line is
 * read into the shared CharVector cv. A line that starts with '(' followed by a name opens
 * something, and one that starts with ')' followed by a name closes it; the name DQ_DOC stands for
 * the whole document and any schema field name for a single field. Names are looked up
 * case-insensitively in a FieldNameTrieIndex. Lines between a field's tags are joined with '\n' in
 * a reusable char buffer and handed to the Document when the field closes.
 */
package m2.core.repository;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import java.io.IOException;
import java.io.Reader;

import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.util.io.InBufferLineReader;

//S-Document ::= open_tag S-Field+ close_tag
//S-Field    ::= open_tag String close_tag
//open_tag   ::= '('
//close_tag  ::= ')'

public class DocumentReader {

    private static final String DQDOC_IDENTIFIER = "DQ_DOC";
    /**
     * 256 * 1024 = 262144, passed as the line reader's buffer size by the short constructor, which
     * also turns debug logging on.
     */
    private static final int DEFAULT_BUFFER_SIZE = 256 * 1024; //256kB

    private final String id;
    private final boolean debug;

    private final FieldNameTrieIndex fieldIndex;
    private final FieldSetting[] fieldSetting;
    private final int docIdentifierIndex;
    private final int fieldSize;
    private final DocumentSchema dfs;

    private final InBufferLineReader reader;

    private CharVector cv;
    /**
     * Holds the value of the open field; it is shared by all fields and documents, starts at 8192
     * chars and only ever grows.
     */
    private char[] buffer;
    private int line;

    public DocumentReader(String id, DocumentSchema dfs, Reader source) throws NxException {
        this(id, dfs, source, DEFAULT_BUFFER_SIZE, true);
    }

    public DocumentReader(String id, DocumentSchema dfs, Reader source, int bufferSize, boolean debug) throws NxException {
        this.id = id;
        this.dfs = dfs;
        this.debug = debug;
        reader = new InBufferLineReader(source, bufferSize);
        cv = new CharVector();
        buffer = new char[8192];
        line = 0;

        fieldSize = dfs.nField();
        fieldSetting = dfs.getFields();
        assert fieldSize == fieldSetting.length : fieldSize + "," + fieldSetting.length;

        fieldIndex = new FieldNameTrieIndex();
        for (int i = 0; i < fieldSize; i++) {
            fieldIndex.put(fieldSetting[i].getName(), i);
        }

        // DQ_DOC gets the index just past the last schema field. One lookup then tells a document
        // tag (== fieldSize) from a field tag (0..fieldSize-1), and -1 means an unknown name.
        docIdentifierIndex = fieldSize;
        fieldIndex.put(DQDOC_IDENTIFIER, docIdentifierIndex);
    }

    /**
     * Returns the next complete document, or null when the stream ends, also when it ends inside
     * an unclosed document, whose partial content is dropped. Lines before a "(DQ_DOC" tag are
     * skipped and are logged only in debug mode.
     */
    public final Document readDocument() throws NxException {
	//document
        while (true) {
	    //open tag (for document)
            try {
                boolean hasLine = reader.nextLine(cv);

                if (!hasLine) {
                    return null;
                }
                line++;
            } catch (IOException ioe) {
                throw new NxException("DocumentReader", "[ERROR] read document", "Cannot read document.", ioe);
            }

            if (cv.length == 0) {
                continue;
            }

            // The name after the tag starts at start + 1 and is length - 1 chars long; for a line
            // "(dq_doc" the case-insensitive trie returns fieldSize.
            if (!(cv.vector[cv.start] == '(' && fieldIndex.get(cv.vector, cv.start + 1, cv.length - 1) == docIdentifierIndex)) {
                if (debug) {
                    System.out.println("[" + id + " : "+line+"] " + DQDOC_IDENTIFIER + " open tag is omitted : " + cv);
                }
                continue;
            }

            Document document = new Document(dfs);

            // -1 means no field is open; otherwise this is the schema index of the field whose
            // content lines are being collected.
            int workingIndex = -1;
            int bufferOffset = 0;
            //field
            while (true) {
                //open tag (for field)
                try {
                    boolean hasLine = reader.nextLine(cv);

                    if (!hasLine) {
                        if (debug) {
                            System.out.println("[" + id + " : "+line+"] EOF during reading a document.");
                        }
                        return null;
                    }
                    line++;
                } catch (IOException ioe) {
                    throw new NxException("DocumentReader", "[ERROR] read document", "Cannot read document.", ioe);
                }

                char[] vector = cv.vector;
                int start = cv.start;
                int length = cv.length;

                if ((cv.length > 0) && (vector[start] == '(')) {
                    int index = fieldIndex.get(vector, start + 1, length - 1);

                    // A field opens only when none is open; an opening tag met inside an open
                    // field falls through and is stored as content. Reopening a field that already
                    // has a value resets the buffer and collects anew.
                    if ((index >= 0) && (index < docIdentifierIndex) && (workingIndex == -1)) {
                        if (debug && document.hasValue(index)) {
			    System.out.println("[" + id + " : "+line+"] Field is already open : " + cv);
			}
                        //reset
			workingIndex = index;
			bufferOffset = 0;
			continue;
                    }
                }

                if ((cv.length > 0) && (vector[start] == ')')) {
                    int index = fieldIndex.get(vector, start + 1, length - 1);

                    // The document closes only with no field open; a ")DQ_DOC" line inside a field
                    // is kept as content.
                    if ((workingIndex == -1) && (index == docIdentifierIndex)) {
                        return document;
                    }

                    // A closing tag must name the open field; any other closing line falls through
                    // as ordinary text.
                    if (((index >= 0) && (index < docIdentifierIndex)) && (workingIndex == index)) {
                        //set value to document.
                        document.setField(fieldSetting[workingIndex], workingIndex, buffer, 0, bufferOffset);
                        workingIndex = -1;
                        bufferOffset = 0;
                        continue;
                    }
                }

                // Lines outside any field are discarded, while empty lines inside a field are kept
                // as blank lines of its value.
                if (workingIndex == -1) {
                    if (debug) {
                        System.out.println("[" + id + " : "+line+"] Field is not open. : " + cv);
                    }
                } else {
			// The +1 reserves room for the '\n' separator. E.g. buffer 8192, offset 8000 and a
			// 200-char line: 200 - 192 + 1 = 9 more are needed, so capacity becomes 8192 +
			// max(8192, 9) = 16384, and growth is always at least doubling.
			int sizeNeed = length - (buffer.length - bufferOffset) + 1;

			if (sizeNeed > 0) {
				int capacity = buffer.length + Math.max(buffer.length, sizeNeed);
				char[] newBuffer = new char[capacity];
				// Only the bufferOffset chars already gathered for the open field are carried
				// over.
				System.arraycopy(buffer, 0, newBuffer, 0, bufferOffset);
				buffer = newBuffer;
			}

			// The separator goes only between lines, so a one-line value holds no '\n'.
			if (bufferOffset > 0) {
				buffer[bufferOffset++] = '\n';
			}

			System.arraycopy(vector, start, buffer, bufferOffset, length);
			bufferOffset += length;
		}
            }
	}
    }

    public void close() throws IOException {
        reader.close();
    }
}
