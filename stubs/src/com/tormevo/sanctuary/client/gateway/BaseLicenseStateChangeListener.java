/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.gateway;

import com.tormevo.sanctuary.c8.IProductChangeListener;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.c8.ServerHeartbeat;
import com.tormevo.sanctuary.client.LicenseStateChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens to a licence manager and to a client's licence server, and hands what concerns its
 * product id to its user interface connectors.
 */
public class BaseLicenseStateChangeListener implements LicenseStateChangeListener, IProductChangeListener {
	private final int productId;
	private final SlmKey slmKey;
	private final List<ILicensingUiConnector> connectors = new CopyOnWriteArrayList<ILicensingUiConnector>();

	BaseLicenseStateChangeListener(int productId, SlmKey slmKey) {
		this.productId = productId;
		this.slmKey = slmKey;
	}

	void addUiConnector(ILicensingUiConnector connector) {
		if (!connectors.contains(connector))
			connectors.add(connector);
	}

	public void removeUiConnector(ILicensingUiConnector connector) {
		connectors.remove(connector);
	}

	public void handleEvent(int event, Product product) {
		if (product.getProductId() == productId)
			for (ILicensingUiConnector c : connectors)
				c.refreshUiOnProductUpdate(event, product, slmKey);
	}

	public void handleEvent(int event, SerialNumber serial) {
		if (serial.getHostProductId() == productId)
			for (ILicensingUiConnector c : connectors)
				c.refreshUiOnSerialUpdate(event, serial, slmKey);
	}

	public void handleEventSlipImported() {
	}

	public void licenseServerConnected(NetworkedLicense license, ServerHeartbeat heartbeat) {
		for (ILicensingUiConnector c : connectors)
			c.refreshUiOnConnect(license, heartbeat);
	}

	public void licenseServerError(NetworkedLicense license, ServerHeartbeat heartbeat, boolean shutdown) {
		for (ILicensingUiConnector c : connectors)
			c.refreshUiOnError(license, heartbeat, shutdown);
	}
}
