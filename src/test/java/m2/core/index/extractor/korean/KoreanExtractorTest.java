/*
 * Checks two behaviours of the Korean extractors on queries: unit nouns after numbers, and user
 * dictionaries set on one extractor reaching another. extract feeds a query with merge false and
 * drains terms, remnants and additional terms into one string. For the class, m2s.home points at a
 * test home; afterwards the old value is restored, or the property is cleared.
 */
package m2.core.index.extractor.korean;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.forge.util.vector.CharVector;
import m2.core.index.extractor.AdditionalResult;
import m2.core.index.extractor.TermExtractor;
import m2.core.index.extractor.TermExtractorFactory;
import m2.core.service.TestHome;

public class KoreanExtractorTest {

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

	/** "terms | remnants | additional terms" of a query (additional terms kept apart). */
	static String extract(TermExtractor e, String text) throws Exception {
		e.setInput(text.toCharArray(), false);
		CharVector cv = new CharVector();
		List<String> terms = new ArrayList<String>(), remnants = new ArrayList<String>(), additional = new ArrayList<String>();
		while (e.next(cv)) terms.add(cv.toString());
		while (e.nextRemnant(cv)) remnants.add(cv.toString());
		// A fresh AdditionalResult is used for each call, since nextAdditional fills the object it
		// is given.
		for (AdditionalResult ar = new AdditionalResult(); e.nextAdditional(ar); ar = new AdditionalResult())
			additional.add(ar.cv + ar.constitution.toString());
		return terms + " | " + remnants + " | " + additional;
	}

	/** A unit noun is a term of its own, and joined to the number before it a remnant. */
	@Test
	public void unitNounsMakeRemnants() throws Exception {
		TermExtractor simple = TermExtractorFactory.createTermExtractor("KOREAN", "", false);
		// 3개 gives the terms 3 and 개 and the remnant 3개, and 2024년 works the same way; the
		// particles 를 and 에 appear nowhere.
		assertEquals("[사과, 3, 개, 2024, 년] | [3개, 2024년] | []", extract(simple, "사과 3개를 2024년에"));
	}

	/** User words and compound divisions, compiled by one extractor, reach every Korean extractor. */
	@Test
	public void userDictionariesChangeWhatIsExtracted() throws Exception {
		AbstractKoreanExtractor simple = (AbstractKoreanExtractor) TermExtractorFactory.createTermExtractor("KOREAN", "", false);
		TermExtractor noun = TermExtractorFactory.createTermExtractor("KOREAN_NOUN", "", false);
		String text = "세종시에서 빅데이터플랫폼을";
		// Without user words, 세종시에서 leaves only 종시, and 빅데이터플랫폼 splits into three parts, all named
		// in its constitution.
		assertEquals("[종시, 빅, 데이터, 플랫폼] | [] | [빅데이터플랫폼{1, 2, 3}]", extract(simple, text));
		try {
			simple.updateUserDic("세종시\n");
			// A compound line lists the word, then its division, separated by spaces. The division
			// here has two parts instead of three, so the constitution shrinks to {1, 2}.
			simple.updateUserCnDic("빅데이터플랫폼 빅데이터 플랫폼\n");
			assertEquals("[세종시, 빅데이터, 플랫폼] | [] | [빅데이터플랫폼{1, 2}]", extract(simple, text));
			// The noun extractor was made before the update, yet it sees the same words.
			assertEquals("[세종시, 빅데이터, 플랫폼] | [] | [빅데이터플랫폼{1, 2}]", extract(noun, text));
		} finally {
			simple.updateUserDic("");
			simple.updateUserCnDic("");
		}
		// After clearing, the noun extractor splits the text as it did at first.
		assertEquals("[종시, 빅, 데이터, 플랫폼] | [] | [빅데이터플랫폼{1, 2, 3}]", extract(noun, text));
	}
}
