/*
 * Tests the pool that hands out morphological analyzers by class name and settings, and the pool's
 * main method. Both tests need the m2s.home property to name a test home, which openHome sets once
 * for the class and putBackHome restores after emptying the pool. The analyze helper turns an
 * analyzer's result for a span into "term/tag" text so that each case compares one string.
 */
package m2.core.index.morpher;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.core.index.morpher.japanese.JpianaMorpher;
import m2.core.index.morpher.korean.JianaCottonMorpher;
import m2.core.service.TestHome;

public class MorphAnalyzerPoolTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Null when the property was unset before the tests, which putBackHome then clears.
	 */
	private static String oldHome;

	@BeforeClass
	public static void openHome() throws Exception {
		oldHome = System.getProperty("m2s.home");
		System.setProperty("m2s.home", TestHome.open(tmp).getPath());
	}

	@AfterClass
	public static void putBackHome() {
		// The pool is static, so it is emptied before the home it was filled from is put back.
		MorphAnalyzerPool.clear();
		if (oldHome == null) System.clearProperty("m2s.home");
		else System.setProperty("m2s.home", oldHome);
	}

	/** "term/tag" of each term of the span, the tag named in English. */
	static String analyze(MorphAnalyzer analyzer, String text, int offset, int length) {
		MorphResult r = analyzer.analyze(text.toCharArray(), offset, length);
		StringBuilder sb = new StringBuilder();
		// The term offsets index into the span, not into the full text; for "[정보검색 기술을 3개]" with
		// offset 1 and length 11 the brackets are left out.
		String span = text.substring(offset, offset + length);
		while (r.next())
			sb.append(span, r.getLeft(), r.getRight()).append('/').append(r.getLocalTagName(r.getMajorTag(), Locale.ENGLISH)).append(' ');
		return sb.toString().trim();
	}

	/** Opened analyzers by class name and settings; one released comes back for equal settings. */
	@Test
	public void poolHandsOutMorphers() {
		Properties compound = new Properties();
		compound.setProperty(JianaCottonMorpher.USE_COMPOUND_NOUN, "true");
		MorphAnalyzer korean = MorphAnalyzerPool.acquire(JianaCottonMorpher.class.getName(), compound);
		assertEquals("정보/Noun 검색/Noun 기술/Noun 을/Non-Noun 3/Noun 개/Unit", analyze(korean, "[정보검색 기술을 3개]", 1, 11));
		MorphAnalyzerPool.release(korean, compound);
		// A clone holds equal settings in a different object, so the pool matches the released
		// analyzer by equal settings rather than by the same Properties instance.
		assertSame(korean, MorphAnalyzerPool.acquire(JianaCottonMorpher.class.getName(), (Properties) compound.clone()));
		// Asked for without the compound-noun setting, the pool does not return the analyzer
		// checked out just above.
		assertNotSame(korean, MorphAnalyzerPool.acquire(JianaCottonMorpher.class.getName()));

		MorphAnalyzer japanese = MorphAnalyzerPool.acquire(JpianaMorpher.class.getName());
		assertEquals("東京/Noun 都/Noun に/Non-Noun 行く/Verb", analyze(japanese, "「東京都に行く」", 1, 6));
		MorphAnalyzerPool.release(japanese);

		// An unknown class name gives null rather than an exception.
		assertNull(MorphAnalyzerPool.acquire("no.such.Morpher"));
	}

	@Test
	public void mainPrintsTermsWithTags() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush and UTF-8 let the buffer be decoded back into Korean text after main returns.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			MorphAnalyzerPool.main(new String[0]);
		} finally {
			// Restored in finally so that a failing main does not leave System.out pointing at the
			// buffer.
			System.setOut(stdout);
		}
		// The whole output is the failure message, and each term is expected on its own line as
		// "term: Tag".
		assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").contains("\n밥: Noun\n을: Non-Noun\n"));
	}
}
