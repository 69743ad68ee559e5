/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client;

import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.ServerHeartbeat;

/** Told by a licence client what its licence server answered. */
public interface LicenseStateChangeListener {
	void licenseServerConnected(NetworkedLicense license, ServerHeartbeat heartbeat);

	void licenseServerError(NetworkedLicense license, ServerHeartbeat heartbeat, boolean shutdown);
}
