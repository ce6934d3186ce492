/*
 * Guards the subclass openImpl and closeImpl hooks with flags, so each runs at most once per
 * instance. close does nothing unless open has run. Because opened stays true after a close, open
 * cannot reopen an instance. Finalization also calls close.
 */
package m2.core.index.morpher;

import java.util.Properties;

public abstract class AbstractMorphAnalyzer implements MorphAnalyzer {
	
	Properties props;
	private boolean closed;
	private boolean opened;
	
	public AbstractMorphAnalyzer(Properties prop) {
		this.props = prop;
		closed = false;
		opened = false;
	}

	public final void close() {
		
		if (!opened || closed){
			return;
		}
		closeImpl();
		closed = true;
		
	}

	protected abstract void closeImpl();

	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public final void open() {
		if (opened) {
			return;
		}
		openImpl();
		opened = true;
	}

	protected abstract void openImpl();

}
