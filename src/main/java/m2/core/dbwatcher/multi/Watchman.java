/*
 * Runs on its own thread and waits on the ErrorListener. When the outcome is an error, or its own
 * wait is interrupted, it records the exception and interrupts every watched thread.
 */
package m2.core.dbwatcher.multi;

public class Watchman implements Runnable {
    final Thread[] watchees;
    final ErrorListener listener;
    boolean error = false;
    Exception exception;

    public Watchman(ErrorListener listener, Thread[] watchees) {
	this.listener = listener;
	this.watchees = watchees;
    }

    public Exception getException() {
	return this.exception;
    }

    public boolean isError() {
	return this.error;
    }

    @Override
    public void run() {
	try {
	    this.error = this.listener.listen();
	    if (this.error) {
		this.exception = this.listener.getException();
	    }

	} catch (InterruptedException e) {
	    this.error = true;
	    this.exception = e;
	}

	// An okay outcome ends the watch without touching the workers.
	if (!this.error) {
	    return;

	} else {
	    // error case..
	    for (int w = 0; w < this.watchees.length; w++) {
		this.watchees[w].interrupt();
	    }
	}
    }
}
