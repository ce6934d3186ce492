/*
 * Pairs a char vector with a set of positive ints and gives them value semantics: equals and
 * hashCode compare both fields and accept either being null. The no-argument constructor starts
 * with an empty vector, and both constructors start with an empty set.
 */
package m2.core.index.extractor;

import aiur.forge.util.LazyPositiveIntSet;
import aiur.forge.util.vector.CharVector;

public class AdditionalResult {

	public CharVector cv;
	
	public LazyPositiveIntSet	constitution;		
	
	public AdditionalResult() {
		this(new CharVector());
	}
	
	public AdditionalResult(CharVector cv) {
		this.cv = cv;
		constitution = new LazyPositiveIntSet();	
	}
	
	/**
	 * Takes over the other object's references rather than copying them, so afterwards both
	 * objects share the same vector and set, and a change made through one shows in the other.
	 */
	public void copyOf(AdditionalResult ie) {
		this.cv = ie.cv;
		this.constitution = ie.constitution;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((constitution == null) ? 0 : constitution.hashCode());
		result = prime * result + ((cv == null) ? 0 : cv.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AdditionalResult other = (AdditionalResult) obj;
		if (constitution == null) {
			if (other.constitution != null)
				return false;
		} else if (!constitution.equals(other.constitution))
			return false;
		if (cv == null) {
			if (other.cv != null)
				return false;
		} else if (!cv.equals(other.cv))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final String TAB = ", ";
	    
	    StringBuilder retValue = new StringBuilder();
	    
	    retValue.append("[")
	        .append( "cv=" ).append( cv )
	        .append( TAB ).append( TAB )
	        .append( "constitution=" ).append( constitution )
	        .append("]");
	    
	    return retValue.toString();
	}
	
	
}
