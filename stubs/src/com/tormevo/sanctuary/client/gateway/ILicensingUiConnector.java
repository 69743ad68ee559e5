/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.gateway;

import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.c8.ServerHeartbeat;
import com.tormevo.sanctuary.client.LicenseStateChangeListener;

/** The user interface side of a licence: told of every change. */
public interface ILicensingUiConnector {
	void refreshUiOnBorrowIn(NetworkedLicense license);

	void refreshUiOnBorrowOut(NetworkedLicense license);

	void refreshUiOnSerialUpdate(int event, SerialNumber serial, SlmKey slmKey);

	void refreshUiOnError(NetworkedLicense license, ServerHeartbeat heartbeat, boolean shutdown);

	void refreshLicensingUi();

	void refreshLicensingUi(LicenseStateChangeListener licenseState);

	void refreshUiOnCheckin();

	void refreshUiOnCheckout();

	void refreshUiOnConnect(NetworkedLicense license, ServerHeartbeat heartbeat);

	void refreshUiOnProductUpdate(int event, Product product, SlmKey slmKey);

	void removeListeners(LicenseStateChangeListener licenseState);
}
