/*
 * Checks keyword highlighting and window summaries of SummaryHighlighter over text built in code.
 * The symbol maps are installed once into a class-wide temporary home before any test, and the
 * previous m2s.home is restored after all of them. Each test builds a highlighter from keyword and
 * synonym word lists, open and close tags and a window size, then checks the output of highlight,
 * summary or sumHigh.
 */
package m2.core.search.sumhigh;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import m2.core.search.symbolmap.SymbolMapHome;

public class SummaryHighlighterTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds the m2s.home that install replaced, possibly null, in which case restore clears the
     * property.
     */
    private static String oldHome;

    @BeforeClass
    public static void makeMaps() throws Exception {
        oldHome = SymbolMapHome.install(tmp.getRoot());
    }

    @AfterClass
    public static void putBackHome() {
        SymbolMapHome.restore(oldHome);
    }

    private static char[][] words(String... w) {
        char[][] result = new char[w.length][];
        for (int i = 0; i < w.length; i++) result[i] = w[i].toCharArray();
        return result;
    }

    private static String text() {
        StringBuilder sb = new StringBuilder();
        // Thirty filler groups before and after push the keyword sentence far from both ends, and
        // the blank line inside it checks that the summary joins the lines with one space.
        for (int i = 0; i < 30; i++) sb.append("filler word ").append(i).append(' ');
        sb.append("the Search engine\n\nfinds documents fast. ");
        for (int i = 0; i < 30; i++) sb.append("more text ").append(i).append(' ');
        return sb.toString();
    }

    /** Keywords match case-folded, whole words only (not inside "llama" or "112"). */
    @Test
    public void highlightMarksWholeWords() throws Exception {
        SummaryHighlighter sh = new SummaryHighlighter(words("lama", "12"), words(), "<b>".toCharArray(), "</b>".toCharArray(), 256, false, null);
        assertEquals("a llama, a <b>Lama</b>; call 112 or <b>12</b>", new String(sh.highlight("a llama, a Lama; call 112 or 12".toCharArray())));
    }

    @Test
    public void summaryFitsWindowAroundKeywords() throws Exception {
        SummaryHighlighter sh = new SummaryHighlighter(words("search", "engine"), words(), null, null, 60, false, null);
        String summary = new String(sh.summary(text().toCharArray()));
        assertTrue(summary, summary.contains("the Search engine finds documents fast."));
        assertTrue(summary, summary.endsWith("..."));
        // Up to 60 characters of window plus the three-character ellipsis.
        assertTrue(summary, summary.length() <= 63);
    }

    @Test
    public void sumHighMarksKeywordsAndSynonymsInWindow() throws Exception {
        // documents is given only as a synonym, yet it is bracketed like the keywords.
        SummaryHighlighter sh = new SummaryHighlighter(words("search", "engine"), words("documents"), "<".toCharArray(), ">".toCharArray(), 60, true, new boolean[] {true});
        String result = new String(sh.sumHigh(text().toCharArray()));
        assertTrue(result, result.contains("the <Search> <engine> finds <documents> fast."));
        assertTrue(result, result.endsWith("..."));
    }
}
