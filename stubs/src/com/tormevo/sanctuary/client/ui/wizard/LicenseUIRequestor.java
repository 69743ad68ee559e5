/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.ui.wizard;

import com.tormevo.sanctuary.client.gateway.ILicenseRequestor;
import com.tormevo.sanctuary.client.gateway.ILicenseRequestorEventHandler;
import com.tormevo.sanctuary.client.gateway.SlmKey;

import java.io.File;

/**
 * The registration wizard. Registration is a sign-in service that isn't rebuilt here: this plain
 * stand-in says that the licence server refuses the licence, then tells the handler.
 */
public class LicenseUIRequestor implements ILicenseRequestor {
	public void requestLicense(int productId, int skuId, int hostSkuId, File rootDir, File licenseDir,
			String serialNumber, boolean showSerialPage, String wizardTitle, SlmKey slmKey,
			ILicenseRequestorEventHandler handler, boolean blocking, int wizardType) {
		String message = "The licence of product " + productId
				+ " can't be registered: the licence server refuses it.";
		SanctuaryWizardFactory.showBlocking(message);
		handler.error(message);
	}
}
