/*
 * Runs an optional per-collection script after indexing, chosen by the index type. The constructor
 * maps the type letter to a script base name. runScript builds the full path under the
 * collection's base directory with ".bat" on Windows or ".sh" elsewhere, runs it only when
 * FileUtil does not report it empty, and logs the start and finish times.
 */
package m2.core.service.index;

import aiur.forge.util.DateUtil;
import aiur.forge.util.FileUtil;
import aiur.forge.util.M2SEnv;
import aiur.forge.util.process.RuntimeExecutor;
import aiur.nexus.common.NxException;

import java.io.IOException;

import m2.context.database.entity.CollectionStatus;
import m2.core.service.CollectionService;
import m2.core.service.CoreService;

/** 
 * run Post Script
 * 
 *     post_full -	full 인덱싱 후 실행
 *     post_inc -	increment array 인덱싱 후 실행
 *     post_update -	기존 document update 후 실행
 *     post_docadd -	document add 후 실행
 *     post_docdel -	document delete 후 실행
 */
public class PostIndexScriptRunner {
	private final String collectionID;
	private final String runCmd;
	private final char type;
	
	public PostIndexScriptRunner(String collectionID, CollectionStatus status) {		
		this.collectionID = collectionID;
		this.type = status.getIndexType();
		switch (type) {
			case 'F':
				this.runCmd = "post_full";
				break;
			case 'A':
				this.runCmd = "post_docadd";
				break;
			case 'D':
				this.runCmd = "post_docdel";
				break;
			case 'U':
				this.runCmd = "post_update";
				break;
			case 'I':
				this.runCmd = "post_inc";
				break;
			default:
				this.runCmd = null;
				break;				
		}
		
	}
	
	/**
	 * Always selects the full-index script, without needing a status.
	 */
	public PostIndexScriptRunner(String collectionID) {
		this.collectionID = collectionID;
		this.runCmd = "post_full";
		this.type = 'F';
	}
	
	public void runScript() throws InterruptedException, NxException {
	    if (runCmd == null)
	        throw new NxException("PostIndexScriptRunner",
	                "[ERROR] execute script",
	                "Unknown type of script : [" + type + "]");
		System.out.println("◆ Starting post script : " + DateUtil.getFormatString("yyyy-MM-dd HH:mm:ss"));
		// The collection service is looked up when the script runs, so collectionID must be known
		// to CoreService then, not at construction.
		CollectionService cs = CoreService.getInstance().getCollectionService ( this.collectionID );
		String cmd = cs.getBaseDirectory() + "/" + runCmd;
		
		if 	(M2SEnv.IS_WINDOWS) cmd = cmd + ".bat";
		else cmd = cmd + ".sh";
				
	    try {
			if (!FileUtil.isEmpty(cmd)) {
				// Outside Windows the script is started through "sh", so it needs no execute
				// permission, and the path is wrapped in double quotes.
				RuntimeExecutor.execute( (M2SEnv.IS_WINDOWS ? "" : "sh ") + "\"" + cmd + "\"");
				System.out.println("◆ post Script finished : " + DateUtil.getFormatString("yyyy-MM-dd HH:mm:ss"));
			} else {
				System.out.println("[" + cmd + "] script did not executed. Script does not exist.");
			}
			
		} catch (IOException e) {			
            throw new NxException("PostIndexScriptRunner", "[ERROR] execute script", 
            		"An Exception is occurred during executing [" + runCmd + "] script.", e);
		}	    
	}

}
