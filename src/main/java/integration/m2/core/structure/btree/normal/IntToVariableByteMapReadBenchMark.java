/*
 * Times point lookups of int keys 0 to DATASIZE-1 in the IntToVariableByteMap file written by
 * IntToVariableByteMapBenchmark, opened with false and the same size arguments. Misses are printed
 * and the loop continues. Each lookup bumps the static count, which FindChecker samples once a
 * second to print progress. After the loop it prints elapsed time and average rate, then times the
 * close.
 */
package integration.m2.core.structure.btree.normal;

import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;

import m2.core.structure.IntToVariableByteMap;

public class IntToVariableByteMapReadBenchMark {
    private File baseDir;
    private File testFile;
    /**
     * Incremented only by the lookup loop; volatile lets FindChecker see each new value.
     */
    public static volatile int count = 0;
    int DATASIZE = 1024*1024*10;
    int GETCOUNT = 1024*1024;
    int NMMEAN = DATASIZE / 2;
    int STDDTR = DATASIZE * 3 / 100;
    
    public IntToVariableByteMapReadBenchMark () {
        baseDir = new File ("testBTreeRepository/");
        testFile = new File (baseDir.getAbsoluteFile() + "/testBtree");
        baseDir.mkdir ();
    }
    
    public IntToVariableByteMapReadBenchMark (String baseDir, String testFile) {
        this.baseDir = new File (baseDir);
        this.testFile = new File (this.baseDir.getAbsoluteFile() + testFile);
        this.baseDir.mkdir ();
    }
    
    public void end () {
        
    }
  
    public void test (int rootSize, int pageSize)  throws IOException, NxException {
        IntToVariableByteMap repository = null;
        String key = null;
        
        repository = new IntToVariableByteMap (testFile.getAbsolutePath(), false, pageSize, 1024*1024*1024, 100);
        FindChecker check = new FindChecker ();
        check.start ();
        try {
            // One 1024-byte buffer is passed to every get call.
            byte [] result = new byte[1024];
            
            long startTime = System.currentTimeMillis ();
            for (int i = 0; i < DATASIZE; i++) {
                boolean findResult = repository.get (i, result);
                if (!findResult)
                    System.out.println ("BTreeRepositoryTest testTwo() CANNOT FIND KEY : " + i);
                ++count;
            }
            long endTime = System.currentTimeMillis ();
            
            System.out.println ("\n== Find Performance ============================");
            System.out.println ("Total Elipsed Time = " + (endTime-startTime) + " ms");
            System.out.println ("Average find per second = " + 
                    (count / (((double)(endTime - startTime))/1000)));
            System.out.println ("================================================\n" );
            
            endTime = System.currentTimeMillis ();
            IntToVariableByteMap toClose = repository;
            // Nulled before close so finally does not close the map twice if close throws, while
            // any earlier exception still leaves closing to finally.
            repository = null;
            toClose.close ();
            long closeTime = System.currentTimeMillis ();
            System.out.println ("Closing Time = " + (closeTime - endTime ) + "ms");
        } finally {
            // Interrupting on every exit path stops FindChecker when the loop ends early by an
            // exception.
            check.interrupt ();
            if (repository != null)
                repository.close ();
        }
    }
    
    public static void main (String[] args) {
        IntToVariableByteMapReadBenchMark bench = new IntToVariableByteMapReadBenchMark ();
        try {
            // The page size the write benchmark used (8192 / 12 * 12).
            bench.test (256, 8184);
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
         * Previous sample of count; the printed difference is the number of lookups in the last
         * second.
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
