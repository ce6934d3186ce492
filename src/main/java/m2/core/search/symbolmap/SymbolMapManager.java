/*
 * Loads the per-option character tables once into a lazily created singleton and hands out
 * SymbolTable objects for combinations of options, caching one per combination. Each Option
 * carries a distinct bit id, so OR-ing the chosen ids gives an index from 1 to 31 into a 32-slot
 * cache. The boolean overloads pair flags by position with Option.values() and funnel into the
 * Option overload. That overload builds a table on first use under a lock and reuses it
 * afterwards. All tables are filled in the constructor, before any getSymbolMap call can run.
 */
package m2.core.search.symbolmap;

import aiur.forge.util.M2SEnv;
import aiur.nexus.common.NxException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class SymbolMapManager
{
    /**
     * Paths are relative; the constructor prefixes them with M2SEnv.getHome().
     */
    private static final String ENGLISH_FILE = "/resources/symbol/engMap.dcd";
    private static final String HANJA_FILE   = "/resources/symbol/hanjaMap.dcd";
    private static final String SPCHAR_FILE  = "/resources/symbol/spCharMap.dcd";
    private static final String CHINA_FILE   = "/resources/symbol/chinaMap.dcd";

    /**
     * Declaration order matters: getSymbolMap(boolean...) pairs flag i with the i-th constant, so
     * reordering constants changes what callers' flags select.
     */
    public static enum Option {
        ENGLISH(0x01, false, ENGLISH_FILE, ENGLISH_TABLE, false, SymbolRange.engRange),         // 영문
        HANJA(0x02,   false, HANJA_FILE,   HANJA_TABLE,   false, 0x3400, 0xFA2D),               // 한자
        SPCHAR(0x04,  false, SPCHAR_FILE,  SPCHAR_TABLE,  true, SymbolRange.spCharRange),       // 특수문자
        CHINA(0x08,   false, CHINA_FILE,   CHINA_TABLE,   false, 0x4E1F, 0x9F9C),               // 기한자
        /**
         * JAPANESE has no file, so load skips it and its table is the identity.
         */
        JAPANESE(0x10, false, null,        JAPANESE_TABLE, false, true, 0, 0),                  // 일본어
        ;
        final int id;
        final boolean dflt;
        final String  file;
        /**
         * Refers to the matching shared static array below; load writes into that array in place,
         * so the constant sees the loaded data.
         */
        final char[]  table;
        final boolean html;
        final boolean japanese;
        /**
         * Either rangeFrom/rangeTo are set and range is null, or range is set and both bounds are
         * -1, depending on which constructor built the constant.
         */
        final int rangeFrom, rangeTo;
        final int[] range;
        Option(int id, boolean dflt, String file, char[] table, boolean html, int from, int to)
        {
          this(id, dflt, file, table, html, false, from, to);
        }
        Option(int id, boolean dflt, String file, char[] table, boolean html, boolean japanese, int from, int to)
        {
            this.id = id; this.dflt  = dflt;
            this.file = file;
            this.table = table;
            this.rangeFrom = from;  this.rangeTo = to; this.range = null;
            this.html = html;
            this.japanese = japanese;
        }
        Option(int id, boolean dflt, String file, char[] table, boolean html, int[] range)
        {
          this(id, dflt, file, table, html, false, range);
        }
        Option(int id, boolean dflt, String file, char[] table, boolean html, boolean japanese, int[] range)
        {
            this.id = id; this.dflt  = dflt;
            this.file = file;
            this.table = table;
            this.rangeFrom = -1;  this.rangeTo = -1; this.range = range;
            this.html = html;
            this.japanese = japanese;
        }
    }

    static final char[] ENGLISH_TABLE  = new char[65536];
    static final char[] HANJA_TABLE    = new char[65536];
    static final char[] SPCHAR_TABLE   = new char[65536];
    static final char[] CHINA_TABLE    = new char[65536];
    static final char[] JAPANESE_TABLE = new char[65536];

    /**
     * 1 << 5 = 32 slots, enough for every OR of the five ids 0x01 to 0x10; slot 0 is never filled
     * because an empty request returns null.
     */
    private SymbolTable[] symbolMaps = new SymbolTable[1 << Option.values().length];
    private ReentrantLock lock;
    private static SymbolMapManager instance;

    private SymbolMapManager() throws NxException
    {
        for (Option option : Option.values())
        {
            // A missing or short file aborts construction with NxException, leaving instance null
            // so the next getInstance tries again.
            if (option.file != null) this.load(M2SEnv.getHome() + option.file, option.table);
            else for (int i = 0; i < option.table.length; i++) option.table[i] = (char) i;
        }
        lock  = new ReentrantLock();
    }

    public static synchronized SymbolMapManager getInstance() throws NxException
    {
        // synchronized makes concurrent first callers load the files only once.
        if (instance == null) instance = new SymbolMapManager();
        return instance;
    }

    private void load(String fName, char[] table) throws NxException {

        BufferedInputStream bis = null;

        System.out.println("Loading Map [" + fName + "] ...");
        try
        {
            bis = new BufferedInputStream(new FileInputStream(fName));
            DataInputStream dis = new DataInputStream(bis);
            // Reads exactly table.length chars big-endian; a short file raises EOFException, which
            // is wrapped as NxException.
            for (int i=0, length=table.length; i<length; i++)
                table[i] = dis.readChar();
            dis.close();
        }
        catch (IOException e)
        {
            throw new NxException("SymbolMapManager",
                                  "[ERROR] load symbol map",
                                  "Cannot load symbolMap : " + fName, e);
        }
        finally
        {
            if (bis != null) try { bis.close(); } catch (IOException ignored) { }
        }
    }

    public SymbolTable getSymbolMap() throws NxException {
        // English, hanja and special chars: cache index 0x01|0x02|0x04 = 7.
        return getSymbolMap(true/*eng*/, true/*hanja*/, true/*sp*/, false, false);        
    }

    public SymbolTable getSymbolMap(boolean...optionFlags) throws NxException {
        final Option[] allOptions = Option.values();
        // Collects the options whose flag is true, in declaration order. A true flag past the
        // fifth throws ArrayIndexOutOfBoundsException, and missing trailing flags count as false.
        final Option[] temp = new Option[optionFlags.length];
        int ro = 0;
        for (int i = 0; i < optionFlags.length;  ++i)
            if (optionFlags[i])
                temp[ro++] = allOptions[i];
        final Option[] options = new Option[ro];
        System.arraycopy(temp, 0, options, 0, ro);                
        return getSymbolMap(options);
    }
    public SymbolTable getSymbolMap(Option...options) throws NxException {
        // No options, e.g. every flag false, yields null, not an empty table.
        if (options.length == 0) return null;
        int index = 0;
        for (Option option : options)
            index |= option.id;
           
        // Fast path without the lock; the re-check under the lock keeps two threads that both miss
        // from building two tables for one index.
        if (symbolMaps[index] != null) return symbolMaps[index];
        lock.lock();
        try {
            if (symbolMaps[index] == null)
                symbolMaps[index] = allocateSymbolMap(options);
            return symbolMaps[index];
        } finally {
            lock.unlock();
        }
    }    
    
    public SymbolTable getSymbolMap(boolean useEngMap, boolean useHanjaMap, boolean useSpCharMap)
    throws NxException
    {
        return getSymbolMap(useEngMap, useHanjaMap, useSpCharMap, false, false);
    }

    public SymbolTable getSymbolMap(boolean useEngMap, boolean useHanjaMap, boolean useSpCharMap, boolean useChinaMap, boolean useJapanese)
    throws NxException
    {
        // China or Japanese replaces hanja: (true, true, false, true, false) selects English and
        // china, index 0x01|0x08 = 9.
        if (useChinaMap || useJapanese)
            useHanjaMap = false;
        return getSymbolMap(new boolean[]{useEngMap, useHanjaMap, useSpCharMap, useChinaMap, useJapanese});
    }

    private SymbolTable allocateSymbolMap(Option...options) throws NxException
    {
        if (options.length == 0) return null;
        // A single option passes its table and flags straight to SymbolTable; several go to
        // SymbolTable's Option-array constructor.
        if (options.length == 1) return new SymbolTable(options[0].table, options[0].html, options[0].japanese);
        return new SymbolTable(options);
    }
    
    public static void main(String[] args) throws NxException {
        SymbolMapManager manager = getInstance();
        SymbolTable symbolMap = manager.getSymbolMap(true, false, true, false, true);
        SymbolTransformer symbolTransformer = symbolMap.getSymbolTransformer();
        String string = "car.   -- It";
        char[] transform = symbolTransformer.transform(string.toCharArray());
        System.out.println(new String(transform));
        int[] position = symbolTransformer.getPosition();
        TextBridge textBridge = new TextBridge(string.toCharArray(), transform, position);
        TextBridge.IndexIterator inputIndexIterator = textBridge.getInputIndexIterator();
        TextBridge.IndexIterator outputIndexIterator = textBridge.getOutputIndexIterator();
        int index = 0;
        // Walks input and output spans in step, printing each input span beside its output span.
        while ((index = inputIndexIterator.next()) >= 0) {
            int length = inputIndexIterator.length();
            int oIndex = outputIndexIterator.next();
            int oLength = outputIndexIterator.length();
            System.out.println(string.substring(index, (index + length)) + "\t" + (new String(transform)).substring(oIndex, (oIndex + oLength))); 
        }
    }
}
