/*
 * Reads every value of one named field from an input file through DocumentFieldExtractor and runs
 * each value through two TermExtractor instances built by TermExtractorFactory. The value and both
 * term lists are written to an output file so the two tokenizations can be compared side by side.
 */
package integration.m2.core.extractor;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import m2.core.index.extractor.TermExtractor;
import m2.core.index.extractor.TermExtractorFactory;

/**
 * This is test application for Extractor.<br><br>
 * It read input file stream and write down the extracted terms of two extractors into some file.<br>
 * The format is like as follows.<br>
 * <pre>
 * ----------------------
 * This is source
 * [This] [is] [source] 
 * [This] [is] [source] 
 * ----------------------
 * </pre>
 * 
 * @see DocumentFieldExtractor
 * 
 */
public class ExtractorAppForIRT {

	/**
	 * Expects seven arguments in this order: first extractor name and option, second extractor
	 * name and option, field name, input path, output path; with fewer it prints a message and
	 * exits with status -1.
	 */
	public static void main(String[] args) throws IOException, NxException {
		if ( args.length < 7 ) {
			System.out.println("Not enough arguments.");
			System.exit(-1);
		}
		
		String extractorName1 = args[0];
		String extractorOption1 = args[1];
		String extractorName2 = args[2];
		String extractorOption2 = args[3];
		String field = args[4];
		String input = args[5];
		String output = args[6];
	
		
		BufferedWriter writer = new BufferedWriter( new FileWriter( output ) );
		DocumentFieldExtractor dfe = null;
		try {
		dfe = new DocumentFieldExtractor( field, input );
		
		// The option NONE, in any letter case, becomes null before it is handed to the factory.
		if ( extractorOption1.equalsIgnoreCase("NONE") ) {
			extractorOption1 = null;
		}
		
		if ( extractorOption2.equalsIgnoreCase("NONE") ) {
			extractorOption2 = null;
		}
		
		TermExtractor extractor1 = TermExtractorFactory.createTermExtractor(
				extractorName1, extractorOption1, false);
		
		TermExtractor extractor2 = TermExtractorFactory.createTermExtractor(
				extractorName2, extractorOption2, false);
		
		
		String line = dfe.next();
		// One CharVector is reused for every term of both extractors; each next(cv) call refills
		// it before it is written.
		CharVector cv = new CharVector();

		while ( line != null ){
			writer.write( line );
			writer.write( '\n' );
			
			extractor1.setInput(line.toCharArray());
			int e1 = 0;
			int e2 = 0;

			while( extractor1.next(cv) ){
				e1++;
				writer.write( '[' );
				writer.write( cv.toString() );
				writer.write( ']' );
				writer.write( ' ' );
			}
			writer.write( '\n' );

			extractor2.setInput(line.toCharArray());
			while( extractor2.next(cv) ){
				e2++;
				writer.write( '[' );
				writer.write( cv.toString() );
				writer.write( ']' );
				writer.write( ' ' );
			}
			writer.write( '\n' );
			// Only the term counts are compared, so two lists of equal length but different terms
			// get no separator line.
			if ( e1 != e2 ){
				writer.write("===========================================================\n");
			}
			writer.write( '\n' );
			
			line = dfe.next();
		}
		
		System.out.println("end");
		} finally {
			// The writer is opened before the extractor, so this finally block still closes it
			// when the DocumentFieldExtractor constructor throws and dfe stays null.
			if ( dfe != null ) dfe.close();
			writer.close();
		}
	}
}
