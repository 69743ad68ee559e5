/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.c8;

public class NetworkedLicense {
	private final long borrowingLeft;

	/** @param borrowingLeft milliseconds of borrowing left, 0 when nothing is borrowed */
	public NetworkedLicense(long borrowingLeft) {
		this.borrowingLeft = borrowingLeft;
	}

	public long getBorrowingLeft() {
		return borrowingLeft;
	}
}
