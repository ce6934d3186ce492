/*
 * Strips HTML markup from a character range and appends the remaining text to a StringBuffer or
 * StringBuilder. removeTag points the scanner fields at the input and calls nextNode repeatedly.
 * nextNode reads one node with parseString, parseTag, parseRemark or parseJsp, and returns true
 * for a node kept as text, whose span is left in tagName for removeTag to append. Tags are never
 * copied: parseTag passes tag names to fireTagAction, which drops everything inside SCRIPT and
 * STYLE and writes one newline for the other listed block tags. Whitespace-only text collapses to
 * one space, and all scan state lives in instance fields, so an instance serves one call at a
 * time.
 */
package m2.core.dbwatcher;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import m2.core.repository.FieldNameTrieIndex;

public class HtmlTagRemover {

	/**
	 * (char) -1 is U+FFFF, so getCharacter returns it past the end, and a U+FFFF in the input also
	 * reads as end of input.
	 */
	private static final char EOF = (char) -1;

	/**
	 * Order matters: the constructor indexes each name by its array position, and fireTagAction
	 * treats positions 0 (SCRIPT) and 1 (STYLE) as toggles and every other name as a block tag
	 * that starts a new line.
	 */
	private static final String[] tags = {
		"SCRIPT", "STYLE", "BLOCKQUOTE", "BODY", "BR", "CENTER", "DD", "DIR", "DIV", "DL",
		"DT", "FORM", "H1", "H2", "H3", "H4", "H5", "H6", "HEAD", "HR", "HTML", "ISINDEX",
		"LI", "MENU", "NOFRAMES", "OL", "P", "PRE", "TD", "TH", "TITLE", "UL"
	};

	private char[] in;
	/**
	 * i is the next read position and n the exclusive end, both absolute indexes into in rather
	 * than relative to the offset.
	 */
	private int i, n;
	/**
	 * Bounds of the last kept text node, set by setResult; removeTag appends this span after each
	 * true nextNode.
	 */
	private CharVector tagName = new CharVector();
	/**
	 * Receives the newline and space separators written by nextNode and fireTagAction, interleaved
	 * with the text removeTag appends.
	 */
	private Appendable out;

	/**
	 * newLineAdded and whiteSpaceAdded mean a separator, or nothing yet, already precedes the next
	 * text, so separators never repeat.
	 */
	private boolean inScript, inStyle, newLineAdded, whiteSpaceAdded;

	/**
	 * Maps a tag name to its position in tags; fireTagAction looks names up straight from the
	 * input array.
	 */
	private final FieldNameTrieIndex tagIndex = new FieldNameTrieIndex();

	public HtmlTagRemover() {
		for(int i = 0 ; i < tags.length ; i++) {
			try {
				// A failing put is only printed, and the loop goes on with the next name.
				tagIndex.put(tags[i], i);
			} catch(NxException e) {
				e.printStackTrace();
			}
		}
	}

	public void removeTag(StringBuffer out, String s) {
		removeTag(out, s.toCharArray(), 0, s.length());
	}

	/**
	 * offset and length select the range of in to scan; text nodes reach out in input order, with
	 * separators already written between them.
	 */
	public void removeTag(StringBuffer out, char[] in, int offset, int length) {
		this.out = out;
		setInput(in, offset, length);
		try {
			// Each true return leaves one kept text node in tagName; false means the input is used
			// up.
			while(nextNode(false)) {
				out.append(tagName.vector, tagName.start, tagName.length);
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	public void removeTag(StringBuilder out, String s) {
		removeTag(out, s.toCharArray(), 0, s.length());
	}

	public void removeTag(StringBuilder out, char[] in, int offset, int length) {
		this.out = out;
		setInput(in, offset, length);
		try {
			while(nextNode(false)) {
				out.append(tagName.vector, tagName.start, tagName.length);
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	private void setInput(char[] in, int offset, int length) {
		this.in = in;
		i = offset;
		n = offset + length;
		inScript = false;
		inStyle = false;
		// Both flags start true so no newline or space is written before the first text.
		newLineAdded = true;
		whiteSpaceAdded = true;
	}

	/**
	 * Past n it returns EOF without moving i, so a retreat after EOF steps back onto the last real
	 * character.
	 */
	private char getCharacter() {
		if(i < n) {
			return in[i++];
		}
		return EOF;
	}

	private void retreat() {
		i--;
	}

	private int getPosition() {
		return i;
	}

	private void setResult(int start, int end) {
		// end is exclusive: setResult(3, 7) marks the four characters at 3 to 6.
		tagName.init(in, start, end - start);
	}

	/**
	 * Loops until a node is kept as text; tags, comments and closed JSP blocks leave filled false
	 * and are skipped after any fireTagAction effects. start is taken before reading, so every
	 * result span includes its leading '<'.
	 */
	private boolean nextNode(boolean quotesmart) throws IOException {
		boolean filled = false;


		while(!filled) {
			int start = getPosition();
			char ch = getCharacter();
			switch(ch) {
				case EOF: {
					return false;
				}
				case '<': {
					ch = getCharacter();
					// A '<' at end of input is kept as the one-character text '<'.
					if(EOF == ch) {
						setResult(start, getPosition());
						filled = true;
						break;
					}
					// '<%' starts a JSP block; the '%' is pushed back so parseJsp reads it first.
					if('%' == ch) {
						retreat();
						filled = parseJsp(start);
						break;
					}
					if('/' == ch || '%' == ch || Character.isLetter(ch)) {
						retreat();
						filled = parseTag(start);
						break;
					}
					// '<!>' is dropped whole; '<!-' goes to parseRemark with the '-' pushed back;
					// otherwise '!' is pushed back too, so parseTag reads a name beginning with
					// '!', which is not in tags.
					if('!' == ch) {
						ch = getCharacter();
						if(EOF == ch) {
							setResult(start, getPosition());
							filled = true;
							break;
						}
						if('>' == ch) {
							filled = false;
							break;
						} else {
							retreat();
						}
						if('-' == ch) {
							filled = parseRemark(start, quotesmart);
							break;
						} else {
							retreat();
						}
						filled = parseTag(start);
						break;
					}
					// A '<' followed by anything else, such as a space or digit, starts plain text
					// that includes the '<'.
					filled = parseString(start, quotesmart);
					break;
				}
				default: {
					retreat();
					filled = parseString(start, quotesmart);
					break;
				}
			}
			if(filled) {
				// Text inside SCRIPT or STYLE is discarded.
				if(inStyle || inScript) {
					filled = false;
				}
				boolean isWhiteSpaceOnly = true;
				int offset = tagName.start;
				int length = tagName.length;
				// This loop index shadows the read position field i, so the scan position is
				// untouched.
				for(int i = 0 ; i < length ; i++) {
					if(!Character.isWhitespace(in[offset + i])) {
						isWhiteSpaceOnly = false;
						break;
					}
				}
				// Example: for '<P>x</P>  <P>y' the '</P>' writes a newline and sets
				// whiteSpaceAdded, so the two spaces add nothing and the output is x, newline, y.
				if(isWhiteSpaceOnly) {
					if(!whiteSpaceAdded) {
						out.append(' ');
						whiteSpaceAdded = true;
					}
					filled = false;
				}
			}
		}
		// A later block tag will now write a newline, and a blank node a space, before the next text.
		newLineAdded = false;
		whiteSpaceAdded = false;
		return true;
	}

	// skips input up to the escape sequence ESC ( J
	private void scanJIS() {
		boolean done = false;
		// state counts how much of ESC ( J has matched; a mismatch restarts at 0, and EOF also
		// ends the skip.
		int state = 0;

		while(!done) {
			char ch = getCharacter();
			if(EOF == ch) {
				done = true;
				continue;
			}
			switch(state) {
				case 0: {
					if('\33' == ch) {
						state = 1;
					}
					break;
				}
				case 1: {
					if('(' == ch) {
						state = 2;
					} else {
						state = 0;
					}
					break;
				}
				case 2: {
					if('J' == ch) {
						done = true;
					} else {
						state = 0;
					}
					break;
				}
				default: {
					throw new IllegalStateException("state " + state);
				}
			}
		}
	}

	private boolean parseString(int start, boolean quotesmart) {
		boolean done = false;
		char quote = 0; // no quote to start with
		scan: while(!done) {
			char ch = getCharacter();
			if(EOF == ch) {
				done = true;
				continue;
			}
			// ESC $ B enters ISO-2022-JP two-byte mode; scanJIS moves past everything up to ESC (
			// J, so characters in between, including '<', stay in this text run.
			if('\33' == ch) {
				ch = getCharacter();
				if(EOF == ch) {
					done = true;
					continue;
				}
				if('$' == ch) {
					ch = getCharacter();
					if(EOF == ch) {
						done = true;
						continue;
					}
					if('B' == ch) {
						scanJIS();
						continue;
					}
					// ESC $ followed by anything but B: both reads are undone, so '$' is reread as
					// ordinary text.
					retreat();
					retreat();
					continue;
				}
				retreat();
				continue;
			}
			// Only the first quote character opens a quote; the same character closes it, and the
			// other kind is ordinary inside it.
			if(quotesmart && quote == 0 && ('\'' == ch || '"' == ch)) {
				quote = ch;
				continue;
			}
			// An escaped backslash or closing quote is consumed as a pair so it cannot close the
			// quote; any other escaped character is pushed back.
			if(quotesmart && quote != 0 && '\\' == ch) {
				ch = getCharacter();
				if(EOF != ch && '\\' != ch && ch != quote) {
					retreat();
				}
				continue;
			}
			if(quotesmart && ch == quote) {
				quote = 0;
				continue;
			}
			if(quotesmart && quote == 0 && ch == '/') {
				ch = getCharacter();
				if(EOF == ch) {
					done = true;
					continue;
				}
				if('/' == ch) {
					do {
						ch = getCharacter();
					} while(EOF != ch && '\n' != ch);
					continue;
				}
				if('*' == ch) {
					while(true) {
						ch = getCharacter();
						if(EOF == ch || '*' == ch) {
							ch = getCharacter();
							if(ch == '*') {
								retreat();
							}
							if(EOF == ch || '/' == ch) {
								break;
							}
						}
					}
					continue scan;
				}
				retreat();
				continue;
			}
			// Without quotesmart, quote stays 0, so every '<' is tested here.
			if(quote == 0 && '<' == ch) {
				ch = getCharacter();
				if(EOF == ch) {
					done = true;
					continue;
				}
				// Both reads are undone so the next nextNode starts at this '<'; a '<' followed by
				// anything else, as in 'a < b', stays in the text.
				if('/' == ch || Character.isLetter(ch) || '!' == ch || '%' == ch) {
					done = true;
					retreat();
					retreat();
					continue;
				}
				retreat();
				continue;
			}
		}
		setResult(start, getPosition());
		return true;
	}
	/**
	 * Takes one name as a span of in that may begin with '/'. SCRIPT and STYLE set their flag on
	 * open and clear it on close; any other listed name, open or close, writes one newline unless
	 * one was written since the last text, and that newline also counts as the space.
	 */
	private void fireTagAction(int start, int length) throws IOException {
		if(length == 0) {
			return;
		} else {
			boolean isClose;
			if(in[start] == '/') {
				start++;
				length--;
				isClose = true;
			} else {
				isClose = false;
			}
			int index = tagIndex.get(in, start, length);
			// An index of -1 is ignored, writing nothing.
			switch(index) {
				case -1: {
					return;
				}
				case 0: { // script
					inScript = !isClose;
					return;
				}
				case 1: { // style
					inStyle = !isClose;
					return;
				}
			}
			if(!newLineAdded) {
				out.append('\n');
				newLineAdded = true;
				whiteSpaceAdded = true;
			}
			return;
		}
	}

	/**
	 * Scans a tag from the character after '<'. It returns true when that character is 128 or
	 * above, leaving just '<' as text and rescanning from that character; otherwise the tag is
	 * consumed and false returned. fireTagAction gets the tag name and each attribute name without
	 * a value, so '<DIV hidden>' sends DIV, then hidden.
	 */
	private boolean parseTag(int start) throws IOException {
		boolean done = false;
		int state = 0;
		final int[] bookmarks = new int[8];
		boolean first = true;
		bookmarks[0] = getPosition();
		while(!done) {
			// Set before each read, so in state 1 bookmarks[2] ends on the character that ended
			// the name, and bookmarks[1] is where the last state 0 read began.
			bookmarks[state + 1] = getPosition();
			char ch = getCharacter();
			switch(state) {
				case 0: {
					if(EOF == ch || '>' == ch || '<' == ch) {
						if('<' == ch) {
							retreat();
							bookmarks[state + 1] = getPosition();
						}
						done = true;
						if(first) {
							setResult(start, getPosition());
							return true;
						}
					} else if(first && ch >= 128) {
						retreat();
						setResult(start, getPosition());
						return true;
					} else if(!Character.isWhitespace(ch)) {
						state = 1;
						first = false;
					}
					continue;
				}
				case 1: {
					if(EOF == ch || '>' == ch || '<' == ch) {
						if('<' == ch) {
							retreat();
							bookmarks[state + 1] = getPosition();
						}
						int nameEnd = bookmarks[2];
						// A trailing '/' is cut when the name is longer than one character, so
						// '<BR/>' gives BR.
						if(nameEnd - bookmarks[1] > 1 && in[nameEnd - 1] == '/') {
							nameEnd--;
						}
						fireTagAction(bookmarks[1], nameEnd - bookmarks[1]);
						done = true;
					} else if(Character.isWhitespace(ch)) {
						bookmarks[6] = bookmarks[2]; // whitespace
						state = 6;
					} else if('=' == ch) {
						state = 2;
					}
					continue;
				}
				case 2: {
					// A quote opens state 4 or 5, which ends only at the matching quote or EOF, so
					// '>' inside a quoted value does not end the tag; an unquoted value ends at
					// whitespace.
					if(EOF == ch || '>' == ch) {
						done = true;
					} else if('\'' == ch) {
						state = 4;
						bookmarks[4] = bookmarks[3]; // single quote pos
					} else if('"' == ch) {
						state = 5;
						bookmarks[5] = bookmarks[3]; // double quote pos
					} else if(!Character.isWhitespace(ch)) {
						state = 3;
					}
					continue;
				}
				case 3: {
					if(EOF == ch || '>' == ch) {
						done = true;
					} else if(Character.isWhitespace(ch)) {
						bookmarks[0] = bookmarks[4]; // space skip to start of "nonfirst"
						state = 0;
					}
					continue;
				}
				case 4: {
					if(EOF == ch) {
						done = true;
					} else if('\'' == ch) {
						bookmarks[0] = bookmarks[5] + 1;
						state = 0;
					}
					continue;
				}
				case 5: {
					if(EOF == ch) {
						done = true;
					} else if('"' == ch) {
						bookmarks[0] = bookmarks[6] + 1;
						state = 0;
					}
					continue;
				}
				case 6: {
					if(EOF == ch) {
						// At EOF the pending name is still sent to fireTagAction.
						fireTagAction(bookmarks[1], bookmarks[2] - bookmarks[1]);
						bookmarks[0] = bookmarks[6];
						retreat();
						state = 0;
					} else if(Character.isWhitespace(ch)) {
					} else if('=' == ch) {
						bookmarks[2] = bookmarks[6]; // whitespace removal
						bookmarks[3] = bookmarks[7]; // and return to state 2
						state = 2;
					} else {
						// A new name starts: the pending one is sent first, and this character is
						// reread in state 0.
						fireTagAction(bookmarks[1], bookmarks[2] - bookmarks[1]);
						bookmarks[0] = bookmarks[6];
						retreat();
						state = 0;
					}
					continue;
				}
				default: {
					throw new IllegalStateException("how the fuck did we get in state " + state);
				}
			}
		}
		return false;
	}

	/**
	 * Called with the '-' after '<!' unread. A comment opened by '<!--' ends at '-->', or at '--'
	 * then any run of '-', '!' or whitespace then '>', and returns false so nothing is kept;
	 * '<!-->' ends at once. Without the second '-', the span from '<' on is rescanned as kept
	 * text. An unclosed comment drops the rest of the input.
	 */
	private boolean parseRemark(int start, boolean quotesmart) {
		boolean done = false;
		int state = 0;
		while(!done) {
			char ch = getCharacter();
			if(EOF == ch) {
				done = true;
				continue;
			}
			switch(state) {
				case 0: {
					if('>' == ch) {
						done = true;
					}
					if('-' == ch) {
						state = 1;
					} else {
						parseString(start, quotesmart);
						return true;
					}
					continue;
				}
				case 1: {
					if('-' == ch) {
						ch = getCharacter();
						if(EOF == ch) {
							done = true;
							continue;
						}
						if('>' == ch) {
							done = true;
							continue;
						}
						retreat();
						state = 2;
					} else {
						parseString(start, quotesmart);
						return true;
					}
					continue;
				}
				case 2: {
					if('-' == ch) {
						state = 3;
					} else if(EOF == ch) {
						parseString(start, quotesmart);
						return true;
					}
					continue;
				}
				case 3: {
					if('-' == ch) {
						state = 4;
					} else {
						state = 2;
					}
					continue;
				}
				case 4: {
					if('>' == ch) {
						done = true;
					} else if('!' != ch && '-' != ch && !Character.isWhitespace(ch)) {
						state = 2;
					}
					continue;
				}
				default: {
					throw new IllegalStateException("how the fuck did we get in state " + state);
				}
			}
		}
		return false;
	}

	/**
	 * Called with '%' unread after '<'. A block closed by '%>' returns false and is dropped, and
	 * quotes keep '%' and '>' inside them from counting. A '>' without '%' before it, or EOF,
	 * makes the span from '<' text via parseString in quotesmart mode.
	 */
	private boolean parseJsp(int start) {
		boolean done = false;
		int state = 0, code = 0;
		while(!done) {
			char ch = getCharacter();
			switch(state) {
				case 0: {
					switch(ch) {
						case '%': {
							state = 1;
							break;
						}
						default: {
							done = true;
						}
					}
					break;
				}
				case 1: {
					switch(ch) {
						case '=':
						case '@': {
							// code records where the code begins: after '=' or '@', or at the
							// first character after '%'.
							code = getPosition();
							state = 2;
							break;
						}
						case EOF:
						case '>': {
							done = true;
							break;
						}
						default: {
							code = getPosition() - 1;
							state = 2;
						}
					}
					break;
				}
				// States '"' and '\'' are the quote characters themselves, set by state = ch
				// below; the matching quote returns to state 2.
				case '"': {
					switch(ch) {
						case EOF: {
							done = true;
							break;
						}
						case '"': {
							state = 2;
							break;
						}
					}
					break;
				}
				case '\'': {
					switch(ch) {
						case EOF: {
							done = true;
							break;
						}
						case '\'': {
							state = 2;
							break;
						}
					}
					break;
				}
				case 2: {
					switch(ch) {
						case '\'':
						case '"': {
							state = ch;
							break;
						}
						case EOF:
						case '>': {
							done = true;
							break;
						}
						case '%': {
							state = 3;
							break;
						}
					}
					break;
				}
				case 3: {
					switch(ch) {
						case EOF: {
							done = true;
							break;
						}
						case '>': {
							state = 4;
							done = true;
							break;
						}
						default: {
							state = 2;
							break;
						}
					}
					break;
				}
				default: {
					throw new IllegalStateException("how the fuck did we get in state " + state);
				}
			}
		}
		// state 4 is reached only through '%>'.
		if(4 == state) {
			if(0 != code) {
				state = getPosition() - 2;
			} else {
				throw new IllegalStateException("jsp with no code!");
			}
			return false;
		} else {
			parseString(start, true);
			return true;
		}
	}
	/**
	 * Prints the text of the HTML file named by the first argument, or of a fixed default path.
	 */
	public static void main(String[] args) throws IOException, NxException {
		String filename;
		if(args.length == 0) {
			filename = "c:/sample.html";
		} else {
			filename = args[0];
		}
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		String line;
		StringBuffer buffer = new StringBuffer();
		// readLine drops line breaks, so each line is followed by a newline again.
		while((line = reader.readLine()) != null) {
			buffer.append(line);
			buffer.append('\n');
		}
		reader.close();
		
		StringBuffer out = new StringBuffer();
		String word = buffer.toString();
		HtmlTagRemover remover = new HtmlTagRemover();
		remover.removeTag(out, word);
		System.out.println(out.toString());
	}
}
