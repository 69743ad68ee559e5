/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.gateway;

/** Closes and reopens the user interface of a licensed product. */
public interface ILicensingWorkbenchUiProvider {
	void shutdownWorkbench(Runnable doBefore);

	void activateUiElements(int productId, int sku);

	void deactivateUiElements(int productId, int sku);
}
