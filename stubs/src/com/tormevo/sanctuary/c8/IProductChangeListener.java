/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.c8;

public interface IProductChangeListener {
	/** A licence of a product (or a SKU of it) not held before was imported. */
	int PRODUCT_ADDED = 1;
	/** An imported licence replaced one with the same product id, SKU id and random key. */
	int PRODUCT_UPDATED = 2;

	void handleEvent(int event, Product product);

	void handleEvent(int event, SerialNumber serial);

	void handleEventSlipImported();
}
