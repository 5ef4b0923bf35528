package com.miretra.mea2.models;

/**
 * Data could not be exchanged with or read from the server.
 */
public class SynchronizeException extends Exception {
	private static final long serialVersionUID = 4208153614880553209L;

	public SynchronizeException(Throwable cause) {
		super(cause);
	}

	public SynchronizeException(String message, Throwable cause) {
		super(message, cause);
	}
}
