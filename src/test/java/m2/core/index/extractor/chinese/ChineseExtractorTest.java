/*
 * A user word given to one ChineseExtractor through updateUserDic changes what a separately made
 * Chinese extractor extracts, and an empty dictionary takes the word out again. Before the tests,
 * the m2s.home system property is pointed at a test home; afterwards the old value is put back, or
 * the property is cleared if it had none.
 */
package m2.core.index.extractor.chinese;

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

public class ChineseExtractorTest {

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
		// The text sits inside brackets and only its own span from offset 1 is given, so the
		// brackets must never show up as terms.
		e.setInput(("[" + text + "]").toCharArray(), 1, text.length(), true);
		List<String> list = new ArrayList<String>();
		CharVector cv = new CharVector();
		while (e.next(cv)) list.add(cv.toString());
		return list;
	}

	/** Punctuation is left out; a user word the segmenter splits is one more term, for every extractor. */
	@Test
	public void userDictionaryChangesWhatIsExtracted() throws Exception {
		ChineseExtractor first = (ChineseExtractor) TermExtractorFactory.createTermExtractor("CHINESE", "", false);
		TermExtractor second = TermExtractorFactory.createTermExtractor("CHINESE", "", false);
		String text = "我们研究机器学习。";
		assertEquals("[我们, 研究, 机器, 学习]", terms(first, text).toString());
		try {
			first.updateUserDic("机器学习\n");
			assertEquals("[我们, 研究, 机器, 学习, 机器学习]", terms(second, text).toString());
		} finally {
			// This runs even if an assertion fails, so later tests get the dictionary without the
			// user word.
			first.updateUserDic("");
		}
		assertEquals("[我们, 研究, 机器, 学习]", terms(second, text).toString());
	}
}
