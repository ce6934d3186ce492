/*
 * TermExtractorFactory and TermExtractorPool turn an extractor name and option into a
 * TermExtractor. These tests check which kind is made and what it yields for fixed texts. Every
 * output is read through extract, which feeds one text, then drains the terms, the remnants and,
 * when the extractor uses them, the additional terms, in that order. Bad names and bad user
 * classes must raise NxException, and pools must hand released extractors out again. Two
 * command-line tools are run on files in the class's temporary folder, and the symbol map home is
 * swapped for a test home before the tests and put back after all of them.
 */
package m2.core.index.extractor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;
import integration.m2.core.extractor.ExtractorAppForIRT;
import m2.core.index.extractor.BL1.BL1Extractor;
import m2.core.index.extractor.chinese.ChineseExtractor;
import m2.core.index.extractor.english.EnglishExtractor;
import m2.core.index.extractor.japanese.JapaneseExtractor;
import m2.core.index.extractor.korean.KoreanExtractorExtend;
import m2.core.index.extractor.korean.KoreanExtractorNoun;
import m2.core.index.extractor.korean.KoreanExtractorSimple;
import m2.core.search.symbolmap.SymbolMapHome;
import m2.core.service.TestHome;

public class TermExtractorFactoryTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds whatever SymbolMapHome.install returned, so that putBackHome can pass it to restore.
     */
    private static String oldHome;

    @BeforeClass
    public static void openHome() throws Exception {
        // The test home is opened inside the class rule's folder, which already exists when this
        // runs and is removed after the class.
        oldHome = SymbolMapHome.install(TestHome.open(tmp));
    }

    @AfterClass
    public static void putBackHome() {
        SymbolMapHome.restore(oldHome);
    }

    /** "terms | remnants | additional terms" of one text, read the way the index services do. */
    static String extract(TermExtractor e, String text, boolean merge) throws Exception {
        e.setInput(text.toCharArray(), merge);
        // Every call fills this one CharVector, so each term is copied out with toString before
        // the next call.
        CharVector cv = new CharVector();
        List<String> terms = new ArrayList<String>();
        while (e.next(cv)) terms.add(cv.toString());
        List<String> remnants = new ArrayList<String>();
        while (e.nextRemnant(cv)) remnants.add(cv.toString());
        List<String> additional = new ArrayList<String>();
        AdditionalResult ar = new AdditionalResult();
        // Each additional term is written as its text followed by its constitution, the places of
        // its parts in the term list: 삼성전자{0, 1} names 삼성 and 전자, terms 0 and 1.
        if (e.useAdditional()) while (e.nextAdditional(ar)) additional.add(ar.cv + ar.constitution.toString());
        // With nothing left over, the result reads like "[검색엔진, Running, fast] | [] | []".
        return terms + " | " + remnants + " | " + additional;
    }

    static String extract(String name, String option, String text) throws Exception {
        // Extractors made by name get the third argument false and are read with merge true.
        return extract(TermExtractorFactory.createTermExtractor(name, option, false), text, true);
    }

    @Test
    public void plainAndNgramExtractorsByName() throws Exception {
        String text = "검색엔진 Running fast";
        // N-gram extractors list each whole word as a remnant, followed by ^ and the word's first
        // character.
        String ngramRemnants = " | [검색엔진, ^검, Running, ^R, fast, ^f] | []";
        // With STEM, only the Korean word gets its ^ remnant and the English words are listed
        // bare.
        String stemRemnants = " | [검색엔진, ^검, Running, fast] | []";
        assertEquals("[검색엔진, Running, fast] | [] | []", extract("WHITE_SPACE", "", text));
        // Without ENG only Hangul is cut, so 검색엔진 gives three bigrams and the English words stay
        // whole; with ENG, Running (7 chars) gives 6 bigrams.
        assertEquals("[검색, 색엔, 엔진, Running, fast]" + ngramRemnants, extract("bigram", null, text));
        assertEquals("[검색, 색엔, 엔진, Ru, un, nn, ni, in, ng, fa, as, st]" + ngramRemnants, extract("2GRAM", "ENG", text));
        // STEM stems and upper-cases English words, so Running becomes RUN and fast becomes FAST.
        assertEquals("[검색, 색엔, 엔진, RUN, FAST]" + stemRemnants, extract("BIGRAM", "STEM", text));
        assertEquals("[검색엔, 색엔진, Running, fast]" + ngramRemnants, extract("TRIGRAM", "", text));
        assertEquals("[검색엔, 색엔진, Run, unn, nni, nin, ing, fas, ast]" + ngramRemnants, extract("3GRAM", "eng", text));
        assertEquals("[검색엔, 색엔진, RUN, FAST]" + stemRemnants, extract("TRIGRAM", "STEM", text));
        // Under QUADGRAM a four-char word is a single gram, itself, so 검색엔진 and fast pass through
        // unchanged while Running with ENG gives 4 grams.
        assertEquals("[검색엔진, Running, fast]" + ngramRemnants, extract("QUADGRAM", "", text));
        assertEquals("[검색엔진, Runn, unni, nnin, ning, fast]" + ngramRemnants, extract("QUADGRAM", "ENG", text));
        assertEquals("[검색엔진, RUN, FAST]" + stemRemnants, extract("4GRAM", "STEM", text));
        // FIELD keeps the whole text, spaces included, as one term.
        assertEquals("[검색엔진 Running fast] | [] | []", extract("FIELD", "", text));
        // USEREXTRACTOR takes the class name as its option.
        assertEquals("[검색엔진, Running, fast] | [] | []", extract("USEREXTRACTOR", WhiteSpaceExtractor.class.getName(), text));
    }

    @Test
    public void languageExtractorsByName() throws Exception {
        String korean = "삼성전자 스마트폰 신제품을 발표했다";
        // PHRASE yields pairs of neighbouring nouns.
        assertEquals("[삼성전자 스마트폰, 스마트폰 제품, 제품 발표] | [] | []", extract("PHRASE", "", korean));
        TermExtractor simple = TermExtractorFactory.createTermExtractor("KOREAN", "", false);
        assertTrue(simple instanceof KoreanExtractorSimple);
        // Merge is false here, and each additional term names the term places of its parts.
        assertEquals("[삼성, 전자, 스마트, 폰, 제품, 발표] | [] | [삼성전자{0, 1}, 스마트폰{2, 3}]", extract(simple, korean, false));
        // MODEL joins the hyphenated model code into SMG960N.
        assertTrue(extract("KOREAN", "MODEL", "모델 SM-G960N").contains("SMG960N"));
        TermExtractor extend = TermExtractorFactory.createTermExtractor("KOREAN_EXTEND", "STEM", false);
        assertTrue(extend instanceof KoreanExtractorExtend);
        assertTrue(extract(extend, korean, true).contains("| [삼성전자, 스마트폰, 신제품,"));
        TermExtractor noun = TermExtractorFactory.createTermExtractor("KOREAN_NOUN", "STEM", false);
        assertTrue(noun instanceof KoreanExtractorNoun);
        assertTrue(extract(noun, "삼성 running", true).startsWith("[삼성, RUN]"));

        String english = "The searching engines were running";
        assertTrue(TermExtractorFactory.createTermExtractor("ENGLISH", "", false) instanceof EnglishExtractor);
        // ENGLISH drops The and keeps the other words unstemmed; EPHRASE with STEM gives search,
        // engin, were, run.
        assertEquals("[searching, engines, were, running] | [] | []", extract("ENGLISH", "", english));
        assertEquals("[search, engin, were, run] | [] | []", extract("EPHRASE", "STEM", english));

        String japanese = "東京都の検索エンジンは速い";
        TermExtractor jp = TermExtractorFactory.createTermExtractor("JAPANESE", "", false);
        assertTrue(jp instanceof JapaneseExtractor);
        // The particles の and は are remnants and 東京都 is an additional term; JAPANESE_EXTEND puts
        // 東京都 among the terms.
        assertTrue(extract(jp, japanese, false).startsWith("[東京, 都, 検索, エンジン, 速い] | [の, は] | [東京都"));
        assertTrue(extract("JAPANESE_EXTEND", "", japanese).startsWith("[東京, 都, 検索, エンジン, 速い, 東京都]"));

        TermExtractor chinese = TermExtractorFactory.createTermExtractor("CHINESE", "", false);
        assertTrue(chinese instanceof ChineseExtractor);
        assertEquals("[我们, 在, 北京, 使用, 搜索引擎] | [] | []", extract(chinese, "我们在北京使用搜索引擎", true));

        // the licensed analyzer refuses: no terms
        TermExtractor bl1 = TermExtractorFactory.createTermExtractor("BL1_de", "STEM", true);
        // This is the only extractor here made with the third argument true.
        assertTrue(bl1 instanceof BL1Extractor);
        assertEquals("[] | [] | []", extract(bl1, "Die Suchmaschinen laufen", true));
    }

    @Test
    public void unknownNamesAndBadUserExtractorsFail() throws Exception {
        // Each pair must throw NxException: an option TRIGRAM rejects, an unknown name, and a user
        // extractor with no class, with a class that is no extractor, or with a class that cannot
        // be found. fail names any pair that gets through.
        for (String[] bad : new String[][] {{"TRIGRAM", "MODEL"}, {"NOSUCH", ""}, {"USEREXTRACTOR", ""},
                {"USEREXTRACTOR", "java.lang.String"}, {"USEREXTRACTOR", "no.such.Extractor"}}) {
            try {
                TermExtractorFactory.createTermExtractor(bad[0], bad[1], false);
                fail(bad[0] + "/" + bad[1]);
            } catch (NxException expected) {
            }
        }
        try {
            // An unknown name fails at the pool as well.
            TermExtractorPool.getPool("NOSUCH", null);
            fail();
        } catch (NxException expected) {
        }
    }

    @Test
    public void poolsHandOutAndTakeBackExtractors() throws Exception {
        // A lower-case name and option still resolve to the shared BIGRAM_ENG_POOL.
        TermExtractorPool pool = TermExtractorPool.getPool("bigram", "eng");
        assertSame(TermExtractorPool.BIGRAM_ENG_POOL, pool);
        TermExtractor first = pool.acquireExtractor();
        TermExtractor second = pool.acquireExtractor();
        assertTrue(first instanceof NgramExtractorNEng);
        // While the first extractor is out, a second acquire gives a different one.
        assertNotSame(first, second);
        pool.releaseExtractor(first);
        // A released extractor is the next one acquired.
        assertSame(first, pool.acquireExtractor());
        assertSame(TermExtractorPool.KOREAN_PHRASE_POOL, TermExtractorPool.getPool("PHRASE", null));
        assertTrue(TermExtractorPool.getPool("KOREAN_NOUN", "MODEL").acquireExtractor() instanceof KoreanExtractorNoun);
        TermExtractorPool user = TermExtractorPool.getPool("USEREXTRACTOR", FieldExtractor.class.getName());
        // A user extractor gets a new pool on each getPool call, unlike the named pools.
        assertNotSame(user, TermExtractorPool.getPool("USEREXTRACTOR", FieldExtractor.class.getName()));
        assertTrue(user.acquireExtractor() instanceof FieldExtractor);
    }

    /** The comparison tool: a field of a document file through two named extractors. */
    @Test
    public void extractorAppComparesTwoExtractors() throws Exception {
        File in = tmp.newFile("doc.UTF-8");
        // A field is written as (NAME), its text, then )NAME, each on its own line.
        Files.write(in.toPath(), "(TITLE)\nsearch engine\n)TITLE\n(BODY)\nx\n)BODY\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out.txt");
        // The arguments are the first extractor's name and option, the second's name and option,
        // the field, the input file and the output file.
        ExtractorAppForIRT.main(new String[] {"WHITE_SPACE", "NONE", "BIGRAM", "ENG", "TITLE", in.getPath(), out.getPath()});
        // For each document the output holds the field text, a line of the first extractor's terms
        // in brackets, a line of the second's, then a separator line and a blank line.
        assertEquals("search engine\n[search] [engine] \n[se] [ea] [ar] [rc] [ch] [en] [ng] [gi] [in] [ne] \n"
                + "===========================================================\n\n",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void japaneseExtractorMainDumpsAFile() throws Exception {
        File in = tmp.newFile("jp.txt");
        // The # line is skipped, so only the second line shows in the output.
        Files.write(in.toPath(), "# comment\n東京都の検索エンジン\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "jp.out");
        JapaneseExtractor.main(new String[] {in.getPath(), out.getPath()});
        // A comma follows each list item, and Index holds 東京都 after the words it joins.
        assertEquals("東京都の検索エンジン = \nIndex = [東京,都,検索,エンジン,東京都,]\nRemnant = [の,]\nAddition = []\n",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }
}
