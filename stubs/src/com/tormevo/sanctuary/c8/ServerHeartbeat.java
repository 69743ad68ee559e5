/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.c8;

public class ServerHeartbeat {
	private final long gracePeriodLeft;

	/** @param gracePeriodLeft milliseconds of grace period left after the server was lost */
	public ServerHeartbeat(long gracePeriodLeft) {
		this.gracePeriodLeft = gracePeriodLeft;
	}

	public long getGracePeriodLeft() {
		return gracePeriodLeft;
	}
}
