/*
 * Turns product extension elements into license-backed product descriptors that the shared license
 * controller can use as feature loaders. For each element, a template loader is built from the
 * product's properties. The controller is started for its key if not yet running, and default slip
 * files are imported when that start happens here. Each product record the manager holds for the
 * product id then becomes its own instance, carrying sku, trial, expiry and feature data.
 * getPlatformProducts reads the static set of contributed license directories that
 * manuallyImportedDefaultSlips fills. Each instance resolves its root directory lazily, on first
 * use.
 */
package com.tormevo.licenseagent;

import com.tormevo.licenseagent.PlatformAccess.InternalExtensionElement;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.ProductKey;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.client.feature.loader.IFeatureLoader;
import com.tormevo.sanctuary.client.gateway.SlmKey;
import com.tormevo.sanctuary.client.gateway.model.SanctLicenseController;
import com.tormevo.sanctuary.srs.v8.common.PiKey;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.update.core.IFeature;
import org.osgi.framework.Bundle;

/**
 * One product/sku as seen by the license system. Until myProduct is set, trial, beta and remaining
 * days come from fields copied at construction; once it is set, those getters read the live
 * Product instead.
 */
public class PlatformProduct implements IFeatureLoader
{
	/**
	 * Sku name defaults to the sku id as text and short name to the friendly name; discovery
	 * overwrites both from the license record afterwards.
	 */
	private PlatformProduct(int productId, int skuId, String namespace, String licenseLocation, String productRootPath, 
			String featureId, String friendlyName)
	{
		myProductId = productId;
		mySkuId = skuId;
		myNamespace = namespace;
		myLicenseLocation = licenseLocation;
		myContributedRootPath = productRootPath; 
		myFeature = WorkbenchUtil.getFeature(featureId);		
		myFeatureId = featureId;
		myFriendlyName = friendlyName;
		myShortName = friendlyName;
		mySkuName = String.valueOf(skuId);
		myTrial = false;
		myRemainingDays = 0;		
		
		enabledFeatures = new ArrayList<Integer>();
		
		SanctuaryPlugin.debug("created " + toString());
	}
	
	/**
	 * Results are keyed by product id, sku and the product's random key, so the same record
	 * reached through two elements appears once, the later put replacing the earlier. A failing
	 * element is logged and skipped, and the returned order follows the HashMap, not the input.
	 */
	static List<PlatformProduct> getPlatformProducts(List<InternalExtensionElement> elements)
	{
		// capture all errors to prevent product discovery from causing any problems.
		Map<ProductKey, PlatformProduct> products = new HashMap<ProductKey, PlatformProduct>();
		for (InternalExtensionElement elem : elements)
		{
			try 
			{
				List<PlatformProduct> currentProducts = getPlatformProducts(elem);
				for (PlatformProduct pp : currentProducts)
					products.put(new PiKey(pp.getProductId(), pp.getSkuId(), pp.getProduct().getRandomKey()), pp);
			}
			catch (Exception e)
			{
				SanctuaryPlugin.error("Exception caught while processing product extension point " + elem.extensionNamespaceId, e);
			}
		}
		
		return new ArrayList<PlatformProduct>(products.values());
	}
	
	/**
	 * Every instance reports lock type 5 and a null info dir, so all elements map to one SlmKey;
	 * only the first iteration finds the controller uninitialized, starts it and imports slips,
	 * and later ones skip both.
	 */
	static void manuallyImportedDefaultSlips(List<InternalExtensionElement> elements)
	{
		// Stored statically so the per-element discovery in getPlatformProducts can reuse the same
		// directory set.
		contributedLicenseDirs = getContributedLicenseDirs(elements);
		for (InternalExtensionElement elem : elements)
		{
			try 
			{
				PlatformProduct loader = PlatformProduct.getFeatureLoaderFromExtensionPoint(elem);
				SanctLicenseController c = SanctLicenseController.getInstance();
				SlmKey key = new SlmKey(loader.getLockType(), loader.getInfoDir());
				boolean initialized = c.isInitialized(key);								
				if (!initialized)
					c.start(null, loader.getRootDir(), loader.getLicenseDirectory(), loader.getLockType());
				SanctLicenseManager mgr = c.getManager(key);
				if (mgr != null && !initialized)
					manuallyImportDefaultSlips(contributedLicenseDirs, mgr);
			}
			catch (Exception e)
			{
				SanctuaryPlugin.error("Exception caught while processing product extension point " + elem.extensionNamespaceId, e);
			}
		}
	}

	/**
	 * Builds a template with sku -1 from the product properties; a missing or non-numeric
	 * productID makes Integer.parseInt throw NumberFormatException, which the callers catch and
	 * log. Friendly name falls back to the product's name.
	 */
	private static PlatformProduct getFeatureLoaderFromExtensionPoint(InternalExtensionElement elem)
	{
		IProduct product = elem.product;
		String extensionNamespaceId = elem.extensionNamespaceId;
		int productId = Integer.parseInt(product.getProperty(PRODUCT_ID_PROPERTY));
		String featureId = product.getProperty(PRODUCT_FEATURE_PROPERTY);
		String licenseLocation = product.getProperty(LICENSE_LOCATION_PROPERTY);
		String rootPath = product.getProperty(ROOT_PATH_PROPERTY); 
		String friendlyName = product.getProperty(LICENSE_FRIENDLY_NAME_PROPERTY);
		friendlyName = (friendlyName == null ? product.getName() : friendlyName);
		return new PlatformProduct(productId, -1, extensionNamespaceId, licenseLocation, rootPath, 
				featureId, friendlyName);
	}
	
	
	/**
	 * Each Product from the manager yields a new instance that inherits the template's namespace,
	 * license location, root path and feature id. A null result from discoverProducts, on a start
	 * failure or absent manager, gives an empty list.
	 */
	private static List<PlatformProduct> getPlatformProducts(InternalExtensionElement elem)
	throws NumberFormatException
	{
		PlatformProduct loader = getFeatureLoaderFromExtensionPoint(elem);
		Product[] sanctProducts = discoverProducts(loader, contributedLicenseDirs);

		if (sanctProducts == null)
			return Collections.emptyList();
		
		List<PlatformProduct> products = new ArrayList<PlatformProduct>();
		for (int i = 0; i < sanctProducts.length; i++)
		{
			PlatformProduct pp = new PlatformProduct(sanctProducts[i].getProductId(), 
													sanctProducts[i].getSkuId(), 
													loader.getNamespace(), 
													loader.getLicenseLocation(), 
													loader.getContributedRootPath(),
													loader.getFeatureId(),
													loader.getFriendlyName());

			// Replaces the construction-time defaults with values from the license record; the
			// short name is whatever the custom attribute returns.
			pp.myProduct = sanctProducts[i];
			pp.mySkuId = sanctProducts[i].getSkuId();
			pp.myFriendlyName = sanctProducts[i].getProductIdLabel();
			pp.mySkuName = sanctProducts[i].getSkuLabel();
			pp.myTrial = sanctProducts[i].isTrial();
			pp.myBeta = sanctProducts[i].isBeta();
			pp.myRemainingDays = sanctProducts[i].getDaysLeft();
			pp.myShortName = pp.getAttributeValue("ShortProductIdLabel", true);
			
			// FeatureList is comma-separated integers: "3,7,x" enables 3 and 7 and prints a stack
			// trace for "x". "3, 7" also drops 7, since " 7" with its space fails parseInt.
			String featureList = pp.getAttributeValue("FeatureList", true);
			if (featureList != null)
			{
			    StringTokenizer st = new StringTokenizer(featureList, ",");
			    while (st.hasMoreTokens())
			    {
			        String token = st.nextToken();			       
			        try
			        {
			            int featureNumber = Integer.parseInt(token);
			            pp.enabledFeatures.add(featureNumber);
			        }
			        catch (NumberFormatException e)
			        {
			            e.printStackTrace();
			        }
			    }
			}
			
			products.add(pp);
			SanctuaryPlugin.debug("product=" + pp.getFriendlyName() + 
					" sku=" + pp.getSkuId() + 
					" trial=" + pp.isTrial() + 
					" days=" + pp.getRemainingDays() +
					" features=" + featureList);				
			
		}
				
		return products;
	}
	
	/*
	 * Searches all feature contributors for a license subdirectory in the form of 'rootDir'/'licenseLocation'
	 */
	static Collection<File> getContributedLicenseDirs(List<InternalExtensionElement> elements)
	{		
		// A Set so a directory named by several elements is kept once. Elements without rootDir
		// are skipped, a missing licenseLocation defaults to "license", and directories that don't
		// exist are dropped.
		Set<File> licenseDirs = new HashSet<File>();
		for (InternalExtensionElement element : elements)
		{
			try
			{
				String rootPath = element.product.getProperty(ROOT_PATH_PROPERTY);
				String licenseLocation = element.product.getProperty(LICENSE_LOCATION_PROPERTY);
				if (rootPath == null)
				{
					continue;
				}
				else
				{
					licenseLocation = licenseLocation != null ? licenseLocation : "license";
					File licenseDir = new File(rootPath, licenseLocation);
					if (licenseDir.exists())
						licenseDirs.add(licenseDir);
				}
			}
			catch (RuntimeException e)
			{
				// A runtime error on one element is logged and the loop continues with the rest.
				SanctuaryPlugin.error("Error reading product rootDir for " 
						+ element.product.getName(), e);
			}
		}
		
		return licenseDirs;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("feature loader (");
		sb.append("productID=").append(getProductId()).append(", ");
		sb.append("sku=").append(getSkuId()).append(", ");
		sb.append("license location=").append(myLicenseLocation).append(", ");
		sb.append("namespace=").append(myNamespace);
		sb.append(")");
		return sb.toString();
	}
			
	/**
	 * Constant for every instance, and together with the null info dir it makes all instances
	 * share one controller key.
	 */
	public int getLockType()
	{
		return 5;
	}
	
	public int getProductId()
	{
		return myProductId;
	}
	
	public int getSkuId()
	{
		return mySkuId;
	}
	

	public File getInfoDir()
	{
		return null;
	}

	public String getCustomLock()
	{
		return null;
	}

	public void setProduct(Product product)
	{
		myProduct = product;
	}
	
	public String getSkuName()
	{
		return mySkuName;
	}
	
	public boolean isTrial()
	{
		// The live license record takes precedence over the value copied at construction.
		if (myProduct != null)
			return myProduct.isTrial();

		return myTrial;
	}
	
	public boolean isBeta()
	{
		if (myProduct != null)
			return myProduct.isBeta();

		return myBeta;
	}

	public int getRemainingDays()
	{
		if (myProduct != null)
			return myProduct.getDaysLeft();

		return myRemainingDays;
	}
	    
    public String getAttributeValue(String attributeName, boolean custom)
    {
    	// custom selects the custom attribute set, otherwise the standard set; with no Product the
    	// answer is null.
    	if (myProduct != null)
    	{
    		if (custom)
    			return myProduct.getCustomAttributeValue(attributeName);
    		
    		return myProduct.getStandardAttributeValue(attributeName);
    	}

		return null;
	}
	
    public String[] getAttributeNames(boolean custom)
    {
    	if (myProduct != null)
    	{
    		if (custom)
    			return myProduct.getCustomKeys();
    		
    		return myProduct.getStandardKeys();
    	}

		// An empty array rather than null, so callers can iterate without a check.
		return new String[0];
    }
    
    public void setAttribute(String attributeName, String value)
    {
    	// Ignored silently when no Product is attached.
    	if (myProduct != null)
    	{
    		myProduct.setCustomAttribute(attributeName, value);
    	}
	}

    public int getTermType()
    {
    	if (myProduct != null)
    		return myProduct.getTermTypeId();
    	
    	// -1 signals that no Product is attached.
    	return -1;
	}
	
    public String getTermTypeLabel()
    {
    	if (myProduct != null)
    		return myProduct.getTermTypeLabel();
    	
    	return null;
	}
	
	public File getAltConfigFile()
	{
		return null;
	}
	
	public String getFriendlyName()
	{
		return myFriendlyName;
	}
	
	public String getShortName()
	{
		return myShortName;
	}
	    
	/**
	 * A product is a base product when its baseLicense custom attribute is true or its host sku
	 * equals its own sku. Example: host sku 10, sku 12, attribute absent gives false; the same
	 * with attribute "yes" gives true.
	 */
	public boolean isBaseProduct()
	{
		if (myProduct == null)
			return false;
		
		if (!isCustomKeyTrue(BASE_LICENSE_CUSTOM_ATTR_NAME)
				&& myProduct.getHostSkuId() != myProduct.getSkuId())
			return false;
		
		return true;
	}
	
	public boolean isCustomKeyTrue(String key)
	{
		String val = getAttributeValue(key, true);
		if (val == null)
			return false;
		
		// Only "T" or "Yes", case-insensitively, count: "true" or "1" yield false.
		if (!val.equalsIgnoreCase("T") && !val.equalsIgnoreCase("Yes"))
			return false;
		
		return true;		
	}
	
    public File getLicenseDirectory()
    {
    	File rootDir = getRootDir();
    	if (rootDir != null)
    		return new File(rootDir, myLicenseLocation);
    	
        // With no root directory the license location is used as a path relative to the working
        // directory.
        return new File(myLicenseLocation);
    }
    
    public File getRootDir()
    {
    	// Caches the chosen directory; a null result is not cached, so the search runs again on
    	// the next call.
    	if (myRootDir == null)
    	myRootDir = chooseRootDir();
    	return myRootDir;
     }
    
    public boolean isInitialized()
    {
    	// Template loaders have sku -1 and so never count as initialized.
    	if (getProductId() <=0 || getSkuId() < 0 || getRootDir() == null)
    		return false;
    	
    	return true;    	
    }
    
	public String getNamespace()
	{
		return myNamespace;
	}
	
    public boolean isFeatureEnabled(int feature)
    {
    	if (enabledFeatures == null)
    	    return false;
    	
        // Matches against ids parsed from FeatureList; template loaders have an empty list.
        return enabledFeatures.contains(feature);
    }	
    
    public Set getProductBundleIdentifiers()
    {
    	// Collected once from the feature and cached; stays null when no feature was resolved at
    	// construction.
    	if (myFeature != null && myProductBundleIdentifiers == null)
    		myProductBundleIdentifiers = WorkbenchUtil.collectBundleIdentifiers(myFeature);
    	
    	return myProductBundleIdentifiers;
    }
	
	/**
	 * Starts the shared controller for the loader's key if it is not yet running and lets a start
	 * failure propagate; a null loader returns the instance without starting anything.
	 */
	public static SanctLicenseController getController(IFeatureLoader loader)
	throws SanctException
	{
		SanctLicenseController c = SanctLicenseController.getInstance();
		if (loader != null)
		{
			boolean initialized = c.isInitialized(
					new SlmKey(loader.getLockType(), loader.getInfoDir()));
			
			if (!initialized)
			{
				try {
					c.start(null, loader.getRootDir(), loader.getLicenseDirectory(), loader.getLockType());
				} catch (SanctException ex) {
					throw ex;
				}				
			}
		}
		
		return c;
	}

	
	/**
	 * Returns null when the start throws SanctException (printed) or no manager exists for the
	 * key. Slips are imported only if this call performed the start, so a running controller is
	 * never re-seeded.
	 */
	private static Product[] discoverProducts(IFeatureLoader loader, Collection<File> contributedLicenseDirs)
	{
		Product[] products = null;
		try 
		{
			
			SanctLicenseController c = SanctLicenseController.getInstance();
			SlmKey key = new SlmKey(loader.getLockType(), loader.getInfoDir());
			boolean initialized = c.isInitialized(key);								
			if (!initialized)
				c.start(null, loader.getRootDir(), loader.getLicenseDirectory(), loader.getLockType());
			SanctLicenseManager mgr = c.getManager(key);
			if (mgr != null)
			{
				if (!initialized)
					manuallyImportDefaultSlips(contributedLicenseDirs, mgr);
				products = mgr.getProductInfoSet(loader.getProductId(), true);			
			}
		} 
		catch (SanctException ex)
		{
			ex.printStackTrace();
		}
		return products;
	}

	static private void manuallyImportDefaultSlips(Collection<File> contributedLicenseDirs, SanctLicenseManager mgr)
	{
		// Each slip is imported independently; one that fails is logged and the rest are still
		// tried.
		Collection<File> defaultSlipFiles = findDefaultSlips(contributedLicenseDirs);
		for (File slipFile : defaultSlipFiles)
		{
			System.out.println("defaultSlipFiles ::: " + slipFile);
			try {
				mgr.importSlip(slipFile, true, false);
			} catch (SanctException ex) {
				SanctuaryPlugin.error("Could not load license file " + slipFile);
				ex.printStackTrace();
			}
		}
	}
		
	/**
	 * Searches the "license" child of each contributed directory and of each configured site
	 * directory; the Set drops a slip found via two routes.
	 */
	static private Collection<File> findDefaultSlips(Collection<File> licenseDirs)
	{
		Set<File> slipFiles = new HashSet<File>(); 
		
		for (File contributedLicenseDir : licenseDirs)
			slipFiles.addAll(findDefaultSlips(contributedLicenseDir));
		
		File[] siteDirs= WorkbenchUtil.getConfiguredSiteDirs();
		for (File siteDir : siteDirs)
		{
			slipFiles.addAll(findDefaultSlips(siteDir));
		}
		
		return slipFiles;		
	}

	static private List<File> findDefaultSlips(File siteDir)
	{
		List<File> slipFiles = new ArrayList<File>(); 
		
		File dir = new File(siteDir, "license");
		// Matches ".slip" case-insensitively; listFiles returns null when the directory is
		// missing, which yields an empty list.
		File[] slips = dir.listFiles(new FileFilter()
		{
			public boolean accept(File pathname)
			{
				return pathname.getName().toLowerCase().endsWith(".slip");
			}
		});
		
		if (slips != null)
			slipFiles.addAll(Arrays.asList(slips));
		
		return slipFiles;
	}
	
	/**
	 * Maps the bundle's root entry to a file and walks its parents up to the first that is a
	 * configured site directory; an unresolvable URL or a missing path gives null.
	 */
	static private File resolveConfiguredSiteDirByBundle(Bundle bundle) 
	{
		SanctuaryPlugin.debug("...resolving product configured site directory by product bundle");
		File bundleFile = null;
		try
		{
			URL url = bundle.getEntry("/");
			// Example: "file:/opt/app/plugins/x.jar!/" loses "file:" and then the trailing "!/",
			// giving "/opt/app/plugins/x.jar". Its parents /opt/app/plugins and /opt/app are then
			// checked against the configured sites.
			String resolved = FileLocator.resolve(url).getFile();
			if (resolved.startsWith("file:"))
				resolved = resolved.substring("file:".length());
			else if (resolved.startsWith("jar:file:"))
				resolved = resolved.substring("jar:file:".length());

			if (resolved.endsWith(".jar!/"))
				resolved = resolved.substring(0, resolved.length()-2);

			bundleFile = new Path(null, resolved).toFile();
		} 
		catch (IOException e) 
		{	
			return null;
		}
		
		if (bundleFile == null || bundleFile.exists() == false)
		{
			SanctuaryPlugin.debug("failed to resolve product bundle path");
			return null;
		}
		else
		{
			SanctuaryPlugin.debug("bundle path=" + bundleFile);
		}
		
		File[] configuredRoots = WorkbenchUtil.getConfiguredSiteDirs();
		SanctuaryPlugin.debug("local configured sites' paths=" + Arrays.asList(configuredRoots));

		File parent = bundleFile.getParentFile();
		while (parent != null)
		{
			for (int i = 0; i < configuredRoots.length; i++)
			{
				if (parent.equals(configuredRoots[i]))
				{
					SanctuaryPlugin.debug("product configured site directory=" + parent);
					return parent;
				}
			}
			
			parent = parent.getParentFile();
		}
		
		SanctuaryPlugin.debug("product configured site not resolved");
		
		return null;
	}
	
	/**
	 * The candidate wins only if it holds the license folder; otherwise the first configured site
	 * that has one is used, and null when none does.
	 */
	private static File getRootDir(File rootDirCandidate, String licenseLocation)
	{
		SanctuaryPlugin.debug("product configured site specified:" + rootDirCandidate);
		if (rootDirCandidate != null)
		{			
			File licenseFolder = new File(rootDirCandidate, licenseLocation);
			SanctuaryPlugin.debug("license folder=" + licenseFolder + ", exists=" + licenseFolder.exists());
			if (licenseFolder.exists())
			{
				return rootDirCandidate;
			}
		}
				
		File[] siteDirs= WorkbenchUtil.getConfiguredSiteDirs();
		for (int i = 0; i < siteDirs.length; i++)
		{
			File siteDir = siteDirs[i];

			File licenseFolder = new File(siteDir, licenseLocation);
			SanctuaryPlugin.debug("site=" + siteDir + ", license folder=" + licenseFolder + ", exists=" + licenseFolder.exists());
			if (licenseFolder.exists())
			{
				return siteDir;
			}
		}
		
		return null;
	}
	
	/**
	 * Precedence: the contributed root path when both it and its license folder exist, then the
	 * configured site holding the product bundle, then any configured site with a license folder.
	 */
	private File chooseRootDir() 
	{
		if (myContributedRootPath != null)
		{
			File rootDir = new File(myContributedRootPath);
			File licenseDir = new File(rootDir, myLicenseLocation);
			if (rootDir.exists() && licenseDir.exists())
				return rootDir;
		}

		// otherwise fall back to the configured site holding the product bundle,
		// or any configured site with a license folder
		
		File configuredSiteDir = null;
		// The namespace is used as the bundle symbolic name.
		Bundle productBundle = Platform.getBundle(myNamespace);
		if (productBundle != null)
			configuredSiteDir = resolveConfiguredSiteDirByBundle(productBundle);
		return getRootDir(configuredSiteDir, myLicenseLocation);
	}

	public Product getProduct()
	{
		return myProduct;
	}		

    private int myProductId = -1;
	private int mySkuId= -1;
	private String myFeatureId;
	private IFeature myFeature;
    private String myLicenseLocation;
    private String myContributedRootPath;
    private String myNamespace;
    /**
     * Lazily filled by getRootDir.
     */
    private File myRootDir;
    private Set myProductBundleIdentifiers;    
    private String myFriendlyName;
    private String myShortName;
    private String mySkuName;
    private boolean myTrial;
    private boolean myBeta;
    private int myRemainingDays;    
    private List<Integer> enabledFeatures;
    
    /**
     * Set during discovery; when non-null it is the source for trial, beta, days, term and
     * attribute answers.
     */
    private Product myProduct;
    
	/**
	 * Shared across all instances: written by manuallyImportedDefaultSlips and read during
	 * discovery and slip import.
	 */
	static private Collection<File> contributedLicenseDirs;

	/**
	 * Property keys read from the IProduct in getFeatureLoaderFromExtensionPoint and
	 * getContributedLicenseDirs.
	 */
	static final String PRODUCT_ID_PROPERTY = "productID";
	static final String SKU_ID_PROPERTY = "skuID";
	static final String LICENSE_CUSTOM_ATTRIBUTE_PROPERTY = "customAttributeName";
	static final String LICENSE_FRIENDLY_NAME_PROPERTY = "licenseFriendlyName";
	static final String LICENSE_MANDATORY_PROPERTY = "licenseMandatory";
	static final String PRODUCT_FEATURE_PROPERTY = "productFeature";
	static final String LICENSE_LOCATION_PROPERTY = "licenseLocation";
	static final String ROOT_PATH_PROPERTY = "rootDir";
	
	/**
	 * Custom attribute checked by isBaseProduct through isCustomKeyTrue.
	 */
	final static String BASE_LICENSE_CUSTOM_ATTR_NAME = "baseLicense"; 

	public String getFeatureId()
	{
		return myFeatureId;
	}

	public String getLicenseLocation()
	{
		return myLicenseLocation;
	}

	public String getContributedRootPath()
	{
		return myContributedRootPath;
	}
	
}
