/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.gateway.model;

import com.tormevo.sanctuary.c8.ILicenseFilter;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.ProductConfiguration;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.client.gateway.SlmKey;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Starts and keeps the licence managers, one per SlmKey. */
public class SanctLicenseController {
	private static final SanctLicenseController INSTANCE = new SanctLicenseController();

	private final Map<SlmKey, SanctLicenseManager> managers = new LinkedHashMap<SlmKey, SanctLicenseManager>();

	public static SanctLicenseController getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates the manager for SlmKey(lockType, null) over the license folder.
	 * 
	 * @param applicationName the caller's name, null for none
	 */
	public synchronized void start(String applicationName, File rootDir, File licenseDir, int lockType)
			throws SanctException {
		if (licenseDir == null || !licenseDir.isDirectory())
			throw new SanctException("The license folder " + licenseDir + " does not exist");
		managers.put(new SlmKey(lockType, null), new SanctLicenseManager(licenseDir));
	}

	public synchronized boolean isInitialized(SlmKey key) {
		return managers.containsKey(key);
	}

	public synchronized SanctLicenseManager getManager(SlmKey key) {
		return managers.get(key);
	}

	/** Null before any manager was started. */
	public synchronized SanctLicenseManager[] getManagers() {
		if (managers.isEmpty())
			return null;
		return managers.values().toArray(new SanctLicenseManager[managers.size()]);
	}

	/** Per product id, the licences of all managers that the product's licence filter accepts. */
	public Map<Integer, List<Product>> getFilteredLicenses() {
		Map<Integer, List<Product>> result = new HashMap<Integer, List<Product>>();
		for (Product p : getAllLicenses()) {
			ILicenseFilter filter = ProductConfiguration.getInstance().getLicenseFilter(p.getProductId());
			if (filter == null || filter.accept(p))
				result.computeIfAbsent(p.getProductId(), k -> new ArrayList<Product>()).add(p);
		}
		return result;
	}

	/** The product's licences that have no baseLicense custom value. */
	public List<Product> getAdditionalLicenses(int productId) {
		List<Product> result = new ArrayList<Product>();
		for (Product p : getAllLicenses())
			if (p.getProductId() == productId && p.getCustomAttributeValue("baseLicense") == null)
				result.add(p);
		return result;
	}

	public List<String> getRndKeys(List<Product> products) {
		List<String> keys = new ArrayList<String>();
		for (Product p : products)
			keys.add(p.getRandomKey());
		return keys;
	}

	private List<Product> getAllLicenses() {
		List<Product> all = new ArrayList<Product>();
		SanctLicenseManager[] mgrs = getManagers();
		if (mgrs != null)
			for (SanctLicenseManager m : mgrs)
				for (Product p : m.getProductInfoSet())
					all.add(p);
		return all;
	}
}
