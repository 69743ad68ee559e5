/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.c8;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Holds the licences imported from slips for one lock type and info folder. */
public class SanctLicenseManager {
	private final File licenseDir;
	private final List<Product> products = new ArrayList<Product>();
	private final List<IProductChangeListener> listeners = new ArrayList<IProductChangeListener>();

	public SanctLicenseManager(File licenseDir) {
		this.licenseDir = licenseDir;
	}

	/**
	 * Reads a slip and keeps its licence; one with the same product id, SKU id and random key is
	 * replaced.
	 * 
	 * @param notifyListeners whether the listeners are told of the import
	 * @param copyToLicenseDir whether the slip is copied into the license folder
	 */
	public void importSlip(File slip, boolean notifyListeners, boolean copyToLicenseDir) throws SanctException {
		Product product = new Product(slip);
		int event = IProductChangeListener.PRODUCT_ADDED;
		synchronized (products) {
			for (int i = 0; i < products.size(); i++) {
				Product old = products.get(i);
				if (old.getProductId() == product.getProductId() && old.getSkuId() == product.getSkuId()
						&& old.getRandomKey().equals(product.getRandomKey())) {
					products.remove(i);
					event = IProductChangeListener.PRODUCT_UPDATED;
					break;
				}
			}
			products.add(product);
		}
		if (copyToLicenseDir) {
			try {
				Files.copy(slip.toPath(), new File(licenseDir, slip.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new SanctException("Could not copy the slip " + slip + " to " + licenseDir, e);
			}
		}
		if (!notifyListeners)
			return;
		IProductChangeListener[] copy;
		synchronized (listeners) {
			copy = listeners.toArray(new IProductChangeListener[listeners.size()]);
		}
		SerialNumber serial = new SerialNumber(product.getProductId(), product.getSkuId());
		for (IProductChangeListener l : copy) {
			l.handleEvent(event, product);
			l.handleEvent(event, serial);
			l.handleEventSlipImported();
		}
	}

	public Product[] getProductInfoSet() {
		synchronized (products) {
			return products.toArray(new Product[products.size()]);
		}
	}

	/**
	 * The product's licences; with filtered set, only those that the product's licence filter
	 * accepts.
	 */
	public Product[] getProductInfoSet(int productId, boolean filtered) {
		ILicenseFilter filter = filtered ? ProductConfiguration.getInstance().getLicenseFilter(productId) : null;
		List<Product> result = new ArrayList<Product>();
		for (Product p : getProductInfoSet())
			if (p.getProductId() == productId && (filter == null || filter.accept(p)))
				result.add(p);
		return result.toArray(new Product[result.size()]);
	}

	public Product getProductInfo(int productId, int skuId) {
		for (Product p : getProductInfoSet())
			if (p.getProductId() == productId && p.getSkuId() == skuId)
				return p;
		return null;
	}

	/** The stand-in can verify no licence, so none is active. */
	public boolean isActive(Product product) {
		return false;
	}

	public void addListener(IProductChangeListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}
}
