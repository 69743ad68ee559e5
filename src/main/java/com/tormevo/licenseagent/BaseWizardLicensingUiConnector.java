/*
 * Decides whether a licensing wizard must be shown for a license client, and which kind, then
 * launches it. refreshLicensingUi initializes the client once, clears both wizard flags and sets
 * at most one of them: networked after a manual check-in or when an unavailable client uses a
 * license server, local when an unavailable client does not. shouldShowLicenseWizard reports
 * either flag, and launchWizard acts on them, so a refresh must run before a launch. Two
 * connectors are equal when a string built from product, SKU, lock type, info dir and wizard id
 * hashes to the same value.
 */
package com.tormevo.licenseagent;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.client.BaseLicenseClient;
import com.tormevo.sanctuary.client.ILicenseable;
import com.tormevo.sanctuary.client.LicenseStateChangeListener;
import com.tormevo.sanctuary.client.gateway.ILicenseRequestorEventHandler;
import com.tormevo.sanctuary.client.gateway.SlmKey;
import com.tormevo.sanctuary.client.ui.AbstractLicensingUiConnector;
import com.tormevo.sanctuary.client.ui.toolkit.LicensingToolkit;
import com.tormevo.sanctuary.client.ui.wizard.LicenseUIRequestor;
import com.tormevo.sanctuary.client.ui.wizard.SanctuaryWizardFactory;

public class BaseWizardLicensingUiConnector extends
		AbstractLicensingUiConnector {

	private LicensingWorkbenchUiProvider provider;
	/**
	 * Set only after licenseClient.init() succeeds, so later refreshes skip init; if init throws
	 * it stays false and the next refresh tries init again.
	 */
	private boolean isVerified;
	public LicensingToolkit lt;
	private boolean shouldShowNetworkedLicenseWizard;
	private boolean shouldShowLicenseWizard;
	/**
	 * Listener kept from a refresh call; removeListeners receives this field, not the current
	 * argument.
	 */
	private LicenseStateChangeListener licenseState;
	private String wizardUid;

	public BaseWizardLicensingUiConnector(BaseLicenseClient licenseClient,
			String wizardUid) {
		super(licenseClient);
		this.wizardUid = wizardUid;
		this.provider = new LicensingWorkbenchUiProvider();
	}

	public void refreshLicensingUi(LicenseStateChangeListener licenseState) {
		if (!isVerified) {
			try {
				licenseClient.init();
			} catch (SanctException e) {
				// initialization failed: disable the connector
				disable();
				return;
			}
			isVerified = true;
		}
		// Both flags are reset on every refresh that gets past init, so a decision from an earlier
		// refresh does not carry over.
		shouldShowNetworkedLicenseWizard = false;
		shouldShowLicenseWizard = false;
		// A listener is stored only when one is given and isListening() is false; the no-argument
		// overload passes null, so it never replaces the stored listener.
		if (licenseState != null && !isListening()) {
			this.licenseState = licenseState;
		}
		boolean available = false;
		ILicenseable client = licenseClient.getClient(true);
		// A manual check-in chooses the networked wizard at once, skipping the availability check,
		// dispose() and listener removal.
		if (client != null && client.manualCheckinOccurred()) {
			shouldShowNetworkedLicenseWizard = true;
			return;
		}
		// Uses the same condition as the store above, so the listener-aware check runs only for a
		// listener that was just stored.
		if (licenseState != null && !isListening()) {
			available = licenseClient.isAvailable(licenseState);
		} else {
			available = licenseClient.isAvailable();
		}
		// dispose() runs whether or not the license is available.
		dispose();
		if (!available) {
			removeListeners(this.licenseState);
			// available is good. only do something if not available
			if (client != null) {
				if (client.usingLicenseServer()) {
					shouldShowNetworkedLicenseWizard = true;
				} else {
					shouldShowLicenseWizard = true;
				}
			}
		}
	}

	public void refreshLicensingUi() {
		refreshLicensingUi(null);
	}

	/**
	 * Refreshes the UI when the serial number changes.
	 */
	public void refreshUiOnSerialUpdate(int event, SerialNumber serial,
			SlmKey slmKey) {
		refreshLicensingUi();
	}

	/**
	 * Refreshes the UI when the product changes.
	 */
	public void refreshUiOnProductUpdate(int event, Product product,
			SlmKey slmKey) {
		refreshLicensingUi();
	}

	public void removeListeners(LicenseStateChangeListener licenseState) {
		ILicenseable client = licenseClient.getClient(false);
		if (client != null) {
			client.removeNetworkedLicenseChangeListener(licenseState);
			client.removeProductChangeListener(licenseState);
		}
	}

	public boolean shouldShowLicenseWizard() {
		return shouldShowLicenseWizard || shouldShowNetworkedLicenseWizard;
	}

	/**
	 * Connectors are identified by product ID, SKU ID, lock type, info dir
	 * and wizard ID.
	 */
	public int hashCode() {
		// The five values are appended with no separator before hashing, and equals compares only
		// the resulting hash.
		StringBuffer buff = new StringBuffer();
		buff.append(licenseClient.getProductId()).append(
				licenseClient.getSkuId()).append(licenseClient.getLockType())
				.append(licenseClient.getInfoDir()).append(this.wizardUid);
		return buff.toString().hashCode();
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof BaseWizardLicensingUiConnector)) {
			return false;
		}
		BaseWizardLicensingUiConnector connector = (BaseWizardLicensingUiConnector) obj;
		if (connector.hashCode() == this.hashCode())
			return true;
		return false;
	}

	private boolean shouldShowNetworkedLicenseWizard() {
		return shouldShowNetworkedLicenseWizard;
	}

	private boolean shouldShowLocalLicenseWizard() {
		return shouldShowLicenseWizard;
	}

	public void launchWizard() {
		if (shouldShowNetworkedLicenseWizard()) {
			// Checked before the local case; the wizard gets the product and SKU ids boxed as
			// Integers.
			SanctuaryWizardFactory.showNewBlockingWizard(
					4, new Object[] {
							new Integer(licenseClient.getProductId()),
							new Integer(licenseClient.getSkuId()) });

		} else if (shouldShowLocalLicenseWizard()) {
			LicenseUIRequestor requestor = new LicenseUIRequestor();
			// The local request carries the client's root, license and lock-type data, plus a
			// handler wrapping getClient(true).
			requestor.requestLicense(licenseClient.getProductId(), -1, -1,
					licenseClient.getRootDir(), licenseClient.getLicenseDir(),
					null, false, null, new SlmKey(licenseClient.getLockType(),
							null),
					new LicenseRequestorEventHandler(licenseClient.getClient(true)),
					true, 1);
		}
	}

	/**
	 * Every callback is empty, so finish, cancel and error events from the local request have no
	 * effect in this class.
	 */
	class LicenseRequestorEventHandler implements ILicenseRequestorEventHandler {
		private ILicenseable client;

		public LicenseRequestorEventHandler(ILicenseable client) {
			this.client = client;
		}

		public void cancel() {
		}

		public void finish() {
		}

		public void error() {
		}
		public void error(String message) {
		}
		public void finish(String message) {
		}

		public void finishWithoutRequestingRestart() {
		}

		public void registerLater() {
		}
	}
}
