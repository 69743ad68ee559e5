/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client;

import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.ServerHeartbeat;
import com.tormevo.sanctuary.client.feature.loader.IFeatureLoader;
import com.tormevo.sanctuary.client.gateway.SlmKey;
import com.tormevo.sanctuary.client.gateway.model.SanctLicenseController;

import java.io.File;

/**
 * Checks out the licence of one product and SKU. The stand-in can verify no licence, so every
 * check is refused: the refusal is reported the first time and on a re-acquire after a check-in.
 */
public class BaseLicenseClient {
	/** Error code of a refused local licence. */
	public static final int ERROR_LOCAL_REFUSED = 1;
	/** Error code of a licence that the licence server refuses. */
	public static final int ERROR_SERVER_REFUSED = 2;

	private final IFeatureLoader loader;
	private final IFeedback feedback;
	private final ICheckinPolicyActionProvider checkinPolicy;
	private int skuId;
	private Product product;
	private Licenseable licenseable;
	private boolean refusalReported;
	private boolean checkedIn;

	/**
	 * @param blocking accepted for the SDK's signature; the stand-in always answers at once
	 */
	public BaseLicenseClient(IFeatureLoader loader, IFeedback feedback, ICheckinPolicyActionProvider checkinPolicy,
			boolean blocking) {
		this.loader = loader;
		this.feedback = feedback;
		this.checkinPolicy = checkinPolicy;
		this.skuId = loader.getSkuId();
	}

	/** Finds the loader's product and SKU in the manager for the loader's SlmKey. */
	public void init() throws SanctException {
		SlmKey key = new SlmKey(loader.getLockType(), loader.getInfoDir());
		SanctLicenseController c = SanctLicenseController.getInstance();
		if (!c.isInitialized(key))
			c.start(null, loader.getRootDir(), loader.getLicenseDirectory(), loader.getLockType());
		SanctLicenseManager mgr = c.getManager(key);
		product = mgr == null ? null : mgr.getProductInfo(getProductId(), skuId);
		if (product == null) {
			feedback.errorMissingKey();
			throw new SanctException("No licence of product " + getProductId() + " SKU " + skuId);
		}
	}

	public boolean isAvailable() {
		return check();
	}

	/** Also makes the client listen: the listener is told what the licence server answers. */
	public boolean isAvailable(LicenseStateChangeListener listener) {
		Licenseable lic = (Licenseable) getClient(true);
		lic.listener = listener;
		return check();
	}

	private synchronized boolean check() {
		Licenseable lic = (Licenseable) getClient(true);
		if (checkedIn) {
			checkedIn = false;
			refuse(lic);
			checkinPolicy.reacquireFailed(product);
		} else if (!refusalReported) {
			refusalReported = true;
			refuse(lic);
		}
		return false;
	}

	private void refuse(Licenseable lic) {
		String licence = "the licence of product " + getProductId() + " SKU " + skuId;
		if (!lic.usingLicenseServer()) {
			feedback.error("The stand-in SDK can't verify " + licence, ERROR_LOCAL_REFUSED);
			return;
		}
		lic.networkError = "The licence server refuses " + licence;
		feedback.errorNetworkLicense(lic.networkError);
		feedback.error(lic.networkError, ERROR_SERVER_REFUSED, true);
		LicenseStateChangeListener l = lic.listener;
		if (l != null) {
			l.licenseServerConnected(new NetworkedLicense(0), new ServerHeartbeat(0));
			l.licenseServerError(new NetworkedLicense(0), new ServerHeartbeat(0), true);
		}
	}

	/** Checks the licence in: the client stops listening, and the next check re-acquires. */
	public synchronized void shutdown() {
		checkedIn = true;
		if (licenseable != null)
			licenseable.listener = null;
	}

	/** The client's licence, created when asked to; null before. */
	public synchronized ILicenseable getClient(boolean create) {
		if (licenseable == null && create)
			licenseable = new Licenseable();
		return licenseable;
	}

	public boolean isTrial() {
		return product != null && product.isTrial();
	}

	public boolean isTerm() {
		return product != null && product.isTerm();
	}

	public boolean isNagging() {
		return product != null && product.isTemporary() && product.isNaggy();
	}

	public int getProductId() {
		return loader.getProductId();
	}

	public int getSkuId() {
		return skuId;
	}

	public void setSkuId(int skuId) {
		this.skuId = skuId;
	}

	public File getRootDir() {
		return loader.getRootDir();
	}

	public File getLicenseDir() {
		return loader.getLicenseDirectory();
	}

	public int getLockType() {
		return loader.getLockType();
	}

	public File getInfoDir() {
		return loader.getInfoDir();
	}

	private class Licenseable implements ILicenseable {
		private volatile LicenseStateChangeListener listener;
		private String networkError;
		private boolean invalidated;

		public boolean usingLicenseServer() {
			return product != null && product.isServer();
		}

		public boolean isLocalLicenseValid() {
			return false;
		}

		public boolean manualCheckinOccurred() {
			return checkedIn && usingLicenseServer();
		}

		public Product getProductInfo() {
			return product;
		}

		public int getDaysLeft() {
			return product == null ? 0 : product.getDaysLeft();
		}

		public String getNetworkedLicenseErrorMessage() {
			return networkError;
		}

		public void invalidateLicense() {
			invalidated = true;
		}

		public boolean isListening() {
			return listener != null;
		}

		public void removeNetworkedLicenseChangeListener(LicenseStateChangeListener l) {
			if (listener == l)
				listener = null;
		}

		public void removeProductChangeListener(LicenseStateChangeListener l) {
			removeNetworkedLicenseChangeListener(l);
		}

		public void requestLicenseInformation(IFeedback to) {
			StringBuilder sb = new StringBuilder();
			sb.append(product == null ? null : product.getTitle()).append(": product ").append(getProductId())
					.append(", SKU ").append(skuId);
			if (isTrial())
				sb.append(", trial");
			if (isTerm())
				sb.append(", term");
			if (isNagging())
				sb.append(", naggy");
			if (usingLicenseServer())
				sb.append(", networked");
			sb.append(", ").append(getDaysLeft()).append(" days left, ")
					.append(checkedIn ? "checked in" : "checked out")
					.append(invalidated ? ", invalidated" : "").append(", not licensed");
			(to == null ? feedback : to).info(sb.toString());
		}
	}
}
