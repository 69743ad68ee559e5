/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client;

import com.tormevo.sanctuary.c8.Product;

/** The licence that a client holds. */
public interface ILicenseable {
	boolean usingLicenseServer();

	boolean isLocalLicenseValid();

	boolean manualCheckinOccurred();

	Product getProductInfo();

	int getDaysLeft();

	String getNetworkedLicenseErrorMessage();

	void invalidateLicense();

	boolean isListening();

	void removeNetworkedLicenseChangeListener(LicenseStateChangeListener listener);

	void removeProductChangeListener(LicenseStateChangeListener listener);

	/** Tells the feedback, or the client's own where it is null, what the licence is. */
	void requestLicenseInformation(IFeedback feedback);
}
