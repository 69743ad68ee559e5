/*
 * Supplies the test products to the Eclipse runtime as IProduct objects. Each ID in PRODUCT_IDS
 * becomes an anonymous product whose properties tell the agent where its licence data lies.
 * rootDir is the test bundle's data directory, resolved to a file path, and licenseLocation is p
 * followed by the ID. Unknown property keys return null.
 */
package com.tormevo.licenseagent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProductProvider;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Contributes the test products, as a product plug-in would. The slips of
 * product N lie in data/pN/license/ of the test fragment; 300 and 400 are
 * skuless (customAttributeName Edition).
 */
public class TestProductProvider implements IProductProvider {

	/**
	 * There are eleven product IDs; tests refer to them by these numbers, and each needs its own
	 * data folder.
	 */
	static final int[] PRODUCT_IDS = { 100, 200, 210, 300, 400, 500, 600, 700, 800, 810, 820 };

	public String getName() {
		return "Licence agent tests";
	}

	public IProduct[] getProducts() {
		IProduct[] products = new IProduct[PRODUCT_IDS.length];
		for (int i = 0; i < products.length; i++) {
			int id = PRODUCT_IDS[i];
			// Only 300 and 400 get a customAttributeName; every other product passes null and gets
			// no such key.
			products[i] = product(id, id == 300 || id == 400 ? "Edition" : null);
		}
		return products;
	}

	/**
	 * Finds the data entry in the test bundle and converts it with FileLocator.toFileURL so that
	 * it has a usable file path. An IOException is rethrown unchecked, which fails the caller.
	 */
	static File dataDir() {
		Bundle bundle = FrameworkUtil.getBundle(TestProductProvider.class);
		try {
			return new File(FileLocator.toFileURL(FileLocator.find(bundle, new Path("data"), null)).getPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * For ID 300 the properties are productID "300", licenseLocation "p300", rootDir set to the
	 * data path, licenseFriendlyName "Test Product 300" and customAttributeName "Edition".
	 */
	private static IProduct product(final int id, String customAttributeName) {
		final Map<String, String> props = new HashMap<String, String>();
		props.put("productID", String.valueOf(id));
		props.put("licenseLocation", "p" + id);
		// dataDir is resolved again for each product.
		props.put("rootDir", dataDir().getPath());
		props.put("licenseFriendlyName", "Test Product " + id);
		if (customAttributeName != null)
			props.put("customAttributeName", customAttributeName);
		// The product has no application or description, and its defining bundle is the test
		// bundle.
		return new IProduct() {
			public String getApplication() {
				return null;
			}

			public String getName() {
				return "Test Product " + id;
			}

			public String getDescription() {
				return null;
			}

			public String getId() {
				return "com.tormevo.licenseagent.tests.product" + id;
			}

			public String getProperty(String key) {
				return props.get(key);
			}

			public Bundle getDefiningBundle() {
				return FrameworkUtil.getBundle(TestProductProvider.class);
			}
		};
	}
}
