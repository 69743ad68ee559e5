/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.c8;

public class SerialNumber {
	private final int hostProductId;
	private final int hostSkuId;

	public SerialNumber(int hostProductId, int hostSkuId) {
		this.hostProductId = hostProductId;
		this.hostSkuId = hostSkuId;
	}

	public int getHostProductId() {
		return hostProductId;
	}

	public int getHostSkuId() {
		return hostSkuId;
	}
}
