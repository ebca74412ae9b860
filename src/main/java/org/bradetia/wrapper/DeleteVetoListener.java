package org.bradetia.wrapper;

public interface DeleteVetoListener extends ObjectPrepareForDeleteListener {
	/**
	 * Will throw exception if the listener wants to cancel deletion
	 * 
	 * @throws VetoException
	 */
	public boolean prepareForDelete(ObjectPrepareForDeleteEvent event)
			throws VetoException;
}
