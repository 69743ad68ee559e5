/*
 * Exercises the rules the licence agent's jobs rely on. It checks how a product's feature list and
 * base-licence flag are read, how WorkbenchUtil decides from a Require-Bundle header whether a
 * bundle requires the agent plug-in, and how ProductConfigurationProvider filters product records
 * by key and product ID. Bundles are dynamic proxies that answer only headers and identity, and
 * products come from LicenseAgentTest.sku. One test changes a product attribute and resets it in a
 * finally block, so the change does not outlive the test.
 */
package com.tormevo.licenseagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tormevo.sanctuary.c8.ILicenseFilter;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.ProductConfiguration;
import com.tormevo.sanctuary.client.gateway.SlmKey;
import com.tormevo.sanctuary.client.gateway.model.SanctLicenseController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** The rules that the jobs rest on. */
public class RulesTest {

	@Test
	public void featureListSkipsMalformedEntries() {
		// FeatureList=1,3, 7,x: " 7" is not trimmed and "x" is no number
		PlatformProduct standard = LicenseAgentTest.sku(100, "Standard");
		assertTrue(standard.isFeatureEnabled(1));
		assertTrue(standard.isFeatureEnabled(3));
		assertFalse(standard.isFeatureEnabled(7));
		// The Basic SKU of the same product has no feature 1, so feature lists are read per SKU.
		assertFalse(LicenseAgentTest.sku(100, "Basic").isFeatureEnabled(1));
	}

	@Test
	public void baseProductByHostSkuOrBaseLicenseKey() {
		// Product 300 reads its SKU from the Edition attribute; the Pro Edition record counts as a
		// base product without any baseLicense key.
		assertTrue(LicenseAgentTest.sku(300, "Pro Edition").isBaseProduct());
		PlatformProduct addOn = LicenseAgentTest.sku(300, "Add-on");
		assertFalse(addOn.isBaseProduct());
		try {
			addOn.setAttribute("baseLicense", "true");
			// Only the value yes marks a base licence, so true leaves the add-on as it was.
			assertFalse(addOn.isBaseProduct());
			addOn.setAttribute("baseLicense", "yes");
			assertTrue(addOn.isBaseProduct());
		} finally {
			// The attribute is set back to null even if an assertion fails, so later tests do not
			// see the changed flag.
			addOn.setAttribute("baseLicense", null);
		}
	}

	/**
	 * Builds a Bundle whose getHeaders returns a table holding only the given Require-Bundle
	 * value. equals and hashCode use object identity, so a List of visited bundles can find it,
	 * and every other method returns null.
	 */
	private static Bundle requiring(String requireBundle) {
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Require-Bundle", requireBundle);
		return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getHeaders":
						return headers;
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return null;
					}
				});
	}

	@Test
	public void licensedBundleRequiresThePlugin() {
		List<Bundle> visited = new ArrayList<Bundle>();
		// The header has two entries, and the version range's quoted comma must not split the
		// second one, which names the plug-in.
		assertTrue(WorkbenchUtil.isLicensedBundle(
				requiring("org.eclipse.core.runtime,com.tormevo.licenseagent;bundle-version=\"[1.0.0,2.0.0)\""), visited));
		// a quoted value naming the plug-in does not count, and its comma splits no entry
		assertFalse(WorkbenchUtil.isLicensedBundle(
				requiring("org.eclipse.core.runtime;x=\"com.tormevo.licenseagent,y\""), visited));
		// A null bundle is not licensed.
		assertFalse(WorkbenchUtil.isLicensedBundle(null, visited));
		Bundle seen = requiring("com.tormevo.licenseagent");
		visited.add(seen);
		// A bundle already in the visited list is rejected even though its header names the
		// plug-in.
		assertFalse(WorkbenchUtil.isLicensedBundle(seen, visited));
	}

	@Test
	public void selectionFilters() {
		// The product records come from the manager for key 5.
		List<Product> all = Arrays.asList(SanctLicenseController.getInstance().getManager(new SlmKey(5, null))
				.getProductInfoSet());
		List<Product> selected = ProductConfigurationProvider.getFilteredInfo(all,
				new ProductConfigurationProvider.SelectionFilter(new String[] { "k300a", "k400a" }, 300));
		// Of the keys k300a and k400a, only k300a survives with product ID 300, so a record must
		// match both a key and the product.
		assertEquals(1, selected.size());
		assertEquals("k300a", selected.get(0).getRandomKey());
		// An empty key list keeps nothing, not everything.
		assertTrue(ProductConfigurationProvider
				.getFilteredInfo(all, new ProductConfigurationProvider.SelectionFilter(new String[0], 300)).isEmpty());
		// A null filter returns the very same list object, unfiltered.
		assertSame(all, ProductConfigurationProvider.getFilteredInfo(all, null));

		// the default filter keeps a filter that is already set
		ILicenseFilter stored = ProductConfiguration.getInstance().getLicenseFilter(300);
		ProductConfigurationProvider.setDefaultSelectionFilter();
		assertSame(stored, ProductConfiguration.getInstance().getLicenseFilter(300));
	}
}
