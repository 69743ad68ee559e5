/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.gateway;

/** Told how a licence request ended. */
public interface ILicenseRequestorEventHandler {
	void finishWithoutRequestingRestart();

	void registerLater();

	void cancel();

	void error();

	void error(String message);

	void finish();

	void finish(String productName);
}
