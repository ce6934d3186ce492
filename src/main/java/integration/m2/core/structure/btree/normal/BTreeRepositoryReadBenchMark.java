/*
 * Times point lookups against the repository file left by BTreeRepositoryBenchmark, opened with
 * false as the second constructor argument. test looks up every key from 0 to DATASIZE-1, each
 * written as four bytes, and prints misses without stopping. Meanwhile FindChecker prints
 * per-second progress from the static count that the loop increments. Afterwards it prints page
 * count, elapsed time and average rate, then closes the repository and times the close.
 */
package integration.m2.core.structure.btree.normal;

import aiur.forge.util.VectorUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;

import m2.core.structure.btree.BTreeRepository;

public class BTreeRepositoryReadBenchMark {
    private File baseDir;
    private File testFile;
    /**
     * Written only by the lookup loop and read by FindChecker; volatile makes each increment
     * visible to the checker thread.
     */
    public static volatile int count = 0;
    int DATASIZE = 1024*1024*10;
    int GETCOUNT = 1024*1024;
    int NMMEAN = DATASIZE / 2;
    int STDDTR = DATASIZE * 3 / 100;
    
    public BTreeRepositoryReadBenchMark () {
        baseDir = new File ("testBTreeRepository/");
        testFile = new File (baseDir.getAbsoluteFile() + "/testBtree");
        baseDir.mkdir ();
    }
    
    public BTreeRepositoryReadBenchMark (String baseDir, String testFile) {
        this.baseDir = new File (baseDir);
        this.testFile = new File (this.baseDir.getAbsoluteFile() + testFile);
        this.baseDir.mkdir ();
    }
    
    public void end () {
        
    }
  
    public void test (int rootSize, int pageSize)  throws IOException, NxException {
        BTreeRepository repository = null;
        String key = null;
        
        repository = new BTreeRepository (testFile.getAbsolutePath(), false, pageSize);
        FindChecker check = new FindChecker ();
        check.start ();
        try {
        byte [] keyBytes = new byte[4];
        // One ByteVector is passed to every find call.
        ByteVector result = new ByteVector ();
        
        long startTime = System.currentTimeMillis ();
        for (int i = 0; i < DATASIZE; i++) {
            VectorUtil.writeInt (keyBytes, 0, i);
            boolean findResult = repository.find (keyBytes, result);
            if (!findResult)
                System.out.println ("BTreeRepositoryTest testTwo() CANNOT FIND KEY : " + i);
            ++count;
        }
        long endTime = System.currentTimeMillis ();
        
        System.out.println ("\n== Find Performance ============================");
        System.out.println ("BTreeBucket Count = " + repository.getPageCount ());
        System.out.println ("Total Elipsed Time = " + (endTime-startTime) + " ms");
        System.out.println ("Average find per second = " + 
                (count / (((double)(endTime - startTime))/1000)));
        System.out.println ("================================================\n" );
        
        endTime = System.currentTimeMillis ();
        // Nulling repository before close keeps the finally block from closing it a second time if
        // close itself throws.
        BTreeRepository toClose = repository;
        repository = null;
        toClose.close ();
        long closeTime = System.currentTimeMillis ();
        System.out.println ("Closing Time = " + (closeTime - endTime ) + "ms");
        } finally {
            // Runs on every exit path, so FindChecker stops even when the lookup loop ends early
            // by an exception.
            check.interrupt ();
            if (repository != null)
                repository.close ();
        }
    }
    
    public static void main (String[] args) {
        BTreeRepositoryReadBenchMark bench = new BTreeRepositoryReadBenchMark ();
        try {
            bench.test (256, 8192);
        } catch (IOException e) {
            e.printStackTrace ();
        } catch (NxException e) {
            e.printStackTrace ();
        } finally {
            System.out.println ("Finally Exit");
        }
    }
    
    class FindChecker extends Thread {
        /**
         * Holds the count seen at the previous sample, so the printed difference is the number of
         * lookups in the last second.
         */
        int totalInserts = 0;
        public void run () {
            try {
                Thread.sleep (1000);
                // Runs until a sample sees count at DATASIZE (all lookups done) or the thread is
                // interrupted.
                while (count != DATASIZE) { 
                    System.out.println ("find per second : "
                            + (count - totalInserts) + " \tcurrent find = "
                            + count);
                    totalInserts = count;
                    Thread.sleep (1000);
                }
            } catch (InterruptedException ie) {
                return;
            }
        }

    }
}
