/*
 * Runs a batch of DbWatcher collection jobs of one type on a fixed pool of worker threads and
 * spreads them across database connections. Jobs are registered first and grouped into
 * per-connection queues, keyed by a trimmed JDBC URL. run then sets every connection's load to
 * zero and starts a Watchman thread and the workers, and each worker keeps pulling jobs through
 * retrieveJob until none remain. Per-job insert, modify and delete counts are merged into one
 * shared result, and the first failure reported to the shared ErrorListener makes the Watchman
 * interrupt all workers. When the run ends without an exception, the totals are written to a
 * properties file under the base directory's data folder.
 */
package m2.core.dbwatcher.multi;

import aiur.nexus.common.NxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import m2.context.setting.affilter.DbWatcherFilterSetting;
import m2.context.setting.datasource.DataSourceSetting;
import m2.context.setting.dbwatcher.DbWatcherSetting;
import m2.core.dbwatcher.DbWatcher;
import m2.core.dbwatcher.DbWatcherRunner;
import m2.core.schema.DocumentSchema;

public class MultiDbWatcherRunner {
    /**
     * Name of the file inside baseDirectory/data that generateRecord writes the merged counts to.
     */
    private static final String RECORD_FILE = "record.properties";

    /**
     * Selects which DbWatcherRunner collection method every worker calls; one runner applies the
     * same type to all its jobs.
     */
    static public enum Type {
        FULL, AUTO_INC, MANUAL_INC, FIELD_UPDATE
    }

    int threadFactor;
    Type type;
    /**
     * Pending jobs per connection key, in registration order. The insertion-ordered map makes ties
     * in retrieveJob go to the connection registered earliest.
     */
    LinkedHashMap<JobParameter.ConnectionKey, LinkedList<JobParameter>> queue;
    /**
     * Count of running jobs per connection key. initializeStatus fills it with zeros, loadPlus
     * raises a count and loadMinus lowers it, and once workers start it is only touched under the
     * runner's monitor inside retrieveJob.
     */
    LinkedHashMap<JobParameter.ConnectionKey, Integer> status;
    String collection; // used in thread names

    /**
     * Totals shared by all workers; they are cleared when run is interrupted.
     */
    MultiDbWatcherResult result = null;
    /**
     * Used only to place the record file; each job carries its own base directory.
     */
    private String baseDirectory;

    /**
     * 
     * @param threadFactor
     *            thread factor.
     * @param type
     *            type of multi-dbwatcher task.
     */
    public MultiDbWatcherRunner(String collection, int threadFactor, Type type, String baseDirectory) {
	if (threadFactor < 1) {
	    throw new IllegalArgumentException("Thread factor should be larger than 0.");
	}
	this.collection = collection;
	this.threadFactor = threadFactor;
	this.type = type;
	this.baseDirectory = baseDirectory;
	this.queue = new LinkedHashMap<MultiDbWatcherRunner.JobParameter.ConnectionKey, LinkedList<JobParameter>>();
	this.status = new LinkedHashMap<MultiDbWatcherRunner.JobParameter.ConnectionKey, Integer>();
	this.result = new MultiDbWatcherResult();
    }

    /**
     * Queues one job. All registration has to finish before run, because run gives a load entry
     * only to connections already queued, and retrieveJob reads those entries.
     */
    public void register(DbWatcherSetting setting, String baseDirectory, DocumentSchema schema,
	    List<DataSourceSetting> dataSources, List<DbWatcherFilterSetting> filterSettings) {
	JobParameter jobParam = new JobParameter(setting, baseDirectory, schema, dataSources, filterSettings);
	this.registerJob(jobParam);
    }

    /**
     * Variant used for manual incremental jobs; idList must be non-null, since the job constructor
     * clones it.
     */
    public void register(DbWatcherSetting setting, String baseDirectory, DocumentSchema schema,
	    List<DataSourceSetting> dataSources, List<DbWatcherFilterSetting> filterSettings, String[] idList) {
	JobParameter jobParam = new JobParameter(setting, baseDirectory, schema, dataSources, filterSettings, idList);
	this.registerJob(jobParam);
    }

    private void registerJob(JobParameter jobParam) {
	// Jobs with equal connection keys share one list; a new key gets a fresh list at the end of
	// the map's order.
	LinkedList<JobParameter> list = this.queue.get(jobParam.connectionKey);
	if (list == null) {
	    list = new LinkedList<JobParameter>();
	    this.queue.put(jobParam.connectionKey, list);
	}
	list.add(jobParam);
    }

    /**
     * A worker calls this both to finish its previous job and to get the next one. It first
     * releases the previous job's connection load, then keeps the connections with pending work
     * that have the lowest load, and among those takes the one with the most pending jobs.
     * Example: A has load 1 with 3 pending, B load 0 with 2, C load 0 with 4; B and C survive step
     * (1), C wins step (2), C's load becomes 1 and its first job is returned.
     */
    final JobParameter retrieveJob(DbWatcherRunnable dwRunner) {
	synchronized (this) {
	    // job is null on a worker's first call, so nothing is released then.
	    if (dwRunner.job != null) {
	        loadMinus(dwRunner.job.connectionKey);
	    }

	    LinkedList<JobParameter.ConnectionKey> anyRemainKeys = new LinkedList<JobParameter.ConnectionKey>();
	    for (JobParameter.ConnectionKey key : this.queue.keySet()) {
		int remains = this.queue.get(key).size();
		if (remains > 0) {
		    anyRemainKeys.add(key);
		}
	    }

	    // No connection has pending jobs, so null is returned, which ends the calling worker's
	    // loop.
	    if (anyRemainKeys.isEmpty()) {
		return null;
	    } else {
	        // (1) Filter least connection-used keys.
		int minLoad = Integer.MAX_VALUE;
		LinkedList<JobParameter.ConnectionKey> minLoadKeys = new LinkedList<JobParameter.ConnectionKey>();
		for (JobParameter.ConnectionKey key : anyRemainKeys) {
		    Integer load = this.status.get(key);
		    // Trace: loads 2, 1, 1 give minLoad 1 with the last two keys kept; a lower load clears
		    // the list before its key is added, and an equal load just appends.
		    if (minLoad < load.intValue()) {
			continue;
		    } else if (minLoad > load.intValue()) {
		        minLoad = load;
		        minLoadKeys.clear();
		    }
		    minLoadKeys.add(key);
		}

		// (2) Filter valid (most remains first) key.
		int maxRemains = 0;
		// Every key in minLoadKeys has at least one pending job and maxRemains starts at 0, so
		// selected is always set; the strict comparison keeps the first key on ties.
		JobParameter.ConnectionKey selected = null;
		for (JobParameter.ConnectionKey key : minLoadKeys) {
		    Integer remains = this.queue.get(key).size();
		    if (maxRemains < remains.intValue()) {
		        maxRemains = remains;
		        selected = key;
		    }
		}

		// (3) start a new job.
                loadPlus(selected);
                // Each connection's jobs are handed out in registration order.
                return this.queue.get(selected).removeFirst();
	    }
        }

    }
    
    /**
     * The key must already have a load entry, as intValue is called on the looked-up value.
     */
    private void loadMinus(JobParameter.ConnectionKey doneKey) {
	Integer load = this.status.get(doneKey);
	this.status.put(doneKey, load.intValue()-1);
    }

    private void loadPlus(JobParameter.ConnectionKey selected) {
        Integer load = this.status.get(selected);
        this.status.put(selected, load.intValue()+1);
    }

    /**
     * Older selection rule: among the connections with the most pending jobs, it takes the first
     * one with the lowest load, without changing any load count.
     */
    @Deprecated
    final JobParameter retrieveJob2() {
        synchronized (this) {
            int maxRemain = 0;
            for (JobParameter.ConnectionKey key : this.queue.keySet()) {
        	int size = this.queue.get(key).size();
        	if (maxRemain < size) {
        	    maxRemain = size;
        	}
            }

            if (maxRemain == 0)
        	return null;

            LinkedList<JobParameter.ConnectionKey> maxRemainKeys = new LinkedList<JobParameter.ConnectionKey>();
            for (JobParameter.ConnectionKey key : this.queue.keySet()) {
        	int size = this.queue.get(key).size();
        	if (maxRemain == size) {
        	    maxRemainKeys.add(key);
        	}
            }

            int minLoad = Integer.MAX_VALUE;
            for (JobParameter.ConnectionKey key : maxRemainKeys) {
        	Integer currentLoad = this.status.get(key);
        	if (minLoad > currentLoad.intValue()) {
        	    minLoad = currentLoad.intValue();
        	}
            }

            for (JobParameter.ConnectionKey key : maxRemainKeys) {
        	Integer currentLoad = this.status.get(key);
        	if (minLoad == currentLoad.intValue()) {
        	    LinkedList<JobParameter> list = this.queue.get(key);
        	    return list.removeFirst();
        	}
            }
            return null;
        }
    }

    /**
     * Blocks until every worker ends. The error reported first is rethrown, with NxException and
     * InterruptedException passed on as they are and any other exception wrapped in an
     * NxException.
     */
    public void run() throws InterruptedException, NxException {
        boolean areAllWorkersJoined = false;
	// Must happen before any worker starts, since retrieveJob reads and updates these entries.
	initializeStatus();

	ErrorListener listener = new ErrorListener();
	Thread[] threads = new Thread[this.threadFactor];
	// The Watchman holds this same array, which is filled below before the Watchman starts, so its
	// interrupts reach every worker.
	Watchman watchman = new Watchman(listener, threads);
	Thread watchmanThread = new Thread(watchman);
	watchmanThread.setName("DbWatcher Exception Listener(" + this.collection + ")");

	for (int i = 0; i < threads.length; i++) {
	    // All workers share one listener and one result object.
	    threads[i] = new Thread(new DbWatcherRunnable(listener, result));
	    threads[i].setName("DbWatcher Thread(" + this.collection + ")-" + i);
	}

	try {
	    watchmanThread.start();

	    for (Thread thread : threads) {
	        thread.start();
	    }

	    for (Thread thread : threads) {
		thread.join();
	    }
            areAllWorkersJoined = true;

	    // With all workers done, this wakes the Watchman with an okay outcome; if a worker already
	    // reported an error, the call is ignored and the error stands.
	    listener.invokeOkay();
	    watchmanThread.join();
	    if (watchman.isError()) {
		Exception e = watchman.getException();
		if (e instanceof NxException) {
		    throw (NxException) e;
		} else if (e instanceof InterruptedException) {
		    throw (InterruptedException) e;
		} else {
		    throw new NxException(MultiDbWatcherRunner.class.getSimpleName(), "[ERROR] collecting documents",
			    "Cannot collect(full) documents with DbWatcher", e);
		}
	    }

	} catch (InterruptedException e) {
	    this.result.clear();
	    listener.invokeError(e);
	    throw e;

	} finally {
	    // Releases the Watchman on every exit path, for example after an NxException; it has no
	    // effect once an outcome is set.
	    listener.invokeOkay();
	    try {
	        watchmanThread.join();

	    } finally {
	        // If the normal joins did not complete, the workers are waited for again, so none is
	        // still running when run returns.
	        if (!areAllWorkersJoined && threads != null) {
	            for (int w = 0; w < threads.length; w++) {
	                if (threads[w] != null) {
	                    threads[w].join();
	                }
	            }
	        }
	    }
	}

	// Reached only when the block above ends without an exception; a failure to write the record
	// is printed and not thrown.
	try {
	    generateRecord();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
    
    /**
     * Writes the three totals as properties, replacing any earlier record; the data directory has
     * to exist already for the file to open.
     */
    private void generateRecord() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("inserted", String.valueOf(this.result.inserted));
        properties.setProperty("modified", String.valueOf(this.result.modified));
        properties.setProperty("deleted", String.valueOf(this.result.deleted));

	try (FileOutputStream out = new FileOutputStream(new File(new File(this.baseDirectory, "data"), RECORD_FILE))) {
	    properties.store(out, "Multi threaded DbWatcher");
	}
    }

    /**
     * Gives every queued connection a load of zero.
     */
    private void initializeStatus() {
	for (JobParameter.ConnectionKey key : this.queue.keySet()) {
	    this.status.put(key, new Integer(0));
	}
    }

    /**
     * Arguments for one DbWatcherRunner call, plus the connection key computed when the job is
     * built.
     */
    class JobParameter {
	DbWatcherSetting setting;
	String baseDirectory;
	DocumentSchema schema;
	List<DataSourceSetting> dataSource;
	List<DbWatcherFilterSetting> filterSetting;
	String[] idList;
	ConnectionKey connectionKey;

	public JobParameter(DbWatcherSetting setting, String baseDirectory, DocumentSchema schema,
		List<DataSourceSetting> dataSource, List<DbWatcherFilterSetting> filterSetting) {
	    this.setting = setting;
	    this.baseDirectory = baseDirectory;
	    this.schema = schema;
	    this.dataSource = dataSource;
	    this.filterSetting = filterSetting;
	    this.connectionKey = generateKey();
	}

	public JobParameter(DbWatcherSetting setting, String baseDirectory, DocumentSchema schema,
		List<DataSourceSetting> dataSource, List<DbWatcherFilterSetting> filterSetting, String[] idList) {
	    this(setting, baseDirectory, schema, dataSource, filterSetting);
	    this.idList = idList.clone();
	}

	private ConnectionKey generateKey() {
	    String name = this.setting.getDataSourceID();
	    // If no data source id matches, the key stays the empty string, so all such jobs share one
	    // queue.
	    String url = "";
	    for (DataSourceSetting dss : this.dataSource) {
		if (dss.getId().equalsIgnoreCase(name)) {
		    String driver = dss.getDriver();
		    url = dss.getUrl();
		    String separator = null, first = null, next = null;
		    // Drivers given a separator are cut at its first occurrence; drivers given first and
		    // next are cut at the first next found after first. Unlisted drivers and the two
		    // marked ones keep the whole URL.
		    if ("COM.ibm.db2.jdbc.net.DB2Driver".equals(driver)) {
			first = "//";
			next = "/";
		    } else if ("com.microsoft.jdbc.sqlserver.SQLServerDriver".equals(driver)) {
			separator = ";";
		    } else if ("com.inet.tds.TdsDriver".equals(driver)) {
			separator = "?";
		    } else if ("net.sourceforge.jtds.jdbc.Driver".equals(driver)) {
			first = "//";
			next = "/";
		    } else if ("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(driver)) {
			separator = ";";
		    } else if ("org.gjt.mm.mysql.Driver".equals(driver)) {
			separator = "?";
		    } else if ("oracle.jdbc.driver.OracleDriver".equals(driver)) {
			// URL used as is
		    } else if ("org.postgresql.Driver".equals(driver)) {
			separator = "?";
		    } else if ("com.informix.jdbc.IfxDriver".equals(driver)) {
			first = "//";
			next = "/";
		    } else if ("com.tmax.tibero.jdbc.TbDriver".equals(driver)) {
			// URL used as is
		    } else if ("cubrid.jdbc.driver.CUBRIDDriver".equals(driver)) {
			separator = ":::";
		    }

		    // When the marker is absent, the URL is kept whole.
		    if (separator != null) {
			int sepOf = url.indexOf(separator);
			if (sepOf != -1) {
			    url = url.substring(0, sepOf);
			}
		    } else if (first != null && next != null) {
			int firstOf = url.indexOf(first);
			if (firstOf != -1) {
			    int nextOf = url.indexOf(next, firstOf + first.length());
			    if (nextOf != -1) {
				url = url.substring(0, nextOf);
			    }
			}
		    }
		    break;
		}
	    }
	    // A null URL becomes the empty string, so equals and hashCode always have a string to work
	    // on.
	    return new ConnectionKey(url == null ? "" : url);
	}

	/**
	 * Equality and hash depend only on the key string, so jobs with the same trimmed URL share one
	 * queue and one load counter.
	 */
	class ConnectionKey {
	    final String key;

	    @Override
	    public boolean equals(Object obj) {
		if (obj == null) {
		    return false;
		} else if (obj instanceof ConnectionKey) {
		    return this.key.equals(((ConnectionKey) obj).key);
		} else {
		    return false;
		}
	    }

	    @Override
	    public int hashCode() {
		return this.key.hashCode();
	    }

	    @Override
	    public String toString() {
		return this.key;
	    }

	    public ConnectionKey(String key) {
		this.key = key;
	    }
	}
    }

    /**
     * Worker loop: it takes jobs through retrieveJob, runs the collection call chosen by type,
     * reports failures and merges counts.
     */
    class DbWatcherRunnable implements Runnable {
	ErrorListener listener;
	JobParameter job = null;
	MultiDbWatcherResult aggrResult;

	public DbWatcherRunnable(ErrorListener listener, MultiDbWatcherResult aggrResult) {
	    this.listener = listener;
	    this.aggrResult = aggrResult;
	}

	public void run() {
            // Storing each returned job in the job field lets the next retrieveJob call release
            // that job's connection load.
            while (((this.job = retrieveJob(this)) != null) ) {
                DbWatcher.DbWatcherResult result = null;
                try {
                    // The interrupt check comes after a job is taken, so a worker interrupted by
                    // the Watchman stops before starting that job.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    // Only the manual incremental call receives the job's id list.
                    if (type.equals(Type.FULL)) {
                        result = DbWatcherRunner.fullCollect( //
                                this.job.setting, //
                                this.job.baseDirectory, //
                                this.job.schema, //
                                this.job.dataSource, //
                                this.job.filterSetting);

                    } else if (type.equals(Type.AUTO_INC)) {
                        result = DbWatcherRunner.autoIncrementalCollcetion( //
                                this.job.setting, //
                                this.job.baseDirectory, //
                                this.job.schema, //
                                this.job.dataSource, //
                                this.job.filterSetting);

                    } else if (type.equals(Type.FIELD_UPDATE)) {
                        result = DbWatcherRunner.fieldUpdateCollect( //
                                this.job.setting, //
                                this.job.baseDirectory, //
                                this.job.schema, //
                                this.job.dataSource, //
                                this.job.filterSetting);

                    } else if (type.equals(Type.MANUAL_INC)) {
                        result = DbWatcherRunner.manualIncrementalCollect( //
                                this.job.setting, //
                                this.job.baseDirectory, //
                                this.job.schema, //
                                this.job.dataSource, //
                                this.job.filterSetting, //
                                this.job.idList);
                    }
                } catch (Exception e) {
                    // The failure goes to the shared listener and the loop goes on; the worker
                    // stops once the Watchman's interrupt is seen at the check above.
                    this.listener.invokeError(e);
                } finally {
                    // result stays null when the call threw, so a failed job adds no counts.
                    if (result != null) {
                        this.aggrResult.merge(result.inserted, result.modified, result.deleted);
                    }
                }
            }
	}
    }

    /**
     * merge is synchronized, so workers finishing at the same time add their counts without losing
     * any.
     */
    public class MultiDbWatcherResult {
	int inserted;
	int modified;
	int deleted;

	synchronized public void merge(int ins, int mod, int del) {
	    this.inserted += ins;
	    this.modified += mod;
	    this.deleted += del;
	}

	public void clear() {
	    this.inserted = 0;
	    this.modified = 0;
	    this.deleted = 0;
	}

	public int getInserted() {
	    return inserted;
	}

	public int getModified() {
	    return modified;
	}

	public int getDeleted() {
	    return deleted;
	}
    }

}
