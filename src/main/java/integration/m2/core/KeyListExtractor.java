/*
 * Opens a B-tree file, prints its key count, then writes its contents to an output file through
 * BTreeRepository.writeAll. A missing or unreadable source prints a message and returns normally.
 */
package integration.m2.core;

import aiur.nexus.common.NxException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import m2.core.structure.btree.BTreeRepository;

public class KeyListExtractor {
	public static void main(String[] args) throws NxException, IOException
	{
		if (args.length < 2)
		{
			System.out.println("usage : KeyListExtractor [src-file] [output-file]");
			return;
		}
		String btreeFile = args[0];
		String outputFile = args[1];		
		if (!(new File(btreeFile)).exists())
		{
			System.out.println("File does not exist : " + btreeFile);
			return;
		}
		BTreeRepository repository = null;
		
		try
		{		
			repository = new BTreeRepository(btreeFile, false);
		} catch (NxException e)
		{
			System.out.println("Illegal file format  : " + btreeFile);
			return;
		}
		// The count printed next is read after countKeys has run.
		repository.countKeys();
		System.out.println("Number of keys : " + repository.getTotalElementSize());		
		
		System.out.println("Writing [output-file]...");		
		// No charset is given, so the platform default encoding is used.
		BufferedWriter file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile)));
		
		try
		{
			repository.writeAll(file);		
			file.flush();
		} finally
		{
			file.close();
		}
		
		System.out.println("output-file [" + outputFile + "] was built.");
	}
}
