package com.solrelio.mcs.common;

/**
 * Stand-in for the com.solrelio.mcs library: a failure of the library.
 */
public class MCSException extends Exception {

	public MCSException(String message) {
		super(message);
	}
}
