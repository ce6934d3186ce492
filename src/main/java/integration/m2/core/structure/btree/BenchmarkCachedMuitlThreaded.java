/*
 * Runs one writer thread and several reader threads against a single BTreeRepository to measure
 * throughput under concurrent inserts and lookups. Each worker loops until its volatile
 * shutdownRequested flag is set, and each one bumps the static readCount or writeCount. A
 * StatCheckerThread samples these counters every second together with the repository's cache
 * statistics. main fixes the timeline: checker and writer start first, readers are added later one
 * at a time, the writer is stopped before the readers, and the average rates are printed last.
 */
package integration.m2.core.structure.btree;

import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import m2.core.structure.btree.BTreeRepository;

import test.m2.core.structure.btree.RandomStringGenerator;

/**
 * This is a benchmark tool for multi-threaded query handling.<br>
 * <br><br>
 * 
 * it instantiate a btree repository.<br>
 * there are two type of thread.<br>
 * <ul>
 *  <li>Writer thread.
 *  <li>Reader thread.
 * </ul>
 * 
 * @see RandomStringGenerator
 *
 */
public class BenchmarkCachedMuitlThreaded {

	/**
	 * Prints per-second deltas by remembering the counter values from the previous sample; an
	 * interrupt during sleep ends it with a stack trace.
	 */
	class StatCheckerThread extends Thread{
		volatile boolean shutdownRequested = false;
		int prevReadCount = 0;
		int prevWriteCount = 0;
		BTreeRepository repository;
		
		StatCheckerThread( BTreeRepository repository ){
			this.repository = repository;
		}
		
		public void run(){
			try {
				while( shutdownRequested == false ){
					Thread.sleep(1000);
					
					System.out.println( "[READ = "+ (readCount - prevReadCount) +"]\t"+
							"[WRITE = "+ (writeCount - prevWriteCount) +"]\t" +
							"[Cache = " + repository.getCacheStat() + "]" );
                    
					
					prevReadCount = readCount;
					prevWriteCount = writeCount;
					
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	class WriterThread extends Thread{
		volatile boolean shutdownRequested = false;
		BTreeRepository repository;
		
		WriterThread( BTreeRepository repository ){
			this.repository = repository;			
		}
		
		public void run(){
			RandomStringGenerator generator = new RandomStringGenerator();
			try {	
				while(shutdownRequested==false){
					byte [] keyBytes = generator.generateSequence().getBytes();
					boolean isInserted  = repository.insertOverride( keyBytes, 0, keyBytes.length, keyBytes, 0, keyBytes.length );
					// The assert only runs with assertions enabled; otherwise a failed insert goes
					// unreported and the loop continues.
					assert isInserted : "Cannot Insert : " +  new String( keyBytes );
					// Only one writer runs, so writeCount is incremented directly, while the
					// readers share readCount through the synchronized incRead.
					writeCount++;
				}
			} catch (NxException e) {
				e.printStackTrace();
			}
		}
	}

	
	
	class ReaderThread extends Thread{
		volatile boolean shutdownRequested = false;
		BTreeRepository repository;
		
		ReaderThread( BTreeRepository repository ){
			this.repository = repository;
		}
		
		public void run(){
			RandomStringGenerator generator = new RandomStringGenerator();
			// One result vector is reused across all finds of this thread.
			ByteVector result = new ByteVector();
			try {
				while(shutdownRequested==false){
					
					byte [] keyBytes = generator.generateSequence().getBytes();
					boolean isFound  = repository.find( keyBytes, result  );
					assert isFound : "NotFound : " +  new String( keyBytes );
					incRead();
				}
			} catch (NxException e) {
				e.printStackTrace();
			}
		}
	}

	public static int readCount = 0;
	
	public static int writeCount = 0;
	
	public static synchronized void incRead(){
		readCount++;
	}

	public ReaderThread createReadThread(BTreeRepository repository){
		return new ReaderThread( repository );
	}
	
	public WriterThread createWriteThread(BTreeRepository repository){
		return new WriterThread( repository );
	}

	public StatCheckerThread createCheckerThread(BTreeRepository repository){
		return new StatCheckerThread( repository );
	}
	
	public static void main( String [] args ) {
		int readerSize = 5;
		long waitTime = 30000;  
		long readerInterval = 1000;		//< ms
		long testTime = 10000;		//< ms
		
		BenchmarkCachedMuitlThreaded bench = new BenchmarkCachedMuitlThreaded();
		ReaderThread [] readerThreadArray = new ReaderThread[ readerSize ];
		
		BTreeRepository repository = null;
		try {
			repository = new BTreeRepository( "mtBtreeTest", true, 8162 );
		} catch (NxException e) {
			e.printStackTrace();
			return;
		}
		
		
		
		WriterThread writerThread = bench.createWriteThread(repository);
		for ( int i = 0; i < readerSize; i++ ){
			readerThreadArray[i] = bench.createReadThread(repository);
		}
		StatCheckerThread checker = bench.createCheckerThread(repository);
		
		checker.start();
		writerThread.start();

		int readStart = 0;
		int writeStart = 0;
		
		// The writer runs alone for waitTime, the five readers then start one second apart, and
		// the baseline counts are taken once all are running, so the next testTime covers
		// concurrent reads and writes.
		try {
			Thread.sleep( waitTime );
			for ( int i = 0; i < readerSize; i++ ){
				readerThreadArray[i].start();
				Thread.sleep( readerInterval );
			}
			
			// Read 
			readStart = readCount;
			writeStart = writeCount;
			Thread.sleep( testTime );
		} catch (InterruptedException e3) {
			e3.printStackTrace();
		}
		
		// After the writer stops, the readers keep running for another testTime, so reads are
		// counted over two periods and writes over one.
		writerThread.shutdownRequested=true;
		
		
		try {
			Thread.sleep( testTime );
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		for ( int i = 0; i < readerSize; i++ ){
			readerThreadArray[i].shutdownRequested=true;
		}
		
		// The flags are only set, never joined, so each loop ends at its next check of
		// shutdownRequested.
		checker.shutdownRequested=true;
		
		
		System.out.println("ReaderSize : \t" +  readerSize);
		// Both divisors are integer division: 2*testTime/1000 is 20 and testTime/1000 is 10 for 10000 ms.
		System.out.println("Average find per second :\t" + (readCount - readStart)/(2*testTime/1000) );
		System.out.println("Average insert per second :\t"+ (writeCount - writeStart)/(testTime/1000) );
	}
}
