/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.gateway;

import com.tormevo.sanctuary.client.ui.wizard.LicenseUIRequestor;

import java.io.File;

import org.eclipse.core.runtime.CoreException;

/** Requests a licence through the registration wizard. */
public interface ILicenseRequestor {
	void requestLicense(int productId, int skuId, int hostSkuId, File rootDir, File licenseDir, String serialNumber,
			boolean showSerialPage, String wizardTitle, SlmKey slmKey, ILicenseRequestorEventHandler handler,
			boolean blocking, int wizardType);

	public static class Utility {
		public static ILicenseRequestor createLicenseRequestor(boolean blocking) throws CoreException {
			return new LicenseUIRequestor();
		}
	}
}
