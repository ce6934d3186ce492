/*
 * Checks the symbol maps end to end. The class first builds all map files into a temporary home
 * with SymbolMapHome and points m2s.home there, then loads them through the SymbolMapManager
 * singleton. The tests cover folding with the default table, choosing tables by option, the
 * transformer's position array and the TextBridge index mapping built from it, and the output of
 * the two main methods. The previous home is restored after all tests.
 */
package m2.core.search.symbolmap;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymbolMapTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static String oldHome;

    @BeforeClass
    public static void makeMaps() throws Exception {
        oldHome = SymbolMapHome.install(tmp.getRoot());
    }

    @AfterClass
    public static void putBackHome() {
        SymbolMapHome.restore(oldHome);
    }

    /** SymbolMapFileMaker.main writes full tables that SymbolMapManager loads and folds with. */
    @Test
    public void madeMapsLoadAndFold() throws Exception {
        // The size of the made engMap file is pinned, so a change in the file layout written by
        // SymbolMapFileMaker fails here.
        assertEquals(131072, new File(tmp.getRoot(), "resources/symbol/engMap.dcd").length());
        SymbolTable dflt = SymbolMapManager.getInstance().getSymbolMap();
        assertEquals("\ud55c\ubb38 ABC \u2161-A", dflt.get("\u6f22\u6587 aBc \u2171\u2014\uff41")); // 漢文 aBc ⅱ—ａ
        assertEquals('A', dflt.get('a'));
    }

    @Test
    public void optionsChooseAndCacheTables() throws Exception {
        SymbolMapManager manager = SymbolMapManager.getInstance();
        // China turns hanja off: traditional to simplified instead of hanja to hangul
        assertEquals("\u6c49\u6587 \u56fd\u8bed", manager.getSymbolMap(false, true, false, true, false).get("\u6f22\u6587 \u570b\u8a9e"));
        // The three-flag form with all flags on returns the same cached instance as the default
        // table, not a new one.
        assertSame(manager.getSymbolMap(), manager.getSymbolMap(true, true, true));
        // With every table turned off there is no table at all, rather than one that changes
        // nothing.
        assertNull(manager.getSymbolMap(false, false, false));
        // several options: each table inside its own range
        SymbolTable engSp = manager.getSymbolMap(SymbolMapManager.Option.ENGLISH, SymbolMapManager.Option.SPCHAR);
        assertEquals("A-B \u6f22", engSp.get("a\u2014b \u6f22"));
        // Japanese alone: kana folded, everything else kept
        assertEquals("\u30ac\u30ae abc", manager.getSymbolMap(false, false, false, false, true).get("\uff76\uff9e\uff77\uff9e abc"));
    }

    /** HTML entities, then kana folding, then the table; positions chained back to the input. */
    @Test
    public void transformerKeepsPositionsForTextBridge() throws Exception {
        SymbolTable table = SymbolMapManager.getInstance().getSymbolMap(true, false, true, false, true);
        SymbolTransformer transformer = table.getSymbolTransformer();
        char[] input = "\uff76\uff9e&amp;x &#x3099;\u304b\u3099".toCharArray();  // ｶﾞ&amp;x &#x3099;が
        // Nineteen input chars become six output chars.
        char[] output = transformer.transform(input);
        assertEquals("\u30ac&X \u309b\u304c", new String(output));
        int[] position = transformer.getPosition();
        // Indexed by input position, each entry is the output index that input char begins, or -1
        // when it begins none: the half-width pair at 0 and 1 becomes one output char, so 1 maps
        // to -1, and the five chars of the first entity give 1 then four -1.
        assertEquals("[0, -1, 1, -1, -1, -1, -1, 2, 3, 4, -1, -1, -1, -1, -1, -1, -1, 5, -1]", Arrays.toString(position));
        assertEquals(new String(output), table.get(new String(input)));

        TextBridge bridge = new TextBridge(input, output, position);
        // Output 1, the ampersand, comes from input 2, the start of its entity.
        assertEquals(2, bridge.toInputIndex(1));
        // The end of the input maps to the end of the output.
        assertEquals(output.length, bridge.toOutputIndex(input.length));
        TextBridge.IndexIterator it = bridge.getInputIndexIterator();
        assertEquals(0, it.next());
        // Each step gives an input start and the length of input behind one output char: 0 with
        // length 2 for the half-width pair, then 2 with length 5 for the entity.
        assertEquals(2, it.length());
        assertEquals(2, it.next());
        assertEquals(5, it.length());
    }

    @Test
    public void mainsRun() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Capturing System.out in UTF-8 lets the printed output be checked; the finally block puts
        // the real stream back even on failure.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            SymbolMapManager.main(new String[0]);
            TextBridge.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString("UTF-8");
        assertTrue(printed, printed.contains("CAR.   -- IT\n"));
        assertTrue(printed, printed.contains("9\t6\t&nbsp;\n"));
        assertTrue(printed, printed.contains("16\t3\t1/4\n"));
    }
}
