package com.tormevo.licenseagent;

import com.tormevo.sanctuary.client.gateway.ILicensingWorkbenchUiProvider;

import org.eclipse.ui.PlatformUI;

public class LicensingWorkbenchUiProvider implements
		ILicensingWorkbenchUiProvider {

	/**
	 * Linear search matching both product and SKU. Returns null when no pair matches.
	 */
	private PlatformProduct getPlatformProduct(int productId, int sku) {
		PlatformProduct products[] = PlatformAccess.INSTANCE.getProducts();
		for (int i = 0; i < products.length; i++) {
			PlatformProduct product = products[i];
			if (product.getProductId() == productId && product.getSkuId() == sku)
				return product;
		}
		return null;
	}

	/**
	 * Empty method: doBefore is never run.
	 */
	public void shutdownWorkbench(Runnable doBefore) {
	}

	/**
	 * Reopens the user interface elements of the given product on the UI
	 * thread.
	 */
	public void activateUiElements(int productId, int sku) {
		final PlatformProduct product = getPlatformProduct(productId, sku);
		// For an unknown product and SKU pair there is nothing to reopen.
		if (product == null)
			return;
		WorkbenchUtil.safeUiExec(null, new Runnable() {
			public void run() {
				WorkbenchUtil.reopenUserInterfaceElements(product);
			}
		});
	}

	/**
	 * Closes the user interface elements of the given product on the UI
	 * thread, if the workbench is running.
	 */
	public void deactivateUiElements(int productId, int sku) {
		// Closing is skipped when the workbench is not running; activateUiElements has no such
		// check.
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final PlatformProduct product = getPlatformProduct(productId, sku);
		if (product == null)
			return;

		WorkbenchUtil.safeUiExec(null, new Runnable() {
			public void run() {
				WorkbenchUtil.closeUserInterfaceElements(product);
			}
		});
	}
}
