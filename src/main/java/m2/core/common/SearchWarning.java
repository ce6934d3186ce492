/*
 * Chains warnings into a singly linked list in which each warning holds a next link and a cached
 * tail, and every constructor sets that tail to the warning itself. relayWarning appends at the
 * tail, set merges the warnings of several holders into the first one found, and
 * getErrorCode(true) ORs the codes along the whole chain.
 */
package m2.core.common;

import m2.context.common.ContextException;

public class SearchWarning extends SearchException implements SearchWarningType {
	private static final long serialVersionUID = 1283556298114925435L;
	public SearchWarning(ContextException ce) {
		super(ce);
		tail = this;
	}

	public SearchWarning(String service, String module, String message, int errorCode) {
		super(service, module, message, errorCode);
		tail = this;
	}

	public SearchWarning(String service, String module, String message, Throwable cause) {
		super(service, module, message, cause);
		tail = this;
	}

	public SearchWarning(String service, String module, String message) {
		super(service, module, message);
		tail = this;
	}

	private SearchWarningType next = null;
	private SearchWarningType tail = null;
	
	public SearchWarningType getNextWarning() {
		return next;
	}

	public void setNextWarning(SearchWarningType warning) {
		assert( warning != null);
		assert( warning != this );
		next = warning;
		// Taking the appended warning's own tail, not the warning itself, keeps tail at the true
		// end when a whole chain is attached; any earlier next link is replaced.
		tail = warning.getLast();
	}
	
	/**
	 * Appends after the cached tail. In main, d→c and then relaying a→b sets c.next to a and
	 * d.tail to b; relaying d onto the empty e gives e→d→c→a→b with tail b.
	 */
	public void relayWarning(SearchWarningType warning) {
		if ( next == null )
			setNextWarning(warning);
		else {
			tail.setNextWarning(warning);
			tail = warning.getLast();
		}
	}
	
	/**
	 * The first non-null source warning becomes dest's warning as it is, so later sources are
	 * appended onto that source's own chain.
	 */
	public static void set(SearchWarnable dest, SearchWarnable... src) {
		SearchWarningType destWarning = dest.getWarning(); 
		for ( SearchWarnable sw : src) {
			SearchWarningType srcWarning = sw.getWarning();
			if (srcWarning != null ) {
				if ( destWarning == null ) {
					dest.setWarning(srcWarning);
					destWarning = dest.getWarning();
				} else
					destWarning.relayWarning(srcWarning);
			}
		}
	}
	
	public SearchWarningType getLast() {
		return tail;
	}
	
	public static void main(String[] args) {
		SearchWarning a = new SearchWarning("a","a","a",0);
		SearchWarning b = new SearchWarning("b","b","b",0);
		SearchWarning c = new SearchWarning("c","c","c",0);
		SearchWarning d = new SearchWarning("d","d","d",0);
		SearchWarning e = new SearchWarning("e","e","e",0);
		a.setNextWarning(b);
		d.setNextWarning(c);
		d.relayWarning(a);
		e.relayWarning(d);
		
		for ( SearchWarningType f = e ; f != null ; f = f.getNextWarning()) {
			if ( f instanceof SearchException )
				System.out.println(((SearchException)f).getService());
		}
	}

	@Override
	public int getErrorCode(boolean or) {
		// For example, codes 0x81 and 0x82 along the chain give 0x83.
		if ( or ) {
			int code = getErrorCode();
			for ( SearchWarningType thread = getNextWarning();
					thread != null; thread = thread.getNextWarning())
				code |= thread.getErrorCode();
			return code;
		} else {
			return getErrorCode();
		}
	}


}
