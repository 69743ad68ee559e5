/*
 * Gives the platform a single product for the example application, and its properties carry the
 * licensing data: product id 900, the licence location, a friendly name and the bundle's root
 * folder as a file path. Each call to getProducts builds a fresh property map and product.
 */
package com.tormevo.licenseagent.example;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProductProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Contributes the example's licensed product; its slips lie in
 * root/licensing/license/ of this bundle.
 */
public class ExampleProductProvider implements IProductProvider {

	public static final int PRODUCT_ID = 900;

	public String getName() {
		return "Licence Agent Example";
	}

	public IProduct[] getProducts() {
		final Bundle bundle = FrameworkUtil.getBundle(ExampleProductProvider.class);
		final Map<String, String> properties = new HashMap<String, String>();
		// Properties hold only strings, so the id is stored as "900".
		properties.put("productID", String.valueOf(PRODUCT_ID));
		properties.put("licenseLocation", "licensing");
		properties.put("licenseFriendlyName", "Example Product");
		try {
			// toFileURL turns the bundle entry into a file: URL, extracting it to disk when the
			// bundle is a jar, so that getPath gives a file-system path.
			properties.put("rootDir", FileLocator.toFileURL(bundle.getEntry("root/")).getPath());
		} catch (IOException e) {
			// getProducts can't declare IOException, so the failure is rethrown unchecked.
			throw new IllegalStateException("The example's slips can't be found", e);
		}
		return new IProduct[] { new IProduct() {
			public String getApplication() {
				return "com.tormevo.licenseagent.example.application";
			}

			public String getName() {
				return "Licence Agent Example";
			}

			public String getDescription() {
				return "An example product licensed through the licence agent";
			}

			public String getId() {
				return "com.tormevo.licenseagent.example.product";
			}

			// Only the four keys put above give a value; any other key gives null.
			public String getProperty(String key) {
				return properties.get(key);
			}

			public Bundle getDefiningBundle() {
				return bundle;
			}
		} };
	}
}
