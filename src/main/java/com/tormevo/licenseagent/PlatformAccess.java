/*
 * Collects the products offered by every provider registered on the Eclipse products extension
 * point, turns them into platform products and sorts them so the best one to start with comes
 * first. The singleton INSTANCE runs init(true) when it is constructed, which also loads product
 * configuration and the saved selection. refresh() reruns init(false), which skips that
 * configuration step. The flag reads false while init runs and true once it completes, and the
 * license event callbacks do nothing.
 */
package com.tormevo.licenseagent;

import com.tormevo.sanctuary.c8.IProductChangeListener;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.client.gateway.SlmKey;
import com.tormevo.sanctuary.client.gateway.model.SanctLicenseController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProductProvider;
import org.eclipse.core.runtime.Platform;

/**
 * PlatformAccess gathers the licensable products declared through the
 * "org.eclipse.core.runtime.products" extension point, keeps them sorted by
 * how suitable they are to start with, and listens to all license managers.
 */
public final class PlatformAccess implements IProductChangeListener {
	/**
	 * Reset at the start of every init, so it stays false if init throws partway.
	 */
	private boolean initialized;
	static private class PlatformProductComparator implements Comparator<PlatformProduct> {
		public int compare(PlatformProduct pp1, PlatformProduct pp2) {
			// Identical references return 0 before scoring, which avoids the license manager
			// lookups that getScore makes.
			if (pp1 == pp2)
				return 0;
			//sort ones which can start up
			int p1Score = getScore(pp1);
			int p2Score = getScore(pp2);
			// A lower score sorts first, so an enterprise product scoring 1 against a temporary
			// one scoring 5 gives -4 and the enterprise product leads.
			if (p1Score != p2Score)
				return p1Score - p2Score;
			// With SKU ids 7 and 3 the result is 3 - 7 = -4, so the product with id 7 comes first.
			if (pp1.getSkuId() != pp2.getSkuId())
				//if sku has different ids, then sort ids highest in front
				return pp2.getSkuId() - pp1.getSkuId();
			//products without an exact enterprise date come first
			if (pp1.getProduct().isEnterpriseInfoExactDate() && !pp2.getProduct().isEnterpriseInfoExactDate())
				return 1;
			// Paired with the check above so the ordering is symmetric; when both flags match, the
			// comparison falls through to remaining days.
			if (!pp1.getProduct().isEnterpriseInfoExactDate() && pp2.getProduct().isEnterpriseInfoExactDate())
				return -1;
			//ones with biggest remaining day
			return pp2.getRemainingDays() - pp1.getRemainingDays();
		}
		//rules for scoring how to start (lower sorts first)
		//1 = enterprise info, license type other than 1
		//2 = enterprise info, license type 1
		//3 = no enterprise info, not trial
		//4 = no enterprise info, trial
		//5 = temporary
		//Integer.MAX_VALUE - 1 = temporary and naggy
		//Integer.MAX_VALUE = expired
		private int getScore(PlatformProduct product) {
			// Expiry is tested first, so an expired temporary or naggy product still gets the
			// highest score and sorts last.
			if (isExpired(product))
				return Integer.MAX_VALUE;
			else if (product.getProduct().isTemporary() && product.getProduct().isNaggy())
				return Integer.MAX_VALUE -1;
			else if (product.getProduct().isTemporary())
				return 5;
			else if (!product.getProduct().isEnterpriseInfo()) {
				if (product.isTrial())
					return 4;
				return 3;
			}
			else {
				if (product.getProduct().getLicenseType() == 1)
					return 2;
				return 1;
			}
		}
		private boolean isExpired(PlatformProduct pProduct) {
			SanctLicenseController c;
			try {
				// If the controller lookup fails, the product is treated as expired and pushed to
				// the end of the order.
				c = PlatformProduct.getController(pProduct);
			} catch (SanctException e) {
				SanctuaryPlugin.error("isExpired() - Exception caught", e);
				return true;
			}
			
			// The manager is chosen by a key built from the product's lock type, custom lock and
			// info directory, and the product counts as expired when that manager reports it
			// inactive.
			SanctLicenseManager mgr = c.getManager(new SlmKey(pProduct.getLockType(), pProduct.getCustomLock(), pProduct.getInfoDir()));
			return !mgr.isActive(pProduct.getProduct());
		}
	}
	private PlatformAccess() {
		// Runs the full configuration load when the class initializes INSTANCE.
		init(true);
	}
	public static PlatformAccess INSTANCE = new PlatformAccess();
	private PlatformProduct[] myProducts;
	
	private void init(boolean reloadConfig) {
		initialized = false;
		SanctuaryPlugin.debug("gathering feature loaders...");
		List<InternalExtensionElement> elements = getExtensionElements();
		// Configuration, default slips, preference selection and the default filter are set up
		// only on the first init, and refresh() leaves them as they are.
		if (reloadConfig) {
			ProductConfigurationProvider.initProductConfiguration(elements);
			PlatformProduct.manuallyImportedDefaultSlips(elements);
			ProductConfigurationProvider.loadSelectionFromPreferences();
			ProductConfigurationProvider.setDefaultSelectionFilter();
		}
		List<PlatformProduct> productList = PlatformProduct.getPlatformProducts(elements);
		Collections.sort(productList, new PlatformProductComparator());
		// The array is replaced as a whole, so arrays already returned by getProducts keep their
		// old contents and order.
		myProducts = productList.toArray(new PlatformProduct[productList.size()]);
		// When the controller returns null, no listeners are registered.
		SanctLicenseManager[] mgrs = SanctLicenseController.getInstance().getManagers();
		if (mgrs != null)
			for (SanctLicenseManager mgr : mgrs) {
				mgr.addListener(this);
			}
		initialized = true;
	}
	static class InternalExtensionElement {
		IProduct product;
		String extensionNamespaceId;
		public InternalExtensionElement(IProduct product, String namespaceIdentifier) {
			this.product = product;
			this.extensionNamespaceId = namespaceIdentifier;
		}
	}
	List<InternalExtensionElement> getExtensionElements() {
		List<InternalExtensionElement> elements = new ArrayList<InternalExtensionElement>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint("org.eclipse.core.runtime", "products");
		for (IExtension extension : point.getExtensions()) {
			SanctuaryPlugin.debug("handling " + extension.getUniqueIdentifier());
			elements.addAll(getExtensionElements(extension));
		}
		return elements;
	}
	private List<InternalExtensionElement> getExtensionElements(IExtension extension) {
		List<InternalExtensionElement> elements = new ArrayList<InternalExtensionElement>();
		IConfigurationElement[] configElements = extension.getConfigurationElements();
		for (int i = 0; i < configElements.length; i++) {
			// Only provider elements are expanded, by instantiating the class named in their run
			// attribute; product elements are skipped quietly and any other element name is logged
			// as an error.
			if ("provider".equals(configElements[i].getName())) {
				try {
					IProductProvider provider = (IProductProvider) configElements[i].createExecutableExtension("run");
					for (IProduct product : provider.getProducts()) {
						elements.add(new InternalExtensionElement(product, extension.getNamespaceIdentifier()));
					}
				} catch (CoreException e) {
					e.printStackTrace();
					SanctuaryPlugin.error("Exception caught handling " + extension.getUniqueIdentifier());
				}
				
			} else if (!"product".equals(configElements[i].getName())) {
				SanctuaryPlugin.error("Unknown product declaration type (" + configElements[i].getName() + ")");
			}
		}
		return elements;
	}
	
	public void refresh() {
		init(false);
	}
	public boolean isInitialized() {
		return initialized;
	}
	/**
	 * Returns the internal array, sorted best-first by PlatformProductComparator.
	 */
	public PlatformProduct[] getProducts() {
		return myProducts;
	}
	/**
	 * License events are ignored here, so the product list changes only when refresh() is called.
	 */
	@Override
	public void handleEvent(int event, Product product) {}
	@Override
	public void handleEvent(int event, SerialNumber serial) {}
	@Override
	public void handleEventSlipImported() {
	}
}
