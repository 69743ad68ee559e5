/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.gateway;

import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.client.BaseLicenseClient;
import com.tormevo.sanctuary.client.gateway.model.SanctLicenseController;

/** Joins licence clients, their managers and their user interface connectors. */
public class LicenseStateChangeManager {
	private static final LicenseStateChangeManager INSTANCE = new LicenseStateChangeManager();

	private volatile ILicenseRequestorEventHandler globalHandler;

	public static LicenseStateChangeManager getInstance() {
		return INSTANCE;
	}

	/**
	 * A listener on the client's manager that hands the events of the key's product id to the
	 * connector, until the connector is removed.
	 */
	public BaseLicenseStateChangeListener registerChangeListener(LcFeatureKey key, BaseLicenseClient client,
			ILicensingUiConnector connector) {
		SlmKey slmKey = new SlmKey(client.getLockType(), client.getInfoDir());
		BaseLicenseStateChangeListener listener = new BaseLicenseStateChangeListener(key.getProductId(), slmKey);
		listener.addUiConnector(connector);
		SanctLicenseManager mgr = SanctLicenseController.getInstance().getManager(slmKey);
		if (mgr != null)
			mgr.addListener(listener);
		return listener;
	}

	/** The handler told how a licence request of the networked wizard ended. */
	public void setGlobalLicenseRequestHandler(ILicenseRequestorEventHandler handler) {
		globalHandler = handler;
	}

	public ILicenseRequestorEventHandler getGlobalLicenseRequestHandler() {
		return globalHandler;
	}
}
