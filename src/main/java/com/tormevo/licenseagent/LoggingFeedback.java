/*
 * Sends licensing events to the plugin log and, for errors, may also open a modal error dialog.
 * Text comes from Messages patterns; the variant that includes the product title is used whenever
 * the client's product supplies one. A non-networked error opens a dialog only if setLicenseClient
 * was called, the product's custom attribute baseLicense is "T" or "YES" in any case, and its
 * error code has not been shown before. Dialogs open through Display.syncExec, so the reporting
 * thread waits until the dialog is closed.
 */
package com.tormevo.licenseagent;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.client.BaseLicenseClient;
import com.tormevo.sanctuary.client.IFeedback;
import com.tormevo.sanctuary.client.ILicenseable;

import java.text.MessageFormat;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

class LoggingFeedback implements IFeedback {

	/**
	 * Null until setLicenseClient is called; while null, titles are absent and local error dialogs
	 * are suppressed.
	 */
	private BaseLicenseClient client = null;

	// error codes already shown in a dialog, each is shown only once
	Set<Integer> notifiedErrors = new TreeSet<Integer>();

	/**
	 * Milliseconds per minute and per hour, used to split a borrowed-license time span.
	 */
	private static final long TO_MINUTES = 60000L;
	private static final long TO_HOURS = 3600000L;

	public void error(String message, int errorCode) {
		// Logged before any gating, so repeated or suppressed errors still reach the log.
		SanctuaryPlugin.error(message);
		if (!shouldShowErrorDialog()) {
			return;
		}

		// Check and add happen under one lock, so two threads reporting the same code cannot both
		// open a dialog.
		synchronized (notifiedErrors) {
			if (notifiedErrors.contains(errorCode)) {
				// already shown this error
				return;
			}
			notifiedErrors.add(errorCode);
		}

		final String errorMessage;
		String title = getLicenseTitle();
		if (title == null) {
			errorMessage = MessageFormat.format(
					Messages.LoggingFeedback_Error_0, message);
		} else {
			errorMessage = MessageFormat.format(
					Messages.LoggingFeedback_Error_1, title, message);
		}
		Display.getDefault().syncExec(new Runnable() {

			public void run() {
				MessageDialog.openError(Display.getCurrent().getActiveShell(),
						"License Error", errorMessage);
			}
		});
	}

	/**
	 * Networked errors skip the baseLicense and once-per-code checks, but without an ILicenseable
	 * and product info nothing is logged or shown.
	 */
	public void error(String message, int errorCode, boolean networkedError) {
		if (!networkedError) {
			// if local, do as usual
			error(message, errorCode);

		} else {
			ILicenseable licensable = client.getClient(false);
			if (licensable == null) {
				return;
			}
			Product product = licensable.getProductInfo();
			if (product == null) {
				return;
			}
			SanctuaryPlugin.error(message);
			final String errorMessage = MessageFormat.format(
					Messages.LoggingFeedback_Error_1, product.getTitle(),
					message);
			Display.getDefault().syncExec(new Runnable() {

				public void run() {
					MessageDialog.openError(Display.getCurrent()
							.getActiveShell(), "License Error", errorMessage);
				}
			});
		}
	}

	/**
	 * isInfoLoggable returns true here; a subclass can override it to silence every info message
	 * and expiry notice.
	 */
	public void info(String message) {
		if (!isInfoLoggable()) {
			return;
		}
		SanctuaryPlugin.info(message);
	}

	public void errorMissingKey() {
		SanctuaryPlugin.error(Messages.Error_missingLicenseKey);
	}

	public void errorNetworkLicense(String sewsError) {
		String message = null;
		String title = getLicenseTitle();
		if (title == null) {
			// Without a title, the network error text is appended to the pattern instead of being
			// formatted into it.
			message = Messages.Error_networkLicense + sewsError;
		} else {
			message = MessageFormat.format(Messages.Error_networkLicense2,
					title, sewsError);
		}
		SanctuaryPlugin.error(message);
	}

	public void errorLicenseExpired() {
		if (!isInfoLoggable()) {
			return;
		}
		String title = getLicenseTitle();
		String message;
		if (title == null) {
			message = Messages.Info_licenseExpired;
		} else {
			message = MessageFormat
					.format(Messages.Info_licenseExpired2, title);
		}
		SanctuaryPlugin.info(message);
	}

	public void infoLicenseExpiresIn(int daysToExpire) {
		if (!isInfoLoggable()) {
			return;
		}
		String title = getLicenseTitle();
		String message;
		if (title == null) {
			message = MessageFormat.format(Messages.Info_licenseExpiresIn,
					daysToExpire);
		} else {
			message = MessageFormat.format(Messages.Info_licenseExpiresIn2,
					title, daysToExpire);
		}
		SanctuaryPlugin.info(message);
	}

	public void infoBorrowedLicenseInUse(long millisLeft) {
		if (!isInfoLoggable()) {
			return;
		}
		// Example: 5,400,000 ms gives hours 1, remainder 1,800,000 gives minutes 30; leftover
		// seconds are dropped.
		long hours = millisLeft / TO_HOURS;
		long minutes = ((millisLeft % TO_HOURS) / (TO_MINUTES));
		String title = getLicenseTitle();
		String message;
		if (title == null) {
			message = MessageFormat.format(Messages.Info_borrowedLicense,
					hours, minutes);
		} else {
			message = MessageFormat.format(Messages.Info_borrowedLicense2,
					title, hours, minutes);
		}
		SanctuaryPlugin.info(message);
	}

	/**
	 * The message is ignored, so inactive-license notices are neither logged nor shown.
	 */
	public void infoLicenseInactive(String message) {

	}

	protected boolean isInfoLoggable() {
		return true;
	}

	public void setLicenseClient(BaseLicenseClient client) {
		this.client = client;
	}

	protected boolean shouldShowErrorDialog() {
		if (client == null) {
			return false;
		}
		ILicenseable licensable = client.getClient(false);
		if (licensable == null) {
			return false;
		}
		Product product = licensable.getProductInfo();
		if (product == null) {
			return false;
		}
		String attrBaseLicense = product.getCustomAttributeValue("baseLicense");
		return isBooleanAttributeTrue(attrBaseLicense);
	}

	/**
	 * Only "T" or "YES", in any case, count as true; null, "TRUE" or "Y" return false.
	 */
	private boolean isBooleanAttributeTrue(String attrValue) {
		if (attrValue != null
				&& (attrValue.equalsIgnoreCase("T") || attrValue
						.equalsIgnoreCase("YES"))) {
			return true;
		}

		return false;
	}

	protected String getLicenseTitle() {
		if (client == null) {
			return null;
		}
		ILicenseable licensable = client.getClient(false);
		if (licensable == null) {
			return null;
		}
		Product product = licensable.getProductInfo();
		if (product == null) {
			return null;
		}
		// Null from any step makes callers pick the title-less message pattern.
		return product.getStandardAttributeValue("title");
	}

}
