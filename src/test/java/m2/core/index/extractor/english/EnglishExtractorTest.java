/*
 * User words given to one EnglishExtractor change what both it and a separately made EPHRASE
 * extractor yield, and an empty dictionary undoes them. For the class, m2s.home is pointed at a
 * test home; afterwards its old value is put back, or the property is cleared if it had none.
 */
package m2.core.index.extractor.english;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.forge.util.vector.CharVector;
import m2.core.index.extractor.TermExtractor;
import m2.core.index.extractor.TermExtractorFactory;
import m2.core.service.TestHome;

public class EnglishExtractorTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static String oldHome;

	@BeforeClass
	public static void openHome() throws Exception {
		oldHome = System.getProperty("m2s.home");
		System.setProperty("m2s.home", TestHome.open(tmp).getPath());
	}

	@AfterClass
	public static void putBackHome() {
		if (oldHome == null) System.clearProperty("m2s.home");
		else System.setProperty("m2s.home", oldHome);
	}

	static List<String> terms(TermExtractor e, String text) throws Exception {
		e.setInput(text.toCharArray(), 0, text.length(), true);
		List<String> list = new ArrayList<String>();
		CharVector cv = new CharVector();
		while (e.next(cv)) list.add(cv.toString());
		return list;
	}

	/** A user word is kept unstemmed; a user phrase in the text is one more term, for every extractor. */
	@Test
	public void userDictionaryChangesWhatIsExtracted() throws Exception {
		EnglishExtractor stem = (EnglishExtractor) TermExtractorFactory.createTermExtractor("ENGLISH", "STEM", false);
		TermExtractor phrase = TermExtractorFactory.createTermExtractor("EPHRASE", "", false);
		String text = "Running Windows servers in New York";
		// STEM lower-cases and stems, and in is not among the terms.
		assertEquals("[run, window, server, new, york]", terms(stem, text).toString());
		try {
			// The two lines give a word and a phrase. The double space in the phrase still matches
			// New York, and the phrase comes out after its words with one space.
			stem.updateUserDic("Windows\nnew  york\n");
			assertEquals("[run, windows, server, new, york, new york]", terms(stem, text).toString());
			assertEquals("[Running, Windows, servers, New, York, new york]", terms(phrase, text).toString());
		} finally {
			// The dictionary is emptied in finally, so a failed assertion leaves no user words
			// behind for other tests.
			stem.updateUserDic("");
		}
		assertEquals("[Running, Windows, servers, New, York]", terms(phrase, text).toString());
	}
}
