/*
 * Tests the shared LicenseAgent.INSTANCE without a workbench, against fixture products whose ids
 * (100 to 600) pick the case under test. Helpers filter the agent's known platform products by
 * product id, keeping the agent's order, and find one by SKU name. The assertions cover discovery
 * order, attributes read and written by SKU id or SKU name, the refusal of every availability and
 * acquire query, release and check-in as seen in the log, listener calls, and licence filtering of
 * skuless products. Log output is checked through a PlatformLog opened in try-with-resources,
 * which scopes the entries that log.has searches.
 */
package com.tormevo.licenseagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.ProductConfiguration;
import com.tormevo.sanctuary.client.gateway.SlmKey;
import com.tormevo.sanctuary.client.gateway.model.SanctLicenseController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

/** The agent's jobs inside Equinox, headless, through LicenseAgent. */
public class LicenseAgentTest {

	/**
	 * One agent serves every test, so a test that adds a listener removes it again before it ends.
	 */
	private final LicenseAgent agent = LicenseAgent.INSTANCE;

	/**
	 * The agent's order is kept, so index checks such as products(100).get(1) depend on the
	 * discovery order.
	 */
	static List<PlatformProduct> products(int productId) {
		List<PlatformProduct> result = new ArrayList<PlatformProduct>();
		for (PlatformProduct p : LicenseAgent.INSTANCE.getAllKnownPlatformProducts())
			if (p.getProductId() == productId)
				result.add(p);
		return result;
	}

	/**
	 * Throws an AssertionError carrying the missing name rather than returning null, so a missing
	 * fixture fails the test right here.
	 */
	static PlatformProduct sku(int productId, String skuName) {
		for (PlatformProduct p : products(productId))
			if (p.getSkuName().equals(skuName))
				return p;
		throw new AssertionError(skuName);
	}

	static List<String> skuNames(int productId) {
		List<String> names = new ArrayList<String>();
		for (PlatformProduct p : products(productId))
			names.add(p.getSkuName());
		return names;
	}

	@Test
	public void discoveryGivesOneProductPerSlipInStartOrder() {
		// all expired: higher SKU first, then no exact date, then more days left
		assertEquals(Arrays.asList("Standard Long", "Standard", "Standard Dated", "Basic"), skuNames(100));
		// Index 1 of the list asserted above is the "Standard" SKU.
		PlatformProduct standard = products(100).get(1);
		assertEquals("Tests Product", standard.getFriendlyName());
		assertEquals("TP", standard.getShortName());
		assertTrue(standard.isFeatureEnabled(3));
		// A lookup by "Standard" is expected to give "Standard Long", which comes before
		// "Standard" in the order above; an unknown name gives null.
		assertEquals("Standard Long", agent.getProductForName(100, "Standard").getSkuName());
		assertNull(agent.getProductForName(100, "Nope"));
	}

	@Test
	public void attributesBySkuAndByName() {
		// Each accessor has one overload taking the SKU id (1) and one taking the SKU name
		// ("Basic") of the same licence.
		assertEquals("T", agent.getAttributeValue(100, 1, "Basic", true));
		assertEquals("Basic", agent.getAttributeValue(100, "Basic", "skuLabel", false));
		assertTrue(Arrays.asList(agent.getAttributeNames(100, 1, true)).contains("Basic"));
		assertTrue(Arrays.asList(agent.getAttributeNames(100, "Basic", false)).contains("randomKey"));
		agent.setAttribute("Note", "by sku", 100, 1);
		assertEquals("by sku", agent.getAttributeValue(100, 1, "Note", true));
		agent.setAttribute("Note", "by name", 100, "Basic");
		assertEquals("by name", agent.getAttributeValue(100, "Basic", "Note", true));

		// Writing through an unknown SKU name changes nothing: SKU 1 still reads "by name", which
		// also shows that SKU id 1 and the name "Basic" reach the same attributes.
		agent.setAttribute("Note", "unknown", 100, "Nope");
		assertEquals("by name", agent.getAttributeValue(100, 1, "Note", true));
		assertNull(agent.getAttributeValue(100, "Nope", "Note", true));
		assertNull(agent.getAttributeNames(100, "Nope", true));
	}

	@Test
	public void nothingIsAvailableBehindTheRefusingCheck() throws Exception {
		try (PlatformLog log = new PlatformLog()) {
			assertFalse(agent.isProductAvailable(100));
			assertFalse(agent.isLocalAvailable(100));
			assertFalse(agent.isSkuAvailable(100, 2));
			assertFalse(agent.isNameAvailable(100, "Basic"));
			assertFalse(agent.isFeatureAvailable(100, 1));
			// -1 stands for no available SKU, whether the candidates are given, null or empty.
			assertEquals(-1, agent.getBestAvailableSku(100, new int[] { 2, 1 }, true));
			assertEquals(-1, agent.getBestAvailableSku(100, null, false));
			assertEquals(-1, agent.getBestAvailableSku(100, new int[0], true));
			assertFalse(agent.acquire(100, 1));
			assertFalse(agent.acquire(100, "Basic"));
			assertTrue(log.has(IStatus.ERROR, "can't verify the licence of product 100"));
		}
	}

	@Test
	public void releaseChecksTheLicenceIn() throws Exception {
		try (PlatformLog log = new PlatformLog()) {
			// A query comes before the release, and the information request then writes the state
			// as an INFO line ending in "checked in".
			assertFalse(agent.isSkuAvailable(200, 1));
			agent.release(200, 1);
			agent.requestLicenseInformation(200);
			assertTrue(log.has(IStatus.INFO, "Release Lite: product 200, SKU 1, 0 days left, checked in"));

			assertFalse(agent.isNameAvailable(210, "Lite"));
			// Releasing an unknown SKU name leaves the licence checked out; only releasing "Lite"
			// checks it in.
			agent.release(210, "Nope");
			agent.requestLicenseInformation(210);
			assertTrue(log.has(IStatus.INFO, "Named Lite: product 210, SKU 1, term, 0 days left, checked out"));
			agent.release(210, "Lite");
			agent.requestLicenseInformation(210);
			assertTrue(log.has(IStatus.INFO, "Named Lite: product 210, SKU 1, term, 0 days left, checked in"));
		}
	}

	@Test
	public void licenceInformationReachesTheLog() throws Exception {
		try (PlatformLog log = new PlatformLog()) {
			agent.requestLicenseInformation(100);
			assertTrue(log.has(IStatus.INFO, "Tests Standard: product 100, SKU 2"));
			assertTrue(log.has(IStatus.INFO, "not licensed"));
		}
	}

	@Test
	public void listenersAreToldOfStateAndRefresh() throws Exception {
		AtomicInteger changes = new AtomicInteger();
		LicenseAgent.Listener listener = () -> changes.incrementAndGet();
		agent.addListener(listener);
		// Each query counts one change; after removal a query on another SKU adds none.
		agent.isSkuAvailable(600, 1);
		assertEquals(1, changes.get());
		agent.removeListener(listener);
		agent.isSkuAvailable(600, 2);
		assertEquals(1, changes.get());

		List<Product> refreshed = new ArrayList<Product>();
		LicenseState.RefreshListener refreshListener = product -> refreshed.add(product);
		LicenseState.INSTANCE.addRefreshListener(refreshListener);
		try {
			agent.isSkuAvailable(500, 1);
			// The manager for SlmKey(5, null) imports a newer slip for product 500; the refresh
			// listener then gets the product with label "After", and the known products show only
			// that SKU.
			SanctLicenseController.getInstance().getManager(new SlmKey(5, null))
					.importSlip(new File(TestProductProvider.dataDir(), "runtime/p500-after.slip"), true, false);
			assertEquals("After", refreshed.get(0).getSkuLabel());
			assertEquals(Arrays.asList("After"), skuNames(500));
		} finally {
			// Removed in finally so that later tests don't feed this list.
			LicenseState.INSTANCE.removeRefreshListener(refreshListener);
		}
	}

	@Test
	public void limitedMessageGoesToTheLogHeadless() throws Exception {
		try (PlatformLog log = new PlatformLog()) {
			// Without a workbench the limited message becomes an INFO log entry instead of a
			// dialog.
			agent.showLimitedMessage(100, "Charts");
			assertTrue(log.has(IStatus.INFO, "The feature \"Charts\" is not available with the current licence."));
		}
	}

	@Test
	public void skulessProductAnswersForItsBaseLicenceAndTheStoredSelection() throws Exception {
		assertTrue(ProductConfiguration.getInstance().isSkuless(300));
		// k300b is stored as selected: the other base licence k300a is filtered out
		assertEquals(Arrays.asList("Add-on", "Pro Edition"), skuNames(300));
		// The SKU name of the licence state follows the stored selection.
		assertEquals("Pro Edition", LicenseState.INSTANCE.getSkuName(300));
		// no stored selection: every licence of the product, until the default filter applies
		assertEquals(Arrays.asList("Extra", "Standard"), skuNames(400));
		// Clearing the product's filter and installing the default selection filter leaves only
		// k400a in the manager's filtered list for product 400.
		ProductConfiguration.getInstance().setLicenseFilter(400, null);
		ProductConfigurationProvider.setDefaultSelectionFilter();
		Product[] listed = SanctLicenseController.getInstance().getManager(new SlmKey(5, null))
				.getProductInfoSet(400, true);
		assertArrayEquals(new String[] { "k400a" }, Arrays.stream(listed).map(Product::getRandomKey).toArray());
	}
}
