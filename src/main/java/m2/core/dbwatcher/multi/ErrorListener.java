/*
 * One-shot signal between worker code and a waiting thread, guarded by this object's monitor. The
 * first invokeError or invokeOkay records the outcome and wakes waiters, and listen blocks until
 * an outcome exists.
 */
package m2.core.dbwatcher.multi;

public class ErrorListener {
    private boolean isError;
    private Exception exception;
    private boolean empty = true;

    public Exception getException() {
        return this.exception;
    }

    public synchronized void invokeError() {
        invokeError(null);
    }

    public synchronized void invokeError(Exception e) {
        put(true, e);
    }

    public synchronized void invokeOkay() {
        put(false);
    }

    /**
     * 
     * @return 에러 유무
     * @throws InterruptedException
     */
    public synchronized boolean listen() throws InterruptedException {
	while (this.empty) {
	    try {
		wait();
	    } catch (InterruptedException e) {
		throw e;
	    }
	}
	return this.isError;
    }

    private synchronized void put(boolean isError) {
	put(isError, null);
    }

    private synchronized void put(boolean isError, Exception e) {
	// Only the first outcome counts; later calls never overwrite it.
	if (!this.empty) {
	    return;
	}
	this.isError = isError;
	this.exception = e;
	this.empty = false;
        notifyAll();
    }
}
