/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client;

/** Receives what a licence client has to tell the user or the log. */
public interface IFeedback {
	void error(String message, int errorCode);

	void error(String message, int errorCode, boolean networkedError);

	void info(String message);

	void errorMissingKey();

	void errorNetworkLicense(String serverError);

	void errorLicenseExpired();

	void infoLicenseExpiresIn(int daysToExpire);

	void infoBorrowedLicenseInUse(long millisLeft);

	void infoLicenseInactive(String message);
}
