/*
 * Measures lookup speed of a BTreeRepository: test opens the file with false as the second
 * constructor argument, where the insert benchmarks pass true, and runs entrySize finds on keys
 * from a RandomStringGenerator. Misses and value mismatches are printed rather than thrown, so
 * every lookup runs. Elapsed time, rate and page count are printed afterward, and then the
 * repository is closed.
 */
package integration.m2.core.structure.btree;

import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import java.io.File;
import java.io.IOException;

import m2.core.structure.btree.BTreeRepository;

import test.m2.core.structure.btree.RandomStringGenerator;

public class BTreeRepositoryReadBenchMark {
	private File baseDir;

	private File testFile;

	public CheckerThread checkerThread;
	
	public BTreeRepositoryReadBenchMark() {
		baseDir = new File("testBTreeRepository/");
		testFile = new File( baseDir.getAbsoluteFile() + "/insertTest" );
		baseDir.mkdir();
	}
	/**
	 * testFile is appended to the absolute base path with no separator, so it must start with one.
	 */
	public BTreeRepositoryReadBenchMark(String baseDir, String testFile ) {
		this.baseDir = new File(baseDir);
		this.testFile = new File( this.baseDir.getAbsoluteFile() + testFile );
		this.baseDir.mkdir();
	}

	public void end(){
	}
	

	public void test( int pageSize, int entrySize ) throws IOException, NxException{
		BTreeRepository repository = null;
		String key = null;
		RandomStringGenerator generator = new RandomStringGenerator();

		repository = new BTreeRepository(testFile.getAbsolutePath(), false, pageSize );
		
		long startTime = System.currentTimeMillis();

		boolean searched = false;
		try {
		for( int i =0; i < entrySize; i++ ) {
			// A progress line is printed every 100 lookups, starting at 0.
			if( i% 100 == 0 ) System.out.println("find : " + i);
			key = generator.generateSequence();
			byte [] keyBytes = key.getBytes();
			ByteVector result = new ByteVector();
			boolean findResult =false;
			findResult = repository.find(keyBytes, result);
			if( findResult == false ) {
				System.out.println("BTreeRepositoryTest testTwo() CANNOT FIND KEY : " + new String(key) );
			} else {
				// The value is expected to equal the key, matching how the insert benchmarks store
				// each key as its own data.
				if( new String(   key ).equals( result.toString() ) == false ) {
					System.out.println("BTreeRepositoryTest testTwo() RESULT MISS MATCH : " + new String(key) );
				}
					
			}
		}
			searched = true;
		} finally {
			// Only a failed loop closes the repository here; on success it stays open so the page
			// count can be read below.
			if ( searched == false ) repository.close();
		}
		
		long endTime = System.currentTimeMillis();
		
		System.out.println("\n== Find Performance ============================" );
		System.out.println("BTreeBucket Count = "+  repository.getPageCount());
		System.out.println( "Total Elipsed Time = " + (endTime-startTime) + " ms" );
		// The rate divides by floating-point seconds, so there is no one-second floor: 1000 finds
		// in 250 ms report 4000.0.
		System.out.println( "Average find per second = " + entrySize / ( (double)(endTime - startTime) / 1000.0D) );
		System.out.println("================================================\n" );
		endTime = System.currentTimeMillis();

		repository.close();
		

		long closeTime = System.currentTimeMillis();
		System.out.println( "Closing Time = " + (closeTime - endTime) + "ms" );
		
	}

	public static void main( String [] args) {
		BTreeRepositoryReadBenchMark bench = new BTreeRepositoryReadBenchMark();
		try {
			bench.test( 8192, 31457280);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NxException e) {
			e.printStackTrace();
		} finally {
			System.out.println("Finally Exit");
		}
	}
	
	
}
