/*
 * Builds per-product license configuration from installed extensions, then chooses which license
 * filter ProductConfiguration applies to each configured product id. initProductConfiguration
 * groups one item per extension under its productID and registers the groups.
 * loadSelectionFromPreferences and setDefaultSelectionFilter then work over the ids registered
 * there, with setDefaultSelectionFilter leaving alone any product that already has a filter. The
 * shouldDisplayLicenseSelection overloads compare the licenses that managers report against the
 * same configuration to decide whether there is more than one license to pick from. The nested
 * filters hold the matching rules: by product id, by stored random keys, or by the presence of
 * custom attributes.
 */
package com.tormevo.licenseagent;

import com.tormevo.sanctuary.c8.ILicenseFilter;
import com.tormevo.sanctuary.c8.IProductConfigurationItem;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.ProductConfiguration;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.client.gateway.model.SanctLicenseController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProductConfigurationProvider {
	
	/**
	 * Immutable configuration item built from one extension's properties; only the values kept in
	 * fields are exposed through the getters.
	 */
	private static class ProductConfigurationImpl implements IProductConfigurationItem {

		private final String customAttributeName;
		private final String displayName;
		private final int productId;
		private final boolean isSkuless;
		private final boolean isMandatory;
		
		public ProductConfigurationImpl(String customAttributeName, String displayName, int productId, int skuId, boolean isMandatory) {
			this.customAttributeName = customAttributeName;
			this.displayName = displayName;
			this.productId = productId;
			this.isMandatory = isMandatory;
			// isSkuless is true exactly when a non-blank custom attribute name was given: "
			// baseLicense" gives true, while null or "  " gives false.
			this.isSkuless = customAttributeName != null && customAttributeName.trim().length() > 0;
		}

		public String getCustomAttributeName() {
			return customAttributeName;
		}

		public String getDisplayName() {
			return displayName;
		}

		public int getProductId() {
			return productId;
		}
		
		public boolean isSkuless() {
			return isSkuless;
		}
		
		public boolean isMandatory() {
			return isMandatory;
		}
	}
	
	
	/**
	 * Turns each extension into one item, collects the items in a map keyed by productID, and
	 * hands each list to ProductConfiguration only after the loop, so two extensions with the same
	 * productID end up in one list. An extension whose properties throw a RuntimeException is
	 * logged and skipped, and the remaining extensions are still processed.
	 */
	static void initProductConfiguration(List<PlatformAccess.InternalExtensionElement> sanctInstalledProducts) {
		Map<Integer, List<IProductConfigurationItem>> configs = new ConcurrentHashMap<Integer, List<IProductConfigurationItem>>();
		Iterator<PlatformAccess.InternalExtensionElement> itr = sanctInstalledProducts.iterator();
		while (itr.hasNext()) {
			PlatformAccess.InternalExtensionElement extension = itr.next();
			try {
				// populate config items(product's sku-s)
				String customAttributeName = extension.product.getProperty("customAttributeName");
				String friendlyName = extension.product.getProperty("licenseFriendlyName");
				
				String skuIdStr =  extension.product.getProperty("skuID");
				
				// A null or non-numeric productID makes parseInt throw NumberFormatException,
				// which the outer catch logs before skipping this extension.
				int productId = Integer.parseInt(extension.product.getProperty("productID"));
				
				// Stays -1 when skuID is absent or not a number.
				int skuId = -1;
				if (skuIdStr != null) {
					 try {
						 skuId = Integer.parseInt(skuIdStr);
					 } catch (NumberFormatException e) {
						 //don't deal with a malformed sku
					 }
				}
				 
				// Boolean.valueOf yields false for null and for any text other than "true",
				// ignoring case.
				boolean isMandatory =  Boolean.valueOf(extension.product.getProperty("licenseMandatory"));
				// configurations are grouped by product id
				List<IProductConfigurationItem> productConfigList = configs.get(productId);
				if(productConfigList == null) {
					productConfigList = new ArrayList<IProductConfigurationItem>();
					configs.put(productId, productConfigList);
				}
				productConfigList.add(new ProductConfigurationImpl(customAttributeName, friendlyName, productId, skuId, isMandatory));
			} catch (RuntimeException e) {
				SanctuaryPlugin.error("Error reading product configuration for " + extension.product.getName(), e);
			}
		}
		for (Integer prodId : configs.keySet()) {
			ProductConfiguration.getInstance().setConfiguration(prodId, configs.get(prodId));
		}
	}
	
	/**
	 * Restores each configured product's filter from its stored random key. If the key still names
	 * a license that some manager reports, a SelectionFilter on that key is installed; for skuless
	 * products the additional licenses' keys are added to it. With no stored key, or a key that no
	 * longer matches, the product falls back to a ProductIdSelectionFilter that accepts every
	 * license with that id.
	 */
	static void loadSelectionFromPreferences() {
		Set<Integer> prodIds = ProductConfiguration.getInstance().getConfigurations().keySet();
		if(prodIds.isEmpty()) {
			 return; // no product configured
		}
		for(Integer prodId : prodIds) {
			boolean rndKeyFound = true;
			//get the stored rnd key(license) for this product
			String rndKey = ProductConfiguration.getStoredRndKey(prodId);
			if (rndKey == null) {
				//we don't have a stored license
				 rndKeyFound = false;
			} else {
				//we do have a stored license random key => is that license still present?
				boolean exists = licenseExists(prodId, rndKey);
				if (exists) {
					if (!ProductConfiguration.getInstance().isSkuless(prodId)) {
						ProductConfiguration.getInstance().setLicenseFilter(prodId, new SelectionFilter(new String[]{rndKey}, prodId));
					} else {
						//the product doesn't have sku-s
						
						//add any additional(ie not the "main" one) licenses into the new filter
						List<String> addRndKeys = 
							SanctLicenseController.getInstance().
								getRndKeys(SanctLicenseController.getInstance().getAdditionalLicenses(prodId));
						
						// The stored main key is added so the filter accepts it together with the
						// additional licenses.
						addRndKeys.add(rndKey);
						
						ProductConfiguration.getInstance().setLicenseFilter(prodId,
								new SelectionFilter(
									addRndKeys.toArray(new String[addRndKeys.size()]), prodId)
						);
					}
				} else {
					rndKeyFound = false;
				}
			} 
			if(!rndKeyFound) { // fall back to filtering by product id only
				 ProductConfiguration.getInstance().setLicenseFilter(prodId, new ProductIdSelectionFilter(prodId));
			}
		}
	}
	
	//looks for a manager that hosts the randomKey/prodID
	private static boolean licenseExists(int productId, String rndKey) {
		// Returns true only when some manager lists a product with this id whose random key equals
		// rndKey; no managers, or managers with empty product sets, count as not found.
		SanctLicenseManager[] mgrs = SanctLicenseController.getInstance().getManagers();
		if(mgrs == null || mgrs.length == 0) {
			return false;
		}
		for(SanctLicenseManager mgr : mgrs) {
			Product[] prods = mgr.getProductInfoSet();
			if (prods == null || prods.length == 0) {
				continue;
			}
			for (Product p : prods) {
				if (p.getProductId() == productId) {
					
					if (p.getRandomKey().equals(rndKey)) {
						return true;
					}
				}
			}
			
		}
		return false;
	}
	
	/**
	 * displayWaitDlg selects the source. True uses freshly computed active licenses and ignores
	 * existing filters; false uses the controller's filtered licenses and skips skuless products
	 * that already carry a SelectionFilter. Returns true at the first configured product that has
	 * more than one candidate.
	 */
	static boolean shouldDisplayLicenseSelection(boolean displayWaitDlg) {
		Map<Integer, List<Product>> filteredMap = displayWaitDlg ? getActiveLicenses() : SanctLicenseController.getInstance().getFilteredLicenses();
		if(filteredMap == null || filteredMap.size() == 0) {
			return false;
		}
		Set<Integer> prodIds = ProductConfiguration.getInstance().getConfigurations().keySet();
		
		for(Integer prodId : prodIds) {
			List<Product> list = filteredMap.get(prodId);
			if(list == null) {
				continue;
			}
			//get the list of sku-s for this product
			List<IProductConfigurationItem> items = ProductConfiguration.getInstance().getConfigurations(prodId.intValue());
			if (items == null || items.size() == 0) {
				continue;
			}
			//for skuless products a selection is needed when more than one base license is present
			if(ProductConfiguration.getInstance().isSkuless(prodId)) {
				//check if a selection has already been made for this product
				if (!displayWaitDlg) {
					ILicenseFilter existingFilter = ProductConfiguration.getInstance().getLicenseFilter(prodId);
					if (existingFilter instanceof SelectionFilter) {
						//a selection has already been made
						continue;
					}
				}
				
				// For skuless products, the candidates are licenses of this id that carry a
				// baseLicense attribute; two or more means a choice is needed.
				List<Product> prodlist = getFilteredInfo(list, new CustomAttributeFilter(prodId, "baseLicense"));
				if (prodlist.size() > 1) {
					return true;
				}
			} else {//a product that has sku-s defined
				
				if (filteredByRandomKey(list) > 1) {
					return true;
					
				}
			}
		}
		return false;
	}
	
	/**
	 * Counts ordered pairs of distinct entries whose random keys differ, so each differing pair
	 * adds 2: keys A, A, B give 4, and A, A give 0. A result above 1 therefore means at least two
	 * different keys.
	 */
	private static int filteredByRandomKey(List<Product> list) {
		int rValue = 0;
		if(list == null || list.size() == 0) {
			return rValue;
		}
		
		for(Product p1 : list) {
			for (Product p2 : list) {
				if(p1 != p2 && !p1.getRandomKey().equals(p2.getRandomKey())) {
					rValue = rValue + 1;
				}
			}
		}
		return rValue; 
	}
	
	
	/**
	 * Makes the same decision as the boolean overload for a single product, always using active
	 * licenses and never consulting an existing filter.
	 */
	static boolean shouldDisplayLicenseSelection(int productId) {
		Map<Integer, List<Product>> filteredMap = getActiveLicenses();
		if(filteredMap == null || filteredMap.size() == 0) {
			return false;
		}
		
		List<Product> list = filteredMap.get(productId);
		if (list == null || list.size() ==  0) {
			return false;
		}
		//get the list of sku-s for this product
		List<IProductConfigurationItem> items = ProductConfiguration.getInstance().getConfigurations(productId);
		if(items == null || items.size() == 0) {
			return false;
		}
		
		boolean dlgRequired = false;
		//for skuless products a selection is needed when more than one base license is present
		if(ProductConfiguration.getInstance().isSkuless(productId)) {
			List<Product> prodlist = getFilteredInfo(list, new CustomAttributeFilter(productId, "baseLicense"));
			if (prodlist.size() > 1) {
				dlgRequired = true;
			} 
		} else if(filteredByRandomKey(list) > 1) {
			dlgRequired = true;
		}
		return dlgRequired;
	}
	
	/**
	 * Groups the products that each manager reports as active by product id, skipping null
	 * entries. Returns null rather than an empty map when there are no managers, and callers check
	 * for that.
	 */
	static Map<Integer, List<Product>> getActiveLicenses() {
		Map<Integer, List<Product>> map = new HashMap<Integer, List<Product>>();
		SanctLicenseManager[] managers = SanctLicenseController.getInstance().getManagers();
		if(managers == null || managers.length == 0) {
			return null;
		}
		for (int i = 0; i < managers.length; i++) {
			SanctLicenseManager manager = managers[i];
			Product []infos = manager.getProductInfoSet();
			if(infos == null || infos.length <= 0) {
				continue;
			}
			for (Product p : infos) {
				if(p == null ) {
					continue;
				}
				List<Product> list = map.get(p.getProductId());
				
				if(list == null) {
					list = new ArrayList<Product>();
				}
				if (manager.isActive(p)) {
					list.add(p);
					// Putting the list back on each add also registers a list newly created above;
					// an id whose products are all inactive never gets an entry.
					map.put(p.getProductId(), list);
				}
			}
		}
		return map;
	}
	
	/**
	 * Gives skuless products that have items but no filter yet a DefaultSelectionFilter over all
	 * their custom attribute names. Products that already have a filter, such as one set by
	 * loadSelectionFromPreferences, and products with skus are left unchanged.
	 */
	static void setDefaultSelectionFilter() {
		Map<Integer, List<IProductConfigurationItem>> configs = ProductConfiguration.getInstance().getConfigurations();
		Set<Integer> prodIds = configs.keySet();
		if(prodIds.isEmpty()) {
			 return; // no product configured
		}
		for(Integer prodId : prodIds) {
			List<IProductConfigurationItem> list = configs.get(prodId);
			if ((list == null || list.size() == 0) 
				 || ProductConfiguration.getInstance().getLicenseFilter(prodId) != null) 
			{
				continue;
			}
			if(ProductConfiguration.getInstance().isSkuless(prodId)) {
				ProductConfiguration.getInstance().setLicenseFilter(prodId, new DefaultSelectionFilter(prodId, getCustomAttributeNames(prodId)));
			}
		}
	}
	
	/**
	 * Collects each item's custom attribute name in list order, keeping null names; returns null
	 * when the product has no items.
	 */
	private static String[] getCustomAttributeNames(int prodId) {
		List <IProductConfigurationItem> items = ProductConfiguration.getInstance().getConfigurations().get(prodId);
		if (items == null || items.size() == 0) {
			return null;
		}
		String[] result = new String[items.size()];
		int i = -1;
		for(IProductConfigurationItem item : items) {
			result[++i] = item.getCustomAttributeName();
		}
		return result;
		
	}
	/**
	 * Accepts a product only when its id matches and its random key equals one of the given keys;
	 * a null or empty key array accepts nothing.
	 */
	public static final class SelectionFilter implements ILicenseFilter {

		private String[] rndKeys;
		private int productId;
		
		public SelectionFilter(String []rndKeys, int productId) {
			this.rndKeys = rndKeys;
			this.productId = productId;
		}
		@Override
		public boolean accept(Product product) {
			boolean rValue = false;
			if(product == null || productId != product.getProductId()) {
				return rValue;
			}
			if(rndKeys == null || rndKeys.length == 0) {
				return rValue;
			}
			for(String rndKey : rndKeys) {
				if (rndKey.equals(product.getRandomKey())) {
					rValue = true;
					break;
				}
			}
			return rValue;
		}
		
	}
	/**
	 * Returns the input list itself when filter is null. Otherwise returns a new list of the
	 * accepted products in input order, which is empty for null or empty input.
	 */
	public static List<Product> getFilteredInfo(List<Product> all, ILicenseFilter filter) {
		List<Product> list = new ArrayList<Product>(5);
		if (filter == null) {
			return all;
		}
		if (all == null || all.size() == 0) {
			return list;
		}
		for (int i = 0; all != null && i < all.size(); i++) {
			Product product = all.get(i);
			if (filter.accept(product)) {
				list.add(product);
			}
		}
		return list;
	}
	
	/**
	 * Accepts products of the given id that have any non-null value for the named attribute; the
	 * value itself is not examined.
	 */
	private final static class CustomAttributeFilter implements ILicenseFilter {
		private String customAttrName;
		private int productId;
		
		public CustomAttributeFilter(int productId, String customAttributeName) {
			this.productId = productId;
			customAttrName = customAttributeName;
		}

		@Override
		public boolean accept(Product product) {
			boolean rValue = false;
			if (product == null) {
				return rValue;
			}
			if (product.getProductId() != productId) {
				return rValue;
			}
			String rValueStr = product.getCustomAttributeValue(customAttrName);
			rValue = rValueStr != null;
			return rValue;
		}
		
	}
	/**
	 * Accepts products of its id that have a value for at least one of the given attribute names;
	 * a null or empty name array rejects every product.
	 */
	private final static class DefaultSelectionFilter implements ILicenseFilter {
		private String[] customAttrNames;
		private int productId;
		
		public DefaultSelectionFilter(int prodId, String[] customAttrNames) {
			this.customAttrNames = customAttrNames; 
			productId = prodId;
		}

		@Override
		public boolean accept(Product product) {
			boolean rValue = false;
			if (product == null || product.getProductId() != productId) {
				return false;
			}
			if (customAttrNames == null || customAttrNames.length == 0) {
				return false;
			}
			for(String attr : customAttrNames) {
				if(product.getCustomAttributeValue(attr) != null) {
					rValue = true;
					break;
				}
			}
			return rValue;
		}
		
	}
	
	/**
	 * Accepts every product with the matching id, whatever its key or attributes; this is the
	 * fallback filter when no stored selection applies.
	 */
	private final static class ProductIdSelectionFilter implements ILicenseFilter {

		private int productId;

		public ProductIdSelectionFilter(int productId) {
			this.productId = productId;
		}
		@Override
		public boolean accept(Product product) {
			if(product.getProductId() == productId) {
				return true;
			}
			return false;
		}
		
	}
}
