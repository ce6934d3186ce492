/*
 * Times bulk insertion into a new IntToVariableByteMap built with pageSize, 1024*1024*1024 and
 * 100. test puts entrySize entries keyed by the loop index, with random-string values, while
 * IntToVariableByteMapCheckerThread prints progress from entrySize(). It then prints elapsed time,
 * average rate and entry count, and times the close. IntToVariableByteMapReadBenchMark reads the
 * keys back using the same default path and page size.
 */
package integration.m2.core.structure.btree.normal;

import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;

import m2.core.structure.IntToVariableByteMap;

import test.m2.core.structure.btree.RandomStringGenerator;

public class IntToVariableByteMapBenchmark {
    private File baseDir;
    private File testFile;
    public IntToVariableByteMapCheckerThread checkerThread;
    
    public IntToVariableByteMapBenchmark () {
        baseDir = new File ("testBTreeRepository/");
        testFile = new File (baseDir.getAbsoluteFile() + "/testBtree");
        baseDir.mkdir ();
    }
    
    public IntToVariableByteMapBenchmark (String baseDir, String testFile) {
        this.baseDir = new File (baseDir);
        // testFile is appended with no separator, so it must begin with one to land inside
        // baseDir.
        this.testFile = new File (this.baseDir.getAbsoluteFile() + testFile);
        this.baseDir.mkdir ();
    }
    
    public void end () {
        
    }

    public void test (int pageSize, int entrySize)  throws IOException, NxException {
        IntToVariableByteMap repository = null;
        
        repository = new IntToVariableByteMap (testFile.getAbsolutePath(), true, pageSize, 1024*1024*1024, 100);
        try {
        String key = null;
        
        checkerThread = new IntToVariableByteMapCheckerThread (repository, entrySize);
        checkerThread.start ();
        RandomStringGenerator generator = new RandomStringGenerator ();
        long startTime = System.currentTimeMillis ();
        for (int i = 0; i < entrySize; i++) {
            key = generator.generateSequence ();
            String data = key;
            byte [] dataBytes = data.getBytes();
            // Keys are dense, 0 to entrySize-1, which is the range the read benchmark's lookups
            // walk.
            repository.put (i, dataBytes);
        }
        long endTime = System.currentTimeMillis ();
        
    
        // Stops the reporter only on success; if put throws, main's finally block interrupts it
        // instead.
        checkerThread.interrupt ();
        System.out.println ("\n== Insert Performance ==========================");
        System.out.println ("Total Elipsed Time = " + (endTime-startTime) + " ms");
        // Elapsed time is truncated to whole seconds first (at least one): 10485760 puts in 52400 ms gives
        // 10485760 / 52 = 201649.
        System.out.println ("Average insertion per second = " + 
                (entrySize / Math.max (1, (endTime - startTime)/1000)));
        System.out.println ("\n== Btree status ================================");
        System.out.println ("Repository entry count = " + repository.entrySize ());
        System.out.println ("================================================\n" );
        
        endTime = System.currentTimeMillis ();
        IntToVariableByteMap toClose = repository;
        // Cleared before close so the finally block does not close the map again if close throws;
        // if anything earlier threw, finally closes it.
        repository = null;
        toClose.close ();
        long closeTime = System.currentTimeMillis ();
        System.out.println ("Closing Time = " + (closeTime - endTime ) + "ms");
        } finally {
            if (repository != null)
                repository.close ();
        }
    }
 
    public static void main (String[] args) {
        IntToVariableByteMapBenchmark bench = new IntToVariableByteMapBenchmark ();
        try {
            // 8184: the page must hold whole 12-byte position records, as 8192 / 12 * 12.
            bench.test (8184, 1024*1024*10);
        } catch (IOException e) {
            e.printStackTrace ();
        } catch (NxException e) {
            e.printStackTrace ();
        } finally {
            // Null when the map constructor threw before the reporter was created.
            if (bench.checkerThread != null)
                bench.checkerThread.interrupt ();
            System.out.println ("Finally Exit");
        }
    }
}
