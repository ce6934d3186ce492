/*
 * Times bulk insertion into a BTreeRepository. test inserts entrySize entries whose keys are the
 * loop index written as four bytes and whose values are random strings, while a CheckerThread
 * prints progress. It then prints elapsed time, average rate, entry and page counts, and the time
 * close takes. BTreeRepositoryReadBenchMark uses the same default path and looks up keys 0 through
 * 10485759, matching the 1024*1024*10 entries main inserts here.
 */
package integration.m2.core.structure.btree.normal;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;

import m2.core.structure.btree.BTreeRepository;

import test.m2.core.structure.btree.RandomStringGenerator;

public class BTreeRepositoryBenchmark {
    private File baseDir;
    private File testFile;
    public CheckerThread checkerThread;
    
    public BTreeRepositoryBenchmark () {
        baseDir = new File ("testBTreeRepository/");
        testFile = new File (baseDir.getAbsoluteFile() + "/testBtree");
        baseDir.mkdir ();
    }
    
    public BTreeRepositoryBenchmark (String baseDir, String testFile) {
        this.baseDir = new File (baseDir);
        // testFile is appended to the absolute directory path with no separator, so it must start
        // with one to land inside baseDir.
        this.testFile = new File (this.baseDir.getAbsoluteFile() + testFile);
        this.baseDir.mkdir ();
    }
    
    public void end () {
        
    }

    public void test (int pageSize, int entrySize)  throws IOException, NxException {
        BTreeRepository repository = null;
        
        repository = new BTreeRepository (testFile.getAbsolutePath(), true, pageSize);
        String key = null;
        byte [] keyBytes = new byte[4];
        
        checkerThread = new CheckerThread (repository, entrySize);
        checkerThread.start ();
        RandomStringGenerator generator = new RandomStringGenerator ();
        long startTime = System.currentTimeMillis ();
        boolean inserted = false;
        try {
        for (int i = 0; i < entrySize; i++) {
            key = generator.generateSequence ();
            String data = key;
            // The same four-byte array is rewritten for every key, so keys run from 0 to
            // entrySize-1 in insert order.
            VectorUtil.writeInt (keyBytes, 0, i);
            byte [] dataBytes = data.getBytes();
            if (!repository.insertOverride (keyBytes, 0, keyBytes.length, dataBytes, 0, dataBytes.length))
                throw new NxException ("BTreeRepositoryTest", "testTwo()","CANNOT INSERT KEY : " + key);
        }
            inserted = true;
        } finally {
            if (!inserted)
                repository.close ();
        }
        long endTime = System.currentTimeMillis ();
        
    
        checkerThread.interrupt ();
        System.out.println ("\n== Insert Performance ==========================");
        System.out.println ("Total Elipsed Time = " + (endTime-startTime) + " ms");
        System.out.println ("Average insertion per second = " + 
                (entrySize / Math.max (1, (endTime - startTime)/1000)));
        System.out.println ("\n== Btree status ================================");
        System.out.println ("Repository entry count = " + repository.getEntrySize ());
        System.out.println ("Repository page count = " + repository.getPageCount ());
        System.out.println ("================================================\n" );
        
        endTime = System.currentTimeMillis ();
        repository.close ();
        long closeTime = System.currentTimeMillis ();
        System.out.println ("Closing Time = " + (closeTime - endTime ) + "ms");
    }
 
    public static void main (String[] args) {
        BTreeRepositoryBenchmark bench = new BTreeRepositoryBenchmark ();
        try {
            bench.test (8192, 1024*1024*10);
        } catch (IOException e) {
            e.printStackTrace ();
        } catch (NxException e) {
            e.printStackTrace ();
        } finally {
            // checkerThread stays null if the repository constructor threw; otherwise this
            // interrupt also stops the reporter when test ended by an exception.
            if (bench.checkerThread != null)
                bench.checkerThread.interrupt ();
            System.out.println ("Finally Exit");
        }
    }
}
