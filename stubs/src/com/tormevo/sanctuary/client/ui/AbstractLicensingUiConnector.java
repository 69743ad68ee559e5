/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.ui;

import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.c8.ServerHeartbeat;
import com.tormevo.sanctuary.client.BaseLicenseClient;
import com.tormevo.sanctuary.client.ILicenseable;
import com.tormevo.sanctuary.client.LicenseStateChangeListener;
import com.tormevo.sanctuary.client.gateway.ILicensingUiConnector;
import com.tormevo.sanctuary.client.gateway.SlmKey;

/** A user interface connector of one licence client; every callback does nothing by default. */
public abstract class AbstractLicensingUiConnector implements ILicensingUiConnector {
	protected BaseLicenseClient licenseClient;

	public AbstractLicensingUiConnector(BaseLicenseClient licenseClient) {
		this.licenseClient = licenseClient;
	}

	/** Disables the connector; the stand-in's connectors hold nothing to stop. */
	public void disable() {
	}

	/** Frees what the connector holds; the stand-in's connectors hold nothing. */
	public void dispose() {
	}

	public boolean isListening() {
		ILicenseable lic = licenseClient.getClient(false);
		return lic != null && lic.isListening();
	}

	public void refreshUiOnBorrowIn(NetworkedLicense license) {
	}

	public void refreshUiOnBorrowOut(NetworkedLicense license) {
	}

	public void refreshUiOnSerialUpdate(int event, SerialNumber serial, SlmKey slmKey) {
	}

	public void refreshUiOnError(NetworkedLicense license, ServerHeartbeat heartbeat, boolean shutdown) {
	}

	public void refreshLicensingUi() {
	}

	public void refreshLicensingUi(LicenseStateChangeListener licenseState) {
	}

	public void refreshUiOnCheckin() {
	}

	public void refreshUiOnCheckout() {
	}

	public void refreshUiOnConnect(NetworkedLicense license, ServerHeartbeat heartbeat) {
	}

	public void refreshUiOnProductUpdate(int event, Product product, SlmKey slmKey) {
	}

	public void removeListeners(LicenseStateChangeListener licenseState) {
	}
}
