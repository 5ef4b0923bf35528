package com.miretra.mea2.models;

/**
 * Data that is kept in step with the server.
 */
public interface Synchronizable {

	/**
	 * @return true when the data is in step with the server afterwards
	 */
	boolean synchronize() throws SynchronizeException;
}
