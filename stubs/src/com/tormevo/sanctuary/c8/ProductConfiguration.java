/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.c8;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Platform;

/** The configured products (grouped by product id) and the licence filter of each. */
public class ProductConfiguration {
	private static final ProductConfiguration INSTANCE = new ProductConfiguration();

	private final Map<Integer, List<IProductConfigurationItem>> configurations = new ConcurrentHashMap<Integer, List<IProductConfigurationItem>>();
	private final Map<Integer, ILicenseFilter> filters = new ConcurrentHashMap<Integer, ILicenseFilter>();

	public static ProductConfiguration getInstance() {
		return INSTANCE;
	}

	/**
	 * The random key of the licence selected for the product: the preference
	 * "selectedLicense.&lt;productId&gt;" of this bundle, or null when unset.
	 */
	public static String getStoredRndKey(int productId) {
		return Platform.getPreferencesService().getString("com.tormevo.sanctuary",
				"selectedLicense." + productId, null, null);
	}

	public void setConfiguration(int productId, List<IProductConfigurationItem> items) {
		configurations.put(productId, items);
	}

	public Map<Integer, List<IProductConfigurationItem>> getConfigurations() {
		return configurations;
	}

	public List<IProductConfigurationItem> getConfigurations(int productId) {
		return configurations.get(productId);
	}

	public boolean isSkuless(int productId) {
		List<IProductConfigurationItem> items = configurations.get(productId);
		if (items != null)
			for (IProductConfigurationItem item : items)
				if (item.isSkuless())
					return true;
		return false;
	}

	/** A null filter removes the product's filter. */
	public void setLicenseFilter(int productId, ILicenseFilter filter) {
		if (filter == null)
			filters.remove(productId);
		else
			filters.put(productId, filter);
	}

	public ILicenseFilter getLicenseFilter(int productId) {
		return filters.get(productId);
	}
}
