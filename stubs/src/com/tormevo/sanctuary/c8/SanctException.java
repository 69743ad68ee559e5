/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.c8;

public class SanctException extends Exception {
	private static final long serialVersionUID = 1L;

	public SanctException(String message) {
		super(message);
	}

	public SanctException(String message, Throwable cause) {
		super(message, cause);
	}
}
