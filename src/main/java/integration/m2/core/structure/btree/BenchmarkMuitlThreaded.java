/*
 * Measures find and insert throughput on one BTreeRepository shared by a single writer thread and
 * five reader threads. main opens the repository and starts the per-second stat printer and the
 * writer. It waits one minute, then starts the readers one second apart. It snapshots the
 * counters, waits another minute, and derives average rates from how much the counters grew in
 * that window. The static readCount and writeCount are the shared state: readers bump readCount
 * through the synchronized incRead, the lone writer bumps writeCount directly, and the stat
 * printer only reads both.
 */
package integration.m2.core.structure.btree;

import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import m2.core.structure.btree.BTreeRepository;

import test.m2.core.structure.btree.RandomStringGenerator;

public class BenchmarkMuitlThreaded {
    /**
     * Shared by all ReaderThread instances; increments go through incRead so concurrent readers do
     * not lose updates to each other.
     */
    public static int readCount = 0;
    public static int writeCount = 0;
    
    synchronized public static void incRead () {
        ++readCount;
    }
    
    public ReaderThread createReadThread (BTreeRepository repository) {
        return new ReaderThread (repository);
    }
    
    public WriterThread createWriteThread (BTreeRepository repository) {
        return new WriterThread (repository);
    }

    public StatCheckerThread createCheckerThread () {
        return new StatCheckerThread ();
    }
    
    class StatCheckerThread extends Thread {
        /**
         * Volatile so the flag set by main is seen here; it is tested only after a sleep and
         * print, so the thread prints once more after shutdown is requested.
         */
        volatile boolean shutdownRequested = false;
        
        int prevReadCount = 0;
        int prevWriteCount = 0;
        
        public StatCheckerThread () {}
        
        public void run () {
            try {
                while (!shutdownRequested) {
                    Thread.sleep (1000);
                    // Prints the growth since the previous sample, so with the one-second sleep
                    // each figure is roughly an operations-per-second rate.
                    System.out.println ("[READ = " + (readCount - prevReadCount) + "]\t" +
                            "[WRITE = " + (writeCount - prevWriteCount) +
                            "]");
                    prevReadCount = readCount;
                    prevWriteCount = writeCount;
                }
            } catch (InterruptedException e) {
                e.printStackTrace ();
            }
        }
    }

    class ReaderThread extends Thread {
        volatile boolean shutdownRequested = false;
        BTreeRepository repository;
        ReaderThread (BTreeRepository repository) {
            this.repository = repository;
        }
        public void run () {
            RandomStringGenerator generator = new RandomStringGenerator ();
            ByteVector result = new ByteVector ();
            try {
                while (!shutdownRequested) {
                    // Keys come from this thread's own RandomStringGenerator, and the same
                    // ByteVector is passed to every lookup.
                    byte [] keyBytes = generator.generateSequence ().getBytes();
                    boolean isFound = repository.find (keyBytes, result);
                    // A miss fails only when the JVM runs with assertions enabled; otherwise it is
                    // counted as a read like any hit.
                    if (!isFound)
                        assert false : "NotFound : " + new String (keyBytes);
                    incRead ();
                }
            } catch (NxException e) {
                e.printStackTrace ();
            }
        }

    }

    class WriterThread extends Thread {
        volatile boolean shutdownRequested = false;
        BTreeRepository repository;
        WriterThread (BTreeRepository repository) {
            this.repository = repository;
        }
        
        public void run () {
            RandomStringGenerator generator = new RandomStringGenerator ();
            try {
                while (!shutdownRequested) {
                    byte [] keyBytes = generator.generateSequence ().getBytes();
                    // Stores each random key with itself as the value, passing the full array
                    // range for both.
                    boolean isInserted =repository.insertOverride 
                    (keyBytes, 0, keyBytes.length, keyBytes, 0, keyBytes.length);
                    if (!isInserted)
                        assert false : "Cannot Insert : " + new String (keyBytes);
                    // main creates a single WriterThread, so this plain increment has only one
                    // writer.
                    ++writeCount;
                }
                
            } catch (NxException e) {
                e.printStackTrace ();
            }
        }
    }

    public static void main (String[] args) {
        
        int readerSize = 5;
        long waitTime = 60000;
        long readerInterval = 1000;
        long testTime = 60000;
        BenchmarkMuitlThreaded bench = new BenchmarkMuitlThreaded ();
        ReaderThread [] readerThreadArray = new ReaderThread [readerSize];
        BTreeRepository repository = null;
        
        try {
            repository = new BTreeRepository ("mtBtreeTest", true, 8162);
        } catch (NxException e) {
            e.printStackTrace ();
            return;
        }
        
        WriterThread writerThread = bench.createWriteThread (repository);
        
        for (int i = 0; i < readerSize; i++) {
            readerThreadArray [i] = bench.createReadThread (repository);
        }
        
        StatCheckerThread checker = bench.createCheckerThread ();
        checker.start ();
        writerThread.start ();
        int readStart = 0;
        int writeStart = 0;
        try {
            Thread.sleep (waitTime);
            for (int i = 0; i < readerSize; i++) {
                readerThreadArray[i].start ();
                Thread.sleep (readerInterval);
            }
            // Taken after all readers are running, so the averages below cover only the testTime
            // window under full reader load.
            readStart = readCount;
            writeStart = writeCount;
            Thread.sleep (testTime);
        } catch (InterruptedException e3) {
            e3.printStackTrace ();
        }
        writerThread.shutdownRequested = true;
        for (int i = 0; i < readerSize; i++) {
            readerThreadArray[i].shutdownRequested = true;
        }
        checker.shutdownRequested = true;
        System.out.println ("ReaderSize : \t" + readerSize);
        // testTime/1000 turns the 60000 ms window into 60 seconds; for example, 1200000 finds in
        // that window prints 20000.
        System.out.println ("Average find per second :\t" +
                (readCount - readStart) / (testTime/1000));
        System.out.println ("Average insert per second :\t" +
                (writeCount - writeStart) / (testTime/1000));
    }
}
