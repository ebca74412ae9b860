package org.bradetia.wrapper;

/**
 * Use an <code>PrepareForChangeListener</code> to be notified when an <code>Object</code>
 * is to be changed. 
 */
public interface PrepareForChangeListener extends ObjectPrepareForChangeListener {
	/**
	 * Notifies the subscriber that the state of an object is to be changed. You may veto the object change by throwing a
	 * {@link VetoException}.
	 * @param e encapsulates the object to be changed.
	 * @throws VetoException if the object should not be changed.
	 */
	public boolean prepareForChange(ObjectPrepareForChangeEvent e) throws VetoException;
}

/* 
Local Variables:
	mode:java
	c-basic-offset:4
End: 
*/
