package com.tormevo.licenseagent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The main agent through which basic license management operations can be
 * executed from the code.
 * 
 */
public class LicenseAgent {

	private LicenseAgent() {
	}

	/**
	 * The private constructor makes this the only instance.
	 */
	public static LicenseAgent INSTANCE = new LicenseAgent();

	public boolean isLocalAvailable(int productId) {
		return LicenseState.INSTANCE.isLocalAvailable(productId);
	}

	public boolean isProductAvailable(int productId) {
		return LicenseState.INSTANCE.isProductAvailable(productId);
	}

	/**
	 * Returns the first available SKU of the passed ones, or -1. The lower
	 * index SKU value is preferred. If none is available and acquire is set,
	 * the first SKU is acquired and the SKUs are checked again.
	 */
	public int getBestAvailableSku(int productId, int[] skus, boolean acquire) {
		// -1 is returned for a null or empty array and when no SKU is available.
		int availableSku = -1;

		if (skus == null || skus.length == 0) {
			return availableSku;
		}

		// The first available SKU in array order wins. For example, skus {5, 7} with both
		// available gives 5.
		for (int sku : skus) {
			if (isSkuAvailable(productId, sku)) {
				availableSku = sku;
				break;
			}
		}
		// Only skus[0] is acquired, and its result is ignored. The whole array is then scanned
		// again, so {5, 7} can still return 7 if acquiring 5 fails but 7 has become available.
		if (availableSku < 0 && acquire) {
			acquire(productId, skus[0]);
			for (int sku : skus) {
				if (isSkuAvailable(productId, sku)) {
					availableSku = sku;
					break;
				}
			}
		}
		return availableSku;
	}

	public boolean isSkuAvailable(int productId, int sku) {
		return LicenseState.INSTANCE.isSkuAvailable(productId, sku);
	}

	public boolean isNameAvailable(int productId, String name) {
		// A negative SKU means the name is unknown, which makes the answer false.
		int sku = LicenseState.INSTANCE.getSkuId(productId, name);
		if (sku < 0) {
			return false;
		}
		return LicenseState.INSTANCE.isSkuAvailable(productId, sku);
	}

	public void release(int productId, int skuId) {
		// Releasing a SKU shuts it down in LicenseState.
		LicenseState.INSTANCE.shutdown(productId, skuId);
	}

	public void release(int productId, String name) {
		int sku = LicenseState.INSTANCE.getSkuId(productId, name);
		// An unknown name makes this a no-op.
		if (sku < 0) {
			return;
		}
		LicenseState.INSTANCE.shutdown(productId, sku);
	}

	/**
	 * Checks whether the given feature is available for the product.
	 */
	public boolean isFeatureAvailable(int productId, int feature) {
		return LicenseState.INSTANCE.isFeatureAvailable(productId, feature);
	}

	public boolean acquire(int productId, int sku) {
		return LicenseState.INSTANCE.acquire(productId, sku);
	}

	public boolean acquire(int productId, String name) {
		// An unknown name yields false without attempting an acquire.
		int sku = LicenseState.INSTANCE.getSkuId(productId, name);
		if (sku < 0) {
			return false;
		}
		return LicenseState.INSTANCE.acquire(productId, sku);
	}

	public PlatformProduct[] getAllKnownPlatformProducts() {
		return LicenseState.INSTANCE.getAllKnownPlatformProducts();
	}

	/**
	 * Gets the first product instance with the given product ID that has the
	 * custom key set to true, or null if there is none.
	 */
	public PlatformProduct getProductForName(int productId, String customKey) {
		PlatformProduct searchedProd = null;

		PlatformProduct[] products = getAllKnownPlatformProducts();
		// Products are matched in the order LicenseState returns them, and the first match wins.
		for (PlatformProduct prod : products) {
			if (prod.getProductId() == productId
					&& prod.isCustomKeyTrue(customKey)) {
				searchedProd = prod;
				break;
			}
		}

		return searchedProd;
	}

	/**
	 * Invoke showLimitedMessage(productId, null, message)
	 */
	public void showLimitedMessage(int productId, String message) {
		showLimitedMessage(productId, null, message);

	}

	/**
	 * Used to inform the end-user that their license does not allow for a given
	 * action.
	 * 
	 * @param productId
	 *            the ID of a product
	 * @param parentShell
	 *            The GUI parent for the message, may be null.
	 * @param message
	 *            the message to show
	 */
	public void showLimitedMessage(int productId, Shell parentShell,
			String message) {
		LicenseState.INSTANCE.showLimitedMessage(productId, parentShell,
				message);
	}

	/**
	 * Adds a centered label with the limited message to the container.
	 */
	public void createLimitedComposite(Composite container, String message) {
		Label label = new Label(container, SWT.CENTER);
		label.setText(LicenseState.INSTANCE.getLimitedMessage(message));
	}

	/**
	 * Creates the contents for a limited view of the product.
	 * 
	 * @param container
	 *            - the container that should have the limited information in
	 *            it.
	 * @param productId
	 *            the ID of the product
	 */
	public void createLimitedViewComposite(Composite container, int productId) {
		LicenseState.INSTANCE.createLimitedViewComposite(container, productId);
	}

	/**
	 * Same as createLimitedViewComposite(container, productId); the message is
	 * not used.
	 */
	public void createLimitedViewComposite(Composite container, String message,
			int productId) {
		LicenseState.INSTANCE.createLimitedViewComposite(container, productId);
	}

	/**
	 * Same as createLimitedViewComposite(container, productId); the message
	 * and the feature are not used.
	 */
	public void createLimitedViewComposite(Composite container, String message,
			int productId, int feature) {
		LicenseState.INSTANCE.createLimitedViewComposite(container, productId);
	}

	public void requestLicenseInformation(int productId) {
		LicenseState.INSTANCE.requestLicenseInformation(productId);
	}

	/**
	 * Add a listener to be notified when the licenses have been changed.
	 */
	public void addListener(Listener listener) {
		LicenseState.INSTANCE.addListener(listener);
	}

	/**
	 * Remove a listener from receiving notifications
	 */
	public void removeListener(Listener listener) {
		LicenseState.INSTANCE.removeListener(listener);
	}

	/**
	 * @return a String for the value of for given attribute, or null if unknown
	 *         or not applicable.
	 */
	public String getAttributeValue(int productId, int sku,
			String attributeName, boolean isCustomAttribute) {
		return LicenseState.INSTANCE.getAttributeValue(productId, sku,
				attributeName, isCustomAttribute);
	}

	public String getAttributeValue(int productId, String name,
			String attributeName, boolean isCustomAttribute) {
		int sku = LicenseState.INSTANCE.getSkuId(productId, name);
		// An unknown name yields null, the same as an unknown attribute.
		if (sku < 0) {
			return null;
		}
		return LicenseState.INSTANCE.getAttributeValue(productId, sku,
				attributeName, isCustomAttribute);
	}

	/**
	 * Gets the list of attribute names for the given product.
	 * 
	 * @param productId
	 *            - the product identifier to interrogate
	 * @param isCustomAttribute
	 *            - whether custom or standard attributes are requested
	 * @return the set of attributes that are relevant to the type requested.
	 */
	public String[] getAttributeNames(int productId, int sku,
			boolean isCustomAttribute) {
		return LicenseState.INSTANCE.getAttributeNames(productId, sku,
				isCustomAttribute);
	}

	public String[] getAttributeNames(int productId, String name,
			boolean isCustomAttribute) {
		int sku = LicenseState.INSTANCE.getSkuId(productId, name);
		// An unknown name yields null rather than an empty array.
		if (sku < 0) {
			return null;
		}
		return LicenseState.INSTANCE.getAttributeNames(productId, sku,
				isCustomAttribute);
	}

	/**
	 * Used to set an attribute on a product entry.
	 * 
	 * @param attributeName
	 *            the name of the attribute to set.
	 * @param value
	 *            - the value to be set on the attribute
	 */
	public void setAttribute(String attributeName, String value, int productId,
			int skuId) {
		LicenseState.INSTANCE.setAttribute(attributeName, value, productId,
				skuId);
	}

	public void setAttribute(String attributeName, String value, int productId,
			String name) {
		int sku = LicenseState.INSTANCE.getSkuId(productId, name);
		// An unknown name makes this a no-op, so the value is not stored.
		if (sku < 0) {
			return;
		}
		LicenseState.INSTANCE.setAttribute(attributeName, value, productId,
				sku);
	}

	/**
	 * Used to notify for changes of state in the product state.
	 */
	public static interface Listener {
		public void stateChanged();
	}
}
