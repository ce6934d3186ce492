/*
 * Runs the external filter through a test subclass in a working directory. On return code 0, it
 * converts the binary result file into a readable text dump. Each record holds a short code, a
 * path with a short length prefix, and ten strings with int length prefixes, all UTF-8. Each
 * record becomes bracketed "[(name]" and "[)name]" sections under a rule line. readString reuses
 * one growable buffer across calls.
 */
package integration.m2.core.dbwatcher.filter;

import aiur.forge.util.ByteUtil;
import aiur.forge.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class ExternalFileFilterTest {
	public void start(String workingDir, String workingFileName, String outputFileName) throws IOException, InterruptedException {
		MockExternalFileFilter externalFileFilter = new MockExternalFileFilter();
		
		File workingDirectory = new File(workingDir);
		
		// The directory is created before the filter runs in it.
		if (!workingDirectory.exists()) {
			FileUtil.mkdirs(workingDir);
		}
		
		int returnCode = externalFileFilter.MockRunExternalFilter(workingDirectory);

		if (returnCode != 0) {
			System.out.println("returnCode = " + returnCode);
		} else {
			processResultFile(workingFileName, outputFileName);
		}

	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		
		if (args.length < 3) {
			System.out.println("not enough arguments : " + args.length);
			// The exit status equals the argument count, so 0, 1 or 2.
			System.exit(args.length);
		}
		
		
		String workingDir = args[0];
		String workingFileName = args[1];
		String outputFileName = args[2];
		
		ExternalFileFilterTest test = new ExternalFileFilterTest();
		test.start(workingDir, workingFileName, outputFileName);
	}
	
	@SuppressWarnings("null")
	private void processResultFile(String workingFilename, String outputFileName) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(workingFilename));
		BufferedWriter writer = new BufferedWriter(new FileWriter(outputFileName));
		
		try {
			// Records are read until available() reports no bytes left; a truncated record fails
			// inside readString or ByteUtil.
			while (in.available() != 0){
				// Fields must be read in exactly this order, matching the result file layout.
				int code        = ByteUtil.readShort(in);
				String path      = readString(in, true);
				System.out.println(path);
				String title     = readString(in, false);
				String subject   = readString(in, false);
				String author    = readString(in, false);
				String keywords  = readString(in, false);
				String comments  = readString(in, false);
				String templates = readString(in, false);
				String lastauthor= readString(in, false);
				String revnumber = readString(in, false);
				String appname   = readString(in, false);
				String body      = readString(in, false);

				writer.write("=========================================================\n");
				writer.write("[(code]\n"+ code +"\n");
				writer.write("[)code]\n");
				writer.write("[(path]\n"+ path +"\n");
				writer.write("[)path]\n");
				writer.write("[(title]\n"+ title +"\n");
				writer.write("[)title]\n");
				writer.write("[(subject]\n"+ subject +"\n");
				writer.write("[)subject]\n");
				writer.write("[(author]\n"+ author +"\n");
				writer.write("[)author]\n");
				writer.write("[(keywords]\n"+ keywords +"\n");
				writer.write("[)keywords]\n");
				writer.write("[(comments]\n"+ comments +"\n");
				writer.write("[)comments]\n");
				writer.write("[(templates]\n"+ templates +"\n");
				writer.write("[)templates]\n");
				writer.write("[(lastauthor]\n"+ lastauthor +"\n");
				writer.write("[)lastauthor]\n");
				writer.write("[(revnumber]\n"+ revnumber +"\n");
				writer.write("[)revnumber]\n");
				writer.write("[(appname]\n"+ appname +"\n");
				writer.write("[)appname]\n");
				writer.write("[(body]\n"+ body +"\n");
				writer.write("[)body]\n");
				
				// Flushing per record keeps every completed record on disk if a later read throws.
				writer.flush();
			}
		} finally {
			try {
				in.close();
				writer.close();
			} catch (IOException ignore){
			}
		}
	}
	
	/**
	 * Grows to the largest string seen and never shrinks; its bytes are decoded into a new String
	 * on each call.
	 */
	private byte[] readBuffer = new byte[512];
	private String readString(InputStream in, boolean useShortLength) throws IOException {
		int size;
		if (useShortLength) {
			size = ByteUtil.readShort(in);
		} else {
			size = ByteUtil.readInt(in);
		}
		// A negative length is rejected with an IOException.
		if (size < 0) throw new IOException("필터링 결과 파일에서 문자열의 길이가 잘못 기입되었습니다 : " + size);
		// An empty string returns "" with no size prefix.
		if (size == 0) return "";
		if (size > readBuffer.length){
			readBuffer = new byte[size];
		}
		ByteUtil.readExactBytes(in, readBuffer, 0, size);
		// Non-empty values are prefixed with their byte length, so the 5 bytes "hello" give "[size
		// = 5]\nhello".
		return "[size = " +size+"]\n"+new String(readBuffer, 0, size, "UTF-8");
	}
}
