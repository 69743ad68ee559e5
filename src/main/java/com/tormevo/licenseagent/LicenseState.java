/*
 * Tracks license availability for every known host product and answers product, SKU, feature,
 * naming and attribute queries against a lazily built array of per-product wrappers. Each wrapper
 * creates its license client on first use, caches a Boolean availability, and updates that cache
 * from license callbacks, firing registered state listeners through WorkbenchUtil.safeUiExec when
 * it changes. Lookups by product id alone skip non-base entries of skuless products, while lookups
 * by product and SKU match both ids exactly. When a license request ends without a license, the
 * wrapper shuts the workbench down, showing a warning dialog first unless running headless. A
 * product update event rebuilds the whole wrapper array.
 */
package com.tormevo.licenseagent;

import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.ProductConfiguration;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.c8.ServerHeartbeat;
import com.tormevo.sanctuary.client.BaseLicenseClient;
import com.tormevo.sanctuary.client.ILicenseable;
import com.tormevo.sanctuary.client.LicenseStateChangeListener;
import com.tormevo.sanctuary.client.gateway.BaseLicenseStateChangeListener;
import com.tormevo.sanctuary.client.gateway.ILicenseRequestor;
import com.tormevo.sanctuary.client.gateway.ILicenseRequestorEventHandler;
import com.tormevo.sanctuary.client.gateway.ILicensingUiConnector;
import com.tormevo.sanctuary.client.gateway.LcFeatureKey;
import com.tormevo.sanctuary.client.gateway.LicenseStateChangeManager;
import com.tormevo.sanctuary.client.gateway.SlmKey;
import com.tormevo.sanctuary.client.gateway.model.SanctLicenseController;
import com.tormevo.sanctuary.client.ui.toolkit.LicensingFormToolkit;
import com.tormevo.sanctuary.client.ui.toolkit.LicensingToolkit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Instances can only be made inside this class; callers use the shared INSTANCE created at the
 * bottom.
 */
public class LicenseState
{
    private LicenseState()
    {
    }

    /**
     * Adds the listener under the list's own monitor; the list allows duplicates, so a listener
     * added twice gets stateChanged twice per firing, and one removeListener call removes only one
     * copy.
     */
    public void addListener(LicenseAgent.Listener l_i)
    {
        synchronized (myListeners)
        {
            myListeners.add(l_i);
        }
    }

    public void removeListener(LicenseAgent.Listener l_i)
    {
        synchronized (myListeners)
        {
            myListeners.remove(l_i);
        }
    }

    /**
     * Refresh listeners use the same locking as state listeners but are called only from
     * fireRefresh, after a product update.
     */
    public void addRefreshListener(RefreshListener l_i)
    {
        synchronized (refreshListeners)
        {
            refreshListeners.add(l_i);
        }
    }

    public void removeRefreshListener(RefreshListener l_i)
    {
        synchronized (refreshListeners)
        {
            refreshListeners.remove(l_i);
        }
    }

    /**
     * The listener list is copied under its lock and the copy is walked outside it, so a listener
     * may add or remove listeners inside refresh without changing the loop. The whole run is
     * handed to safeUiExec with no shell.
     */
    void fireRefresh(final Product product)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                RefreshListener[] listeners = null;
                synchronized (refreshListeners)
                {
                    listeners = refreshListeners.toArray(new RefreshListener[refreshListeners.size()]);
                }

                for (int i = 0; i < listeners.length; i++)
                {
                    listeners[i].refresh(product);
                }
            }
        };

        WorkbenchUtil.safeUiExec(null, r);
    }


    /**
     * Answers whether the feature is available.
     */
    public boolean isFeatureAvailable(int prodId_i, int featureId_i)
    {
        try
        {
            InternalProduct iprod = getInternalProduct(prodId_i);
            if (iprod == null)
                return false;
            PlatformProduct prod = iprod.getPlatformProduct();
            if (prod.getProductId() != prodId_i)
                return false;
            return iprod.isFeatureAvailable(featureId_i);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the skuId of the known product with the given host product id
     * whose custom key of the given name is true, or -1 if there is none.
     */
    public int getSkuId(int prodId_i, String customKey_i)
    {
        PlatformProduct[] prods = PlatformAccess.INSTANCE.getProducts();
        if (prods == null)
            return -1;
        for (int i = 0; i < prods.length; i++)
        {
            if (prods[i].isCustomKeyTrue(customKey_i) && prods[i].getProductId() == prodId_i)
                return prods[i].getSkuId();
        }
        return -1;
    }

    /**
     * Answers whether the SKU is available.
     */
    public boolean isSkuAvailable(int prodId_i, int skuId_i)
    {
        // The wrapper must match both ids exactly. For a skuless product, a non-base SKU entry is
        // available only if the base entry is also available. For example, SKU 5 of skuless
        // product 7 needs both the (7, 5) wrapper and the base wrapper of 7 to pass
        // isAvailable(false).
        InternalProduct iprod = getInternalProduct(prodId_i, skuId_i);
        if (iprod == null)
            return false;
        if (ProductConfiguration.getInstance().isSkuless(prodId_i) && !iprod.getPlatformProduct().isBaseProduct())
        {
            // this is a SKU'd product with a skuless base parent, so check
            // the validity of the base parent.
            InternalProduct baseProd = getInternalProduct(prodId_i);
            if (baseProd == null || !baseProd.isAvailable(false))
                return false;
        }
        return iprod.isAvailable(false);
    }

    /**
     * Answers whether the product is available given the local license info
     * (ignoring renewal availability from the license server).
     * 
     * @see #isProductAvailable(int)
     */
    public boolean isLocalAvailable(int prodId_i)
    {
        InternalProduct iprod = getInternalProduct(prodId_i);
        if (iprod != null)
            return iprod.isLocalAvailable();
        return false;
    }

    /**
     * Answers whether the product is available.
     */
    public boolean isProductAvailable(int prodId_i)  {
        // isAvailable(false) also returns false while the product is still naggable, even if it
        // holds a license.
        InternalProduct iprod = getInternalProduct(prodId_i);
        if (iprod != null) {
            boolean ret = iprod.isAvailable(false);
            return ret;
        }
        return false;
    }

    /**
     * A question that has side effects; first checks if the service
     * is available, and then prompts the user to checkout or otherwise
     * obtain the service or shutdown whatever might still be running.
     */
    public boolean acquire(int prodId_i)
    {
        InternalProduct iprod = getInternalProduct(prodId_i);
        if (iprod != null)
        {
            if (iprod.isAvailable(false))
                return true;
            // With acquire set, a licensed but naggable product counts as available, and a pending
            // acquire dialog or license request may run first.
            return iprod.isAvailable(true);
        }
        return false;
    }

    /**
     * A question that has side effects; first checks if the service
     * is available, and then prompts the user to checkout or otherwise
     * obtain the service or shutdown whatever might still be running.
     */
    public boolean acquire(int prodId_i, int skuId_i)
    {
        // For a non-base SKU of a skuless product, the base entry is acquired first, passively and
        // then actively. Only if it succeeds does the SKU go through the same two-step check.
        InternalProduct iprod = getInternalProduct(prodId_i, skuId_i);
        if (iprod == null)
            return false;

        if (ProductConfiguration.getInstance().isSkuless(prodId_i) && !iprod.getPlatformProduct().isBaseProduct())
        {
            // this is a SKU'd product with a skuless base parent, so check
            // the validity of the base parent.
            InternalProduct baseProd = getInternalProduct(prodId_i);
            if (baseProd == null)
                return false;
            if (!baseProd.isAvailable(false) && !baseProd.isAvailable(true))
                return false;
        }

        if (iprod.isAvailable(false))
            return true;
        return iprod.isAvailable(true);
    }

    /**
     * Answers the name of the product (full name).
     */
    public String getFullProductName(int prodId_i)
    {
        // The three name getters fall back to fixed placeholder strings when no wrapper exists for
        // the id.
        InternalProduct iprod = getInternalProduct(prodId_i);
        if (iprod != null)
            return iprod.getPlatformProduct().getFriendlyName();
        return "Unknown Full Product";
    }

    /**
     * Answers the name of the product (short name).
     */
    public String getShortProductName(int prodId_i)
    {
        InternalProduct iprod = getInternalProduct(prodId_i);
        if (iprod != null)
            return iprod.getPlatformProduct().getShortName();
        return "Unknown Short Product";
    }

    /**
     * Answers the SKU name of the product.
     */
    public String getSkuName(int prodId_i)
    {
        InternalProduct iprod = getInternalProduct(prodId_i);
        if (iprod != null)
            return iprod.getPlatformProduct().getSkuName();
        return "Unknown SKU";
    }

    public String getAttributeValue(int prodId_i, int skuId_i, String attrName_i, boolean isCustom_i)
    {
        // Returns null rather than a placeholder when there is no exact product and SKU match.
        InternalProduct iprod = getInternalProduct(prodId_i, skuId_i);
        if (iprod != null)
            return iprod.getPlatformProduct().getAttributeValue(attrName_i, isCustom_i);
        return null;
    }

    public String[] getAttributeNames(int prodId_i, int skuId_i, boolean isCustom_i)
    {
        InternalProduct iprod = getInternalProduct(prodId_i, skuId_i);
        if (iprod != null)
            return iprod.getPlatformProduct().getAttributeNames(isCustom_i);
        return null;
    }

    public void setAttribute(String attribName_i, String attribValue_i, int prodId_i, int skuId_i)
    {
        // Does nothing when no exact product and SKU match exists.
        InternalProduct iprod = getInternalProduct(prodId_i, skuId_i);
        if (iprod != null)
            iprod.getPlatformProduct().setAttribute(attribName_i, attribValue_i);
    }

    /**
     * Shows a dialog indicating the feature is limited (in Naggy/Integrated Mode)
     * @param shell       An optional shell to provide context (headless running ignores this arg).
     * @param featureName The name of the feature
     */
    public void showLimitedMessage(
        int prodId_i,
        final Shell shell, /* May be null */
        final String featureName
        )
    {

        // The pattern gets three arguments in order: feature name, full product name, SKU name.
        final String report = MessageFormat.format(Messages.showLimitedMessage_pattern,
                                                   featureName,
                                                   getFullProductName(prodId_i),
                                                   getSkuName(prodId_i)
                                                   );
        // In headless mode the message is only logged, so no UI thread or shell is needed.
        if (WorkbenchUtil.isHeadless())
        {
            SanctuaryPlugin.info(report);
        }
        else
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    // A warning dialog with a single OK button, which is also the default button
                    // (index 0).
                    MessageDialog dialog = new MessageDialog(
                        shell,
                        Messages.showLimitedMessage_title,  // title
                        null, // accept the default window icon
                        report,
                        MessageDialog.WARNING,
                        new String[] { IDialogConstants.OK_LABEL },
                        0);
                    dialog.open();
                }
            };

            WorkbenchUtil.safeUiExec(shell, r);
        } // Not headless
    }

    public void createLimitedViewComposite(Composite parent, int prodId_i)
    {
        Composite result = null;
        // The wrapper returns null when its license client has not been set up yet, and it does
        // not set the client up itself. In that case, as with an unknown id, a plain label is
        // shown instead.
        InternalProduct iprod = getInternalProduct(prodId_i);
        if (iprod != null && iprod.getPlatformProduct().getProductId() == prodId_i)
        {
            result = iprod.createLimitedViewComposite(parent);
        }

        if (result == null)
        {
            Label label = new Label(parent, SWT.NONE);
            // The label message gets the product id and a literal 0 as its two arguments.
            label.setText(MessageFormat.format(Messages.showFeatureNotRegistered, prodId_i, 0));
        }
    }

    public void requestLicenseInformation(int prodId_i)
    {
        // Only acts when a wrapper for the id exists; otherwise the call does nothing.
        InternalProduct iprod = getInternalProduct(prodId_i);
        if (iprod != null && iprod.getPlatformProduct().getProductId() == prodId_i)
        {
            iprod.requestLicenseInformation();
        }
    }

    public void requestLicenseSynchronously(int prodId_i)
    {
        InternalProduct iprod = getInternalProduct(prodId_i);
        if (iprod != null && iprod.getPlatformProduct().getProductId() == prodId_i)
        {
            iprod.requestLicenseSynchronously();
        }
    }

    /**
     * Answers the message indicating the feature is limited (in Naggy/Integrated Mode)
     * @param featureName The name of the feature
     */
    public String getLimitedMessage(String featureName)
    {
        // Passes only the feature name, unlike showLimitedMessage, which also passes the full and
        // SKU names to the same pattern.
        return MessageFormat.format(
            Messages.showLimitedMessage_pattern,
            featureName
            );
    }

    /**
     * Called on the UI-thread path through safeUiExec with the Product carried by the product
     * update event.
     */
    public interface RefreshListener
    {
        public void refresh(Product product);
    }

    /**
     * Uses the same snapshot-then-iterate pattern as fireRefresh. Wrappers call it only on the
     * first computed state or on a real change, or when they force the state to false.
     */
    void fireStateChanged()
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                LicenseAgent.Listener[] listeners = null;
                synchronized (myListeners)
                {
                    listeners = myListeners.toArray(new LicenseAgent.Listener[myListeners.size()]);
                }

                for (int i = 0; i < listeners.length; i++)
                {
                    listeners[i].stateChanged();
                }
            }
        };

        WorkbenchUtil.safeUiExec(null, r);
    }

    /**
     * Answer the state by the host product ID.
     * <strong>Only</strong> use when non-SKU specific feature is required
     * or when performing actions for user which otherwise have no SKU context.
     */
    private InternalProduct getInternalProduct(int prodId_i)
    {
        // Builds the wrapper array on first use; an empty array gives null.
        InternalProduct[] iprods = getInternalProducts();
        if (iprods == null || iprods.length == 0)
            return null;

        
        for (int i = 0; i < iprods.length; i++)
        {
            // First match in array order wins. When the product is configured skuless, non-base
            // entries are skipped. For example, with entries [7/SKU 5 non-base, 7 base] and 7
            // skuless, the base entry is returned; if 7 is not skuless, the SKU 5 entry is
            // returned.
            if (prodId_i == iprods[i].getPlatformProduct().getProductId())
            {
                // check if we need to be a main product...
                if (ProductConfiguration.getInstance().isSkuless(prodId_i) && !iprods[i].getPlatformProduct().isBaseProduct())
                {
                    continue;
                }
                return iprods[i];
            }
        }
        return null;
    }

    private InternalProduct getInternalProduct(int prodId_i, int skuId_i)
    {
        InternalProduct[] iprod = getInternalProducts();
        InternalProduct r_iprod = getInternalProduct(prodId_i, skuId_i, iprod);
        return r_iprod;
    }

    /**
     * Linear search that needs both ids to match; it never falls back to the base entry.
     */
    private InternalProduct getInternalProduct(
        int prodId_i,
        int skuId_i,
        InternalProduct[] iprods_i
        )
    {
        for (int i = 0; i < iprods_i.length; i++)
        {
            PlatformProduct pprod = iprods_i[i].getPlatformProduct();
            if (pprod.getProductId() == prodId_i && pprod.getSkuId() == skuId_i)
                return iprods_i[i];
        }
        return null;
    }

    public void shutdown()
    {
        // Building the array here creates wrappers that have not been set up, and their shutdown
        // returns at once because they have no client.
        InternalProduct[] iprods = getInternalProducts();
        for (int i = 0; i < iprods.length; i++)
        {
            iprods[i].shutdown();
        }
    }

    public void shutdown(int prodId_i, int skuId_i)
    {
        InternalProduct iprod = getInternalProduct(prodId_i, skuId_i);
        if (iprod != null && iprod.getPlatformProduct().getProductId() == prodId_i)
            iprod.shutdown();
    }

    private InternalProduct[] getInternalProducts()
    {
        // Built once and kept until reloadInternalProducts clears it. Each wrapper starts with no
        // license client and no cached state.
        if (myInternalProducts == null)
        {
            // load the products
            PlatformProduct[] prods = PlatformAccess.INSTANCE.getProducts();
            myInternalProducts = new InternalProduct[prods.length];
            for (int i = 0; i < prods.length; i++)
            {
                myInternalProducts[i] = new InternalProduct(prods[i]);
            }
        }
        return myInternalProducts;
    }

    public PlatformProduct[] getAllKnownPlatformProducts()
    {
        // Gives an empty array instead of null, so callers can loop without a null check.
        PlatformProduct[] prods = PlatformAccess.INSTANCE.getProducts();
        if (prods == null)
            return new PlatformProduct[0];
        return prods;
    }

    /**
     * Drops every wrapper and its cached state and client reference from the array, then rebuilds
     * fresh ones from the current PlatformAccess products. The wrapper that called this keeps
     * running as an object outside the new array.
     */
    private void reloadInternalProducts()
    {
        myInternalProducts = null;
        // trigger reload by requesting all.
        getInternalProducts();
    }

    /**
     * One wrapper per platform product. It owns that product's license client and cached
     * availability, and receives the license manager's UI callbacks as its connector.
     */
    private class InternalProduct
        implements ILicensingUiConnector
    {
        InternalProduct(PlatformProduct prod)
        {
            myPlatformProduct = prod;
        }

        protected PlatformProduct getPlatformProduct()
        {
            return myPlatformProduct;
        }

        /**
         * Synchronized on the wrapper; it sets the client up first, and a null licenseable gives
         * false.
         */
        synchronized boolean usingLicenseServer()
        {
            setupLicenseClient();
            ILicenseable lic = myLicenseClient.getClient(true);
            if (lic != null)
                return lic.usingLicenseServer();
            return false;
        }

        /**
         * Returns quietly when the client or its licenseable cannot be obtained.
         */
        public void requestLicenseInformation()
        {
            setupLicenseClient();
            if (myLicenseClient == null)
                return;
            ILicenseable lic = myLicenseClient.getClient(true);
            if (lic == null)
                return;
            lic.requestLicenseInformation(null);
        }

        public void requestLicenseSynchronously()
        {
            // If no client exists after setup, the shutdown handler runs before the request is
            // attempted.
            setupLicenseClient();
            if (myLicenseClient == null)
                new LicenseShutdownHandler().shutdown();
            try
            {
                // While the request runs, the restart prompt in handleWizardClosed is blocked. So
                // if the handler's finish is called before requestLicense returns, no restart is
                // offered. The flag is set back to true only after a request that returns without
                // throwing.
                needsRestartOnUpdate = false;
                ILicenseRequestor req = ILicenseRequestor.Utility.createLicenseRequestor(true);
                req.requestLicense(
                    myLicenseClient.getProductId(),
                    -1,
                    -1,
                    myLicenseClient.getRootDir(),
                    myLicenseClient.getLicenseDir(),
                    null,
                    false,
                    null,
                    new SlmKey(myLicenseClient.getLockType(), null),
                    new LicenseShutdownHandler(),
                    true,
                    1
                    );
                // Refreshes the cache once the request returns, so the next availability query
                // sees the outcome.
                updateState();
                needsRestartOnUpdate = true;
            }
            catch (CoreException ce)
            {
                // A CoreException only logs; the cached state and the restart flag (still false)
                // stay as they are.
                SanctuaryPlugin.error("Could not launch the registration wizard", ce);
                ce.printStackTrace();
            }
        }

        public Composite createLimitedViewComposite(Composite parent)
        {
            // Returns null without a client or parent; the caller then falls back to a label.
            if (myLicenseClient == null)
                return null;
            if (parent == null)
                return null;
            Display display = parent.getDisplay();
            // Falls back to the workbench display if the parent reports none.
            if (display == null)
                display = PlatformUI.getWorkbench().getDisplay();
            Composite res = null;
            LicensingToolkit lt = getLicensingToolkit(display);
            // Composite kind is chosen by client mode in fixed priority: nagging, then trial, then
            // term, otherwise unlicensed. Each gets a new form toolkit on the same display.
            if (myLicenseClient.isNagging())
                res = lt.newNaggyComposite(
                    new LicensingFormToolkit(display),
                    parent,
                    0,
                    myLicenseClient.getClient(false),
                    myLicenseClient.getProductId(), myLicenseClient.getSkuId());
            else if (myLicenseClient.isTrial())
                res = lt.newTrialComposite(
                    new LicensingFormToolkit(display),
                    parent,
                    0,
                    myLicenseClient.getClient(false),
                    myLicenseClient.getProductId(), myLicenseClient.getSkuId());
            else if (myLicenseClient.isTerm())
                res = lt.newTermComposite(
                    new LicensingFormToolkit(display),
                    parent,
                    0,
                    myLicenseClient.getClient(false),
                    myLicenseClient.getProductId(), myLicenseClient.getSkuId());
            else
                res = lt.newUnlicensedComposite(
                    new LicensingFormToolkit(display),
                    parent,
                    0,
                    myLicenseClient.getClient(false),
                    myLicenseClient.getProductId(), myLicenseClient.getSkuId());
            return res;
        }

        public void shutdown()
        {
            if (myLicenseClient == null)
                return;
            // Removes this connector from the listener before shutting the client down, so no
            // further UI callbacks reach this wrapper from that listener.
            if (myLicenseListener != null)
                myLicenseListener.removeUiConnector(this);

            myLicenseClient.shutdown();
        }

        private void setupLicenseClient()
        {
            // First time around? 
            try
            {
                // Setup happens once. If init throws, myLicenseClient is already assigned, so
                // later calls do not retry; the wrapper is marked disabled instead.
                if (myLicenseClient == null)
                {
                    myLoggingFeedback = new LoggingFeedback();
                    myLicenseClient = new BaseLicenseClient(
                        myPlatformProduct,
                        myLoggingFeedback,
                        CheckinPolicyActionProvider.INSTANCE,
                        true
                        );

                    myLicenseClient.init();
                    // The feedback object is given its client only after init succeeds.
                    myLoggingFeedback.setLicenseClient(myLicenseClient);
                    // setup the listener
                    LicenseStateChangeManager mgr = LicenseStateChangeManager.getInstance();
                    // Registers this wrapper as the UI connector for the client's product and SKU
                    // pair. The returned listener is kept for later removal and for the
                    // availability query in updateState.
                    myLicenseListener = mgr.registerChangeListener(
                        new LcFeatureKey(
                            myLicenseClient.getProductId(),
                            myLicenseClient.getSkuId()
                            ),
                        myLicenseClient,
                        this);
                    // register the global handler
                    mgr.setGlobalLicenseRequestHandler(new LicenseShutdownHandler());
                } // licenseClient not yet setup
            } // try
            catch (SanctException se)
            {
                // A SanctException disables the wrapper; every availability check then returns
                // false, and updateState and refreshUiOnError do nothing.
                SanctuaryPlugin.error(se.getMessage(), se);
                SanctuaryPlugin.debug("disabled " + myPlatformProduct);
                myDisabled = true;
            } // catch
        }

        /**
         * @pre usingLicenseServer()
         * @return the last network error, if any.
         */
        synchronized String getNetworkedLicenseErrorMessage()
        {
            // Sets up the client and asks for the licenseable with true; null is returned when
            // there is none.
            setupLicenseClient();
            ILicenseable lic = myLicenseClient.getClient(true);
            if (lic != null)
                return lic.getNetworkedLicenseErrorMessage();
            return null;
        }

        boolean isLocalAvailable()
        {
            // The disabled check comes after setup because setup is what sets the flag.
            setupLicenseClient();
            if (myDisabled)
                return false;

            return myLicenseClient.getClient(true).isLocalLicenseValid();
        }

        /**
         * Answer whether a feature is available
         */
        boolean isFeatureAvailable(int featureId_i)
        {
            // A product that is naggable, not licensed or disabled reports every feature as
            // unavailable; otherwise the platform product's feature flag decides.
            setupLicenseClient();
            if (isAvailable(false))
                return myPlatformProduct.isFeatureEnabled(featureId_i);
            return false;
        }

        boolean isAvailable(boolean acquire)
        {
            // Returns false for a disabled wrapper before any dialog or request.
            setupLicenseClient();
            if (myDisabled)
                return false;

            // Uses the current thread's display, or the workbench display if the workbench is
            // running; with neither, the acquire dialogs are skipped.
            Display display = Display.getCurrent();
            if (display == null && PlatformUI.isWorkbenchRunning())
                display = PlatformUI.getWorkbench().getDisplay();

            // check for a manual checkin
            if (acquire && myShowAcquireDialog && display != null)
            {
                ILicenseable lic = myLicenseClient.getClient(true);
                if (lic.manualCheckinOccurred())
                {
                    myShowAcquireDialog = false;
                    LicensingToolkit lt = getLicensingToolkit(Display.getCurrent());
                    MessageDialog dia = lt.newAquireLicenseDialog(Display.getCurrent().getActiveShell(), myPlatformProduct.getFriendlyName());
                    // Button 0 refreshes the cached state; any other result leaves the cache
                    // unchanged.
                    if (dia.open() == 0)
                    {
                        // state may have changed in controller, update our cache
                        updateState();
                    }
                }// manual checkin
                else if (!lic.usingLicenseServer() || (lic.getProductInfo().isEnterpriseInfoExactDate()
                                                       && lic.getDaysLeft() <= 0))
                {
                    // no license server or license has expired: request a license
                    myShowAcquireDialog = false;
                    // Marks the product as nagged before the request, so isNaggable stays false
                    // from now on and a licensed product then passes even passive checks.
                    naggedAlready.set(true);
                    requestLicenseSynchronously();
                }
            }

            // cached state
            if (myState == null)
                updateState();
            boolean ana = myState.booleanValue();
            SanctuaryPlugin.debug("cached " + myPlatformProduct + "=" + ana);

            // Logs the expiry information at most once per wrapper, and only for term or trial
            // clients. getAndSet makes the first caller claim the log even when no message
            // results.
            if ((myLicenseClient.isTerm() || myLicenseClient.isTrial()) &&
                !expiryDateLogged.getAndSet(true))
            {
                int daysLeft = myLicenseClient.getClient(true).getDaysLeft();
                // For example, 0 days left with state false logs the expiry error. With 12 days
                // left and state true it logs that the license expires in 12 days. With state
                // false and days still left, nothing is logged.
                if (daysLeft <= 0 && !myState)
                {
                    if (myLoggingFeedback != null)
                        myLoggingFeedback.errorLicenseExpired();
                }
                else if (myState && myLoggingFeedback != null)
                    myLoggingFeedback.infoLicenseExpiresIn(daysLeft);
            }

            // Result is licensed and (not naggable or acquiring). A licensed temporary naggy
            // product gives false for isAvailable(false) and true for isAvailable(true) until
            // naggedAlready is set.
            if (myState && (!isNaggable() || acquire))
                return true;

            return false;
        }

        /**
         * @return true if the product can nag
         */
        private boolean isNaggable()
        {
            // Once naggedAlready is set nothing shown here clears it, so the product stops
            // counting as naggable for the rest of the wrapper's life.
            if (!naggedAlready.get() && myPlatformProduct != null)
            {
                Product p = myPlatformProduct.getProduct();
                if (p == null)
                    return false;
                // A product must be both temporary and naggy to nag; a missing Product never nags.
                return (p.isTemporary() && p.isNaggy());
            }
            return false;
        }

        void updateState()
        {
            setupLicenseClient();

            if (myDisabled)
                return;

            boolean newState = false;

            // The registered listener is passed only while the licenseable is not yet listening;
            // otherwise the plain availability query is used.
            if (!isListening())
            {
                newState = myLicenseClient.isAvailable(myLicenseListener);
            }
            else
                newState = myLicenseClient.isAvailable();

            Boolean oldState = myState;
            myState = newState;

            SanctuaryPlugin.debug("updated " + myPlatformProduct + "=" + newState);

            // Listeners are fired on the first computed state and on any change, but not when the
            // value is recomputed unchanged.
            if (oldState == null || !oldState.equals(myState))
                LicenseState.this.fireStateChanged();
        }

        //--------------------------------------------------------------------
        // ILicensingUiConnector impl
        @Override
        public void refreshUiOnBorrowIn(NetworkedLicense license_i)
        {
        }

        @Override
        public void refreshUiOnBorrowOut(NetworkedLicense license_i)
        {
        }

        @Override
        public void refreshUiOnSerialUpdate(
            int event_i,
            SerialNumber sn_i,
            SlmKey slmKey_i)
        {
            // Ignores serials for other host products; the manager for the key must exist and must
            // report the serial's product as active.
            if (sn_i.getHostProductId() != myPlatformProduct.getProductId())
                return;

            // deal with a skuId upgrade case...
            SanctLicenseController c = SanctLicenseController.getInstance();
            SanctLicenseManager m = c.getManager(slmKey_i);
            if (m == null)
                return;
            Product prod = m.getProductInfo(sn_i.getHostProductId(), sn_i.getHostSkuId());

            // Event 1 switches the client to the serial's SKU before refreshing, so the new SKU is
            // checked. Event 2 refreshes with the current SKU. Other codes are only recorded.
            if (event_i == 1)
            {
                if (!m.isActive(prod))
                    return;
                myLicenseClient.setSkuId(sn_i.getHostSkuId());
                updateState();
                refresh = true;
            }
            else if (event_i == 2)
            {
                if (!m.isActive(prod))
                    return;
                updateState();
                refresh = true;
            }
            // Reached only if no early return happened above, so myEvent keeps its old value for
            // ignored or inactive events.
            myEvent = event_i;
        }

        @Override
        public void refreshUiOnError(
            NetworkedLicense networkedLicense_i,
            ServerHeartbeat serverHeartbeat_i,
            boolean shutdown_i)
        {
            setupLicenseClient();
            if (myDisabled)
                return;
            // The license is invalidated only when no borrowing time and no grace period remain
            // and the caller asks for shutdown. For example, borrowing 0, grace 0 and shutdown
            // true invalidates it, forces the state to false and fires listeners. The workbench
            // itself is not shut down here.
            boolean isCheckedOut = networkedLicense_i.getBorrowingLeft() > 0;
            boolean inGracePeriod = serverHeartbeat_i.getGracePeriodLeft() > 0;

            // if in grace period, not allowed to shut down.
            if (!isCheckedOut && !inGracePeriod)
            {
                ILicenseable license = myLicenseClient.getClient(false);
                if (license != null && shutdown_i)
                {
                    license.invalidateLicense();
                    myState = Boolean.FALSE;
                    LicenseState.this.fireStateChanged();
                }
            }
        }

        @Override
        public void refreshLicensingUi()
        {
            refreshLicensingUi(null);
        }

        /**
         * The listener argument is ignored; every UI refresh simply recomputes the cached state.
         */
        @Override
        public void refreshLicensingUi(LicenseStateChangeListener licenseState)
        {
            updateState();
        }

        @Override
        public void refreshUiOnCheckin()
        {
            // Forces the state to false without asking the client, and re-arms the acquire dialog
            // so the next isAvailable(true) can offer re-acquisition.
            SanctuaryPlugin.debug("refreshUiOnCheckin " + myPlatformProduct);
            // enable the possibility to ask for a re-acquisition
            myShowAcquireDialog = true;
            myState = Boolean.FALSE;
            LicenseState.this.fireStateChanged();
        }

        @Override
        public void refreshUiOnCheckout()
        {
            SanctuaryPlugin.debug("refreshUiOnCheckout " + myPlatformProduct);
            // Refreshes the state first, then reopens this product's UI elements through the
            // UI-thread helper.
            updateState();
            WorkbenchUtil.safeUiExec(
                null, // no need for a shell
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // reopen the UI elements of this product
                        WorkbenchUtil.reopenUserInterfaceElements(myPlatformProduct);
                    }
                });
        }

        @Override
        public void refreshUiOnConnect(
            NetworkedLicense networkedLicense_i,
            ServerHeartbeat serverHeartbeat_i
            )
        {
            // Only recomputes the cached state; both arguments are ignored.
            SanctuaryPlugin.debug("refreshUiOnConnect " + myPlatformProduct);
            updateState();
        }

        /**
         * Listen for Product updates.  If we hit that Product, then update our
         * entire list of PlatformProducts.
         */
        @Override
        public void refreshUiOnProductUpdate(
            int event_i,
            Product prod_i,
            SlmKey slmKey_i
            )
        {
            // Only events for this product's id cause a reload.
            if (myPlatformProduct.getProductId() != prod_i.getProductId())
            {
                // its not for us
                return;
            }
            SanctuaryPlugin.debug("refreshUiOnProductUpdate " + myPlatformProduct);
            //  clear and reload all products
            PlatformAccess.INSTANCE.refresh();
            LicenseState.this.reloadInternalProducts();
            // The base or first matching entry from the rebuilt array supplies the fresh Product.
            // This wrapper is no longer in that array but remains the registered connector, so it
            // copies the Product into its own platform product and moves its client to that SKU.
            InternalProduct ip = getInternalProduct(myPlatformProduct.getProductId());
            if (ip == null)
                return;
            myPlatformProduct.setProduct(ip.getPlatformProduct().getProduct());
            if (myLicenseClient != null)
                myLicenseClient.setSkuId(myPlatformProduct.getProduct().getSkuId());
            // Refresh listeners get the event's Product, and only then is the state recomputed.
            LicenseState.this.fireRefresh(prod_i);
            updateState();
            myEvent = event_i;
            refresh = true;
        }

        public boolean isListening()
        {
            if (myLicenseClient != null)
            {
                // Uses getClient(false); without a client or licenseable this reports not
                // listening.
                ILicenseable lic = myLicenseClient.getClient(false);
                if (lic != null)
                    return lic.isListening();
            }
            return false;
        }

        @Override
        public void removeListeners(LicenseStateChangeListener state)
        {
            // Detaches the registered listener from both networked-license and product change
            // events; it does nothing before setup.
            if (myLicenseClient != null && myLicenseListener != null)
            {
                ILicenseable lic = myLicenseClient.getClient(false);
                if (lic != null)
                {
                    lic.removeNetworkedLicenseChangeListener(myLicenseListener);
                    lic.removeProductChangeListener(myLicenseListener);
                }
            }
        }
        //--------------------------------------------------------------------
        // private stuff

        private class LicenseShutdownHandler implements ILicenseRequestorEventHandler
        {
            public LicenseShutdownHandler()
            {}

            @Override
            public void finishWithoutRequestingRestart()
            {}

            @Override
            public void registerLater()
            {}

            @Override
            public void cancel()
            {
                handleWizardClosed();
            }

            @Override
            public void error()
            {
                // Clears refresh so a later wizard close does not prompt a restart based on an
                // earlier update.
                refresh = false;
                updateState();
                if (!myState) // must have failed to reactivate; get out of there
                    shutdown();
            }

            @Override
            public void error(String arg_i)
            {
                error();
            }

            @Override
            public void finish()
            {
                refresh = true;
                handleWizardClosed();
            }

            @Override
            public void finish(String productName_i)
            {
                finish();
            }

            private void handleWizardClosed()
            {
                // If the state is still false after the wizard, the product is shut down with a
                // message.
                updateState();
	            if (!myState) // must have failed to reactivate; get out of there
	                shutdown();

	            // A restart is offered only when an update set refresh and no synchronous request
	            // is in progress.
	            if (refresh && needsRestartOnUpdate)
	            {
	                WorkbenchUtil.safeUiExec(
	                    null, // no need for a shell
	                    new Runnable()
	                    {
	                        @Override
	                        public void run()
	                        {
	                            WorkbenchUtil.promptToRestartWorkbench();
	                        }
	                    });
	            }
				// Both markers are reset on every close, so the next update starts clean.
				myEvent = -1;
	            refresh = false;
            }

            private void shutdown()
            {
                String logFileMessage = null;
                // The network error text is used only for a product that does not nag and uses a
                // license server; otherwise the not-licensed text is used.
                if (!isNaggable() && usingLicenseServer())
                    logFileMessage = MessageFormat.format(
                        Messages.LicenseState_NetworkErrorShutdown,
                        getNetworkedLicenseErrorMessage(),
                        myPlatformProduct.getFriendlyName());

                if (logFileMessage == null)
                    logFileMessage = MessageFormat.format(
                        Messages.LicenseState_NotLicensedShutdown,
                        myPlatformProduct.getFriendlyName());
                // Headless runs shut the workbench down directly without any dialog.
                if (WorkbenchUtil.isHeadless())
                {
                    WorkbenchUtil.shutdownWorkbench();
                }

                else
                {
                    // The formatted title becomes the dialog title and the chosen message becomes
                    // its body; the parameter names of shutdownWithWarning are reversed relative
                    // to this use.
                    String longString = MessageFormat.format(Messages.LicenseState_NotLicensedTitle, myPlatformProduct.getFriendlyName());
                    shutdownWithWarning(longString, logFileMessage);
                } // not headless
            }

            private void shutdownWithWarning(
                final String shortString,
                final String longString
                )
            {
                // JFace dialogs block on open by default, so the workbench shuts down only after
                // the user closes the warning.
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MessageDialog dialog = new MessageDialog(
                            WorkbenchUtil.findShell(),
                            shortString,  // title
                            null, // accept the default window icon
                            longString,
                            MessageDialog.WARNING,
                            new String[] { IDialogConstants.OK_LABEL },
                            0);
                        dialog.open();
                        WorkbenchUtil.shutdownWorkbench();
                    }
                };

                WorkbenchUtil.safeUiExec(null, r);
            }
        } // LicenseShutdownHandler

        /**
         * False only while requestLicenseSynchronously has a request running.
         */
        private boolean needsRestartOnUpdate = true;
        private PlatformProduct myPlatformProduct;
        /**
         * Null until setupLicenseClient runs; several methods use it without a null check and rely
         * on setup having succeeded.
         */
        private BaseLicenseClient myLicenseClient;
        private LoggingFeedback myLoggingFeedback;
        /**
         * Returned when this wrapper registers as a connector; used for removal and for the
         * unlistened availability query.
         */
        private BaseLicenseStateChangeListener myLicenseListener;
        /**
         * One-shot guard for the expiry log in isAvailable.
         */
        private AtomicBoolean expiryDateLogged = new AtomicBoolean(false);
        /**
         * Set when client setup throws; nothing shown here clears it.
         */
        private boolean myDisabled;
        /**
         * Null until the first updateState; afterwards true or false, and callbacks may force it
         * to false.
         */
        private Boolean myState;
        /**
         * Set by serial and product updates and by finish; read and cleared in handleWizardClosed.
         */
        private boolean refresh = false;
        /**
         * Last serial or product update event code, set back to -1 whenever a wizard closes.
         */
        private int myEvent = -1;
        /**
         * Set when isAvailable starts a license request; once true, isNaggable always returns
         * false.
         */
        private AtomicBoolean naggedAlready = new AtomicBoolean(false);
        /**
         * Allows one acquire dialog or request per check-in; cleared in isAvailable and set again
         * by refreshUiOnCheckin.
         */
        private boolean myShowAcquireDialog = true;
    } // InternalProduct

    /**
     * Null until first needed and again after reloadInternalProducts; rebuilt by
     * getInternalProducts.
     */
    private InternalProduct[] myInternalProducts;
    /**
     * Each listener list is guarded by its own monitor in every add, remove and snapshot.
     */
    private List<LicenseAgent.Listener> myListeners = new ArrayList<LicenseAgent.Listener>();
    private List<RefreshListener> refreshListeners = new ArrayList<RefreshListener>();

    private static LicensingToolkit getLicensingToolkit(Display display)
    {
        // The map is created on first call. Weak keys let a display's toolkit be dropped once the
        // display is no longer referenced elsewhere.
        if (ourDisplay2Lt == null)
            ourDisplay2Lt = new WeakHashMap<Display, LicensingToolkit>();
        // A null display maps to the workbench display, so both share one toolkit.
        if (display == null)
            display = PlatformUI.getWorkbench().getDisplay();
        if (!ourDisplay2Lt.containsKey(display))
            ourDisplay2Lt.put(display, new LicensingToolkit(display));
        return ourDisplay2Lt.get(display);
    }

    private static Map<Display, LicensingToolkit> ourDisplay2Lt;

    /**
     * Shared instance used by callers; its wrapper array is built on first use.
     */
    public static LicenseState INSTANCE = new LicenseState();
}
