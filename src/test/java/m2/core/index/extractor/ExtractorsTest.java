/*
 * Each extractor takes its input through setInput and then gives one term per next(CharVector)
 * call until it returns false; the terms helper drains an extractor into a list. The tests cover
 * Porter stemming, line splitting, model-name parts with their positions, the model-name main on
 * standard input, and synonym lookup through a SynonymManager holding a one-entry user dictionary.
 */
package m2.core.index.extractor;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.forge.util.vector.CharVector;
import m2.context.msg.SynonymDictionary;
import m2.core.service.synonym.SynonymManager;

/** The extractors the index services build directly (not through TermExtractorFactory). */
public class ExtractorsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One CharVector is reused for every call, so each term is copied out with toString before the
     * next call.
     */
    static List<String> terms(TermExtractor e) throws Exception {
        List<String> list = new ArrayList<String>();
        CharVector cv = new CharVector();
        while (e.next(cv)) list.add(cv.toString());
        return list;
    }

    @Test
    public void porterStemUpperCasesAndStemsEachInput() throws Exception {
        PorterStemExtractor e = new PorterStemExtractor();
        char[] text = "a Generalizations".toCharArray();
        // Offset 2 and length 15 select "Generalizations"; the leading "a" is outside the span,
        // and the array itself is left unchanged.
        e.setInput(text, 2, 15);
        assertEquals("[GENER]", terms(e).toString());
        assertEquals("a Generalizations", new String(text));
        // A second setInput replaces the first input, and the stem comes out upper-cased again.
        e.setInput("running".toCharArray());
        assertEquals("[RUN]", terms(e).toString());
    }

    @Test
    public void lineExtractorSplitsLines() throws Exception {
        LineExtractor e = new LineExtractor();
        // CRLF, a lone newline and NUL all end a line, and the empty line gives no term.
        e.setInput("first line\r\n\nsecond\0third".toCharArray());
        assertEquals("[first line, second, third]", terms(e).toString());
    }

    /** Parts, joins and same-type runs of a model name inside a span, with its position. */
    @Test
    public void modelNameInSpan() throws Exception {
        ModelNameExtractor e = new ModelNameExtractor();
        char[] text = "phone SM-G960N x".toCharArray();
        // Offset 6 and length 10 cover "SM-G960N x". The reported position covers only the model
        // name: offset 6, length 8.
        e.setInput(text, 6, 10, false);
        CharVector cv = new CharVector();
        assertTrue(e.next(cv));
        assertEquals("SM", cv.toString());
        assertEquals(6, e.getPosition().offset);
        assertEquals(8, e.getPosition().length);
        assertEquals("[G960N, SMG960N, SM-G960N, 960, SMG, 960]", terms(e).toString());
        // a new input without a model name gives nothing, even when the last one was not drained
        e.setInput(text, 6, 8, false);
        assertTrue(e.next(cv));
        e.setInput("a b".toCharArray());
        assertFalse(e.next(cv));
    }

    @Test
    public void modelNameMainPrintsTerms() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard input and output are swapped for the call and restored in finally.
        System.setIn(new ByteArrayInputStream("ab-12\n".getBytes("UTF-8")));
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            ModelNameExtractor.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String printed = buf.toString("UTF-8");
        // The hyphen is dropped from the term, but the position spans all 5 characters of "ab-12".
        assertTrue(printed, printed.contains("[ab12]\nPosition[offset=0, length=5]\n"));
    }

    @Test
    public void synonymsOfAKeyword() throws Exception {
        // Both dictionary files start empty, and replaceUserDic installs the one-entry user
        // dictionary.
        SynonymManager manager = new SynonymManager(tmp.newFile("sys.dic"), tmp.newFile("user.dic"), true);
        SynonymDictionary dic = new SynonymDictionary(1);
        dic.put("car", " auto\tautomobile  vehicle");
        manager.replaceUserDic(dic);
        SynonymExtractor e = new SynonymExtractor(manager);
        // The stored value mixes spaces and a tab, and is split at these blanks into three words.
        // Lookup by "Car" shows case is ignored, and an unknown word gives an empty array.
        assertEquals("[auto, automobile, vehicle]", Arrays.toString(e.extendSynonyms(new CharVector("a car".toCharArray(), 2, 3))));
        assertEquals("[auto, automobile, vehicle]", Arrays.toString(e.extendSynonyms("Car")));
        assertEquals(0, e.extendSynonyms("bus").length);
        // The array form returns each stored value as it is, without splitting, and gives an empty
        // char array for a word with no entry.
        char[][] whole = e.extendSynonyms(new char[][] {"car".toCharArray(), "bus".toCharArray()});
        assertEquals(" auto\tautomobile  vehicle", new String(whole[0]));
        assertEquals(0, whole[1].length);
    }
}
