/*
 * Exposes ExternalFileFilter's runExternalFilter through a public method, which
 * ExternalFileFilterTest calls with its working directory, checking the code it returns.
 */
package integration.m2.core.dbwatcher.filter;

import java.io.File;
import java.io.IOException;

import m2.core.dbwatcher.filter.ExternalFileFilter;

class MockExternalFileFilter extends ExternalFileFilter
{
	public MockExternalFileFilter(){
		super();
	}

	
	/**
	 * 외부화 필터 프로세스를 수행시킨다.
	 * @throws IOException
	 */
	public int MockRunExternalFilter(File workingDirectory) throws IOException, InterruptedException{
		// The return code is passed through unchanged.
		return runExternalFilter(workingDirectory);
	}
}
