/*
 * These tests cover JapaneseExtractor's additional terms and user dictionaries, reading its output
 * through helpers that drain next and nextAdditional. Each additional term carries a constitution,
 * the places in next()'s output of the terms it is built from. User words and listed compound
 * nouns are set with updateUserDic and updateUserCnDic and cleared with empty strings in finally.
 * For the class, m2s.home points at a test home; its old value is restored afterwards, or the
 * property is cleared.
 */
package m2.core.index.extractor.japanese;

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

public class JapaneseExtractorTest {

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

	static List<String> terms(TermExtractor e) throws Exception {
		List<String> list = new ArrayList<String>();
		CharVector cv = new CharVector();
		while (e.next(cv)) list.add(cv.toString());
		return list;
	}

	static List<AdditionalResult> additional(TermExtractor e) throws Exception {
		List<AdditionalResult> list = new ArrayList<AdditionalResult>();
		// A new AdditionalResult is used for each call, because nextAdditional fills the object it
		// is given and the list keeps every object.
		for (AdditionalResult ar = new AdditionalResult(); e.nextAdditional(ar); ar = new AdditionalResult())
			list.add(ar);
		return list;
	}

	/**
	 * A query: each joined term names, by their places in next()'s output, the terms it is made of;
	 * the next input's joined terms name only their own.
	 */
	@Test
	public void additionalTermsNameTheirTerms() throws Exception {
		TermExtractor e = TermExtractorFactory.createTermExtractor("JAPANESE", "", false);
		e.setInput("山田太郎さんの新製品".toCharArray(), false);
		assertEquals("[山田, 太郎, さん, 製品]", terms(e).toString());
		List<AdditionalResult> first = additional(e);
		// 新製品 comes twice, each time built from 製品 alone (place 3), since 新 is not among the
		// terms.
		assertEquals("[[cv=新製品, , constitution={3}], [cv=新製品, , constitution={3}], [cv=太郎さん, , constitution={1, 2}], "
				+ "[cv=山田太郎, , constitution={0, 1}]]", first.toString());
		e.setInput("東京都の空港".toCharArray(), false);
		assertEquals("[東京, 都, 空港]", terms(e).toString());
		assertEquals("[[cv=東京都, , constitution={0, 1}]]", additional(e).toString());
		// The first input's results stay unchanged after the second input, so results handed out
		// earlier are not overwritten.
		assertEquals("[cv=新製品, , constitution={3}]", first.get(0).toString());
	}

	/**
	 * User words stay whole; a listed compound noun is an additional term of the terms making it (a
	 * closing long sound mark is dropped).
	 */
	@Test
	public void userDictionariesChangeWhatIsExtracted() throws Exception {
		JapaneseExtractor e = (JapaneseExtractor) TermExtractorFactory.createTermExtractor("JAPANESE", "", false);
		String text = "東京スカイツリーの全文検索";
		e.setInput(text.toCharArray(), false);
		// Without user words, スカイツリー splits in two and its closing long sound mark is dropped.
		assertEquals("[東京, スカイ, ツリ, 全文, 検索]", terms(e).toString());
		assertEquals("[[cv=スカイツリ, , constitution={1, 2}]]", additional(e).toString());
		try {
			// Both updates report true.
			assertTrue(e.updateUserDic("東京スカイツリー\n"));
			assertTrue(e.updateUserCnDic("全文検索\n"));
			e.setInput(text.toCharArray(), false);
			// The user word is one term, and 全文検索 is an additional term made of 全文 and 検索, places
			// 1 and 2.
			assertEquals("[東京スカイツリ, 全文, 検索]", terms(e).toString());
			assertEquals("[[cv=全文検索, , constitution={1, 2}]]", additional(e).toString());
		} finally {
			e.updateUserDic("");
			e.updateUserCnDic("");
		}
	}
}
