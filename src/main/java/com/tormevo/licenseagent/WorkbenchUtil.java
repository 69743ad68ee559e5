package com.tormevo.licenseagent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.configuration.ILocalSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IIncludedFeatureReference;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.osgi.framework.Bundle;

/**
 * WorkbenchUtil provides static utility methods to deal with PDE/Eclipse objects.
 *
 */
public class WorkbenchUtil {
	/**
	 * The first shell of the workbench display is returned. This is null when there is no display
	 * or no shell, and the dialog then has no parent.
	 */
	static Shell findShell() {
		Display display = PlatformUI.getWorkbench().getDisplay();
		if (display != null) {
			Shell[] shells = display.getShells();
			if (shells.length > 0) {
				return shells[0];
			}
		}
		return null;
	}

	private static void saveEditors() {
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++) {
				pages[j].saveAllEditors(true);
			}
		}
	}

	public static void shutdownWorkbench() {
		// The splash screen is dismissed before the workbench closes.
		Platform.endSplash();
		try {
			saveEditors();
			// Failures while closing are swallowed so that System.exit is always reached.
			PlatformUI.getWorkbench().close();	
		} catch (Throwable t) {
		}
		System.exit(0);
	}

	public static void promptToRestartWorkbench() {
		MessageDialog dialog = 
			new MessageDialog(findShell(), Messages.WorkbenchUtil_RestartRequiredTitle,
					null, Messages.WorkbenchUtil_RestartRequiredMessage,
					MessageDialog.QUESTION,
					new String[] {IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL},
					0);
		// Index 0 is the Yes button, which is also the default.
		int ret = dialog.open();
		if (ret == 0) {
			saveEditors();
			PlatformUI.getWorkbench().restart();
		}
	}
	
	public static boolean isHeadless() {
		// This is true whenever the workbench is not running, which also covers before startup and
		// after shutdown.
		boolean isHeadless = true;
		if (PlatformUI.isWorkbenchRunning()) {
			isHeadless = false;
		}
		
		return isHeadless;
	}
	
	/**
	 * In headless mode, or on the UI thread, the runnable runs before this returns. Otherwise it
	 * is queued with asyncExec and may run later, or not at all if no display is found.
	 */
	public static void safeUiExec (Composite composite, Runnable runnable) {
		if (isHeadless()) {
			runnable.run();
		} else {
			// Outside the UI thread, hand the runnable asynchronously to a
			// display; on the UI thread, run it directly.
			//
			if (Display.getCurrent() == null) {
				// Displays are tried in this order: the composite's, then the workbench's, then
				// the default one.
				Display display = null;
				if (composite != null) {
					display = composite.getDisplay();
				}
				if (display == null) {
					display = PlatformUI.getWorkbench().getDisplay();
					if (display == null) {
						display = Display.getDefault();
					}
				}
				if (display != null) {
					display.asyncExec(runnable);
				}
			} else {
				runnable.run();
			}
		}
	}
	
	static IFeature getFeature(String featureID) {
		// A null ID returns null without querying the sites.
		if (featureID != null) {
			IConfiguredSite[] sites = getConfiguredSites();
			for (int i = 0; i < sites.length; i++) {
				IFeatureReference[] refs = sites[i].getFeatureReferences();
				for (int j = 0; j < refs.length; j++) {
					try {
						// Only the identifier is compared, not the version. The first match across
						// all sites wins, and a reference that fails to load is skipped.
						if (!featureID.equals(refs[j].getVersionedIdentifier().getIdentifier())) {
							continue;
						}
						return refs[j].getFeature(new NullProgressMonitor());
					} catch (CoreException ex) {
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	public static File[] getConfiguredSiteDirs() {
		List<File> dirs = new ArrayList<File>();
		IConfiguredSite[] sites = getConfiguredSites();
		for (int i = 0; i < sites.length; i++) {
			URL siteURL = sites[i].getSite().getURL();
			try {
				// FileLocator.resolve turns platform URLs into file URLs. Sites that cannot be
				// resolved are left out, so the array can be shorter than the site list.
				File siteFile = new Path(null, FileLocator.resolve(siteURL).getFile()).toFile();
				dirs.add(siteFile);
			} catch (IOException ex) {
			}
		}
		return dirs.toArray(new File[dirs.size()]);
	}

	private static IConfiguredSite[] getConfiguredSites() {
		try {
			return getInstallConfiguration().getConfiguredSites();
		} catch (CoreException ex) {
			SanctuaryPlugin.error(ex.getMessage(), ex);
			// An empty array lets callers loop zero times instead of handling the error.
			return new IConfiguredSite[0];
		}
	}

	private static IInstallConfiguration getInstallConfiguration() throws CoreException {
		ILocalSite localSite = SiteManager.getLocalSite();
		return localSite.getCurrentConfiguration();
	}
	
	public static void reopenUserInterfaceElements(final PlatformProduct product) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				try {
					monitor.beginTask(
							MessageFormat.format(Messages.WorkbenchUtil_reopenGUI,
									product.getFriendlyName()), 1);
					closeProductViewParts(product, monitor, true);
					monitor.worked(1);
				} finally {
					monitor.done();
				}				
			}
		};
		IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
		try {
			// Failures are only printed; the caller is not told whether the reopen finished.
			progressService.runInUI(progressService, runnable, null);
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	public static void closeUserInterfaceElements(final PlatformProduct product) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				try {
					String message = MessageFormat.format(Messages.WorkbenchUtil_closeGUI,
							product.getFriendlyName());
					// There are two work units: perspectives are closed first, so the view-part
					// pass only visits perspectives that remain open.
					monitor.beginTask(message, 2);
					closeProductPerspectives(product, monitor);
					monitor.worked(1);
					closeProductViewParts(product, monitor, false);
					monitor.worked(1);
				} finally {
					monitor.done();
				}
			}
		};
		IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
		try {
			// This runs in the UI thread with the progress service as context and no scheduling
			// rule. Failures and interruptions are ignored.
			progressService.runInUI(progressService, runnable, null);
		} catch (InvocationTargetException ex) {
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Collects all bundle identifiers from the given feature.
	 * 
	 * @param feature the feature, must not be <code>null</code>
	 * @return the bundle identifiers, never <code>null</code>
	 */
	static Set collectBundleIdentifiers(IFeature feature) {
		Set<String> pluginSet = new HashSet<String>();
		collectBundleIdentifiers(feature, pluginSet);
		return pluginSet;
	}
	
	static boolean isLicensedBundle (Bundle bundle, List<Bundle> bundles) {
		if (bundle == null)
			return false;
		
		// Ensure that we protect against recursive bundle dependency structures
		if (bundles.contains(bundle))
			return false;
		Object object = bundle.getHeaders().get("Require-Bundle");
		if (object == null)
			return false;
		
		// Process one dependency at a time
		String dependencies = object.toString();
		
		// Strip any double quoted strings, since they may contain
		// substrings with comma's inside the set of quotes.
		// If enclosed quotes are found, replace them with
		// a single character string.
		//
		StringBuilder sb = new StringBuilder();
		boolean inquotes = false;
		// Tokenizing on double quotes makes the tokens alternate between outside and inside a
		// quoted value, so each quoted value becomes "X" and its commas no longer split entries.
		// For example, a;version="[1.0,2.0)",b becomes a;version="X",b.
		StringTokenizer strTok = new StringTokenizer(dependencies, "\""); //$NON-NLS-1$
		while (strTok.hasMoreTokens()) {
			String str = strTok.nextToken();
			if (inquotes)
				str = "\"X\""; //$NON-NLS-1$
			sb.append(str);
			inquotes = !inquotes;
		}
		dependencies = sb.toString();
		
		// Convert string of dependencies to a tokenizer
		StringTokenizer strTok1 = new StringTokenizer(dependencies, ","); //$NON-NLS-1$
		while (strTok1.hasMoreTokens()) {
			String dependency = strTok1.nextToken().trim();
			// This matches when this plug-in's ID appears anywhere in the entry, including as part
			// of a longer ID or in an attribute.
			if (dependency.indexOf(SanctuaryPlugin.getID()) >= 0)
				return true;
			// This drops the attributes and directives after the first ';' so that only the
			// symbolic name is looked up.
			int index = dependency.indexOf(";"); //$NON-NLS-1$
			if (index >= 0)
				dependency = dependency.substring(0, index).trim();
			// Platform.getBundle returns null for a name that is not installed, and a null bundle
			// counts as not licensed.
			if (isLicensedBundle(Platform.getBundle(dependency), bundles))
				return true;
			// The dependency is recorded only after its own check returned false. Later checks
			// that use the same list skip it.
			bundles.add(Platform.getBundle(dependency));
		}
		return false;
	}

	private static void collectBundleIdentifiers(IFeature feature, Set<String> pluginIDs) {
		IPluginEntry[] plugins = feature.getPluginEntries();
		for (int i = 0; i < plugins.length; i++) {
			VersionedIdentifier pluginIdentifier = plugins[i].getVersionedIdentifier();
			pluginIDs.add(pluginIdentifier.getIdentifier());
		}
		try {
			IIncludedFeatureReference[] includedFeatureReferences = feature.getIncludedFeatureReferences();
			for (int i = 0; i < includedFeatureReferences.length; i++) {
				try {
					// A subfeature that cannot be loaded is skipped together with the features it
					// includes. The set keeps each plug-in ID once even when several features list
					// it.
					IFeature subfeature = includedFeatureReferences[i].getFeature(new NullProgressMonitor());
					collectBundleIdentifiers(subfeature, pluginIDs);
				} catch (CoreException ex) {
				}
			}
		} catch (CoreException ex) {
		}
	}

	/**
	 * Close the perspectives provided by the Platform product
	 * 
	 * @param product the product, must not be <code>null</code>
	 * @param monitor the progress monitor
	 */
	private static void closeProductPerspectives(PlatformProduct product, IProgressMonitor monitor) {
		System.out.println(product.getProductBundleIdentifiers());
		Collection perspectiveIDs = collectExtensionIDs(product.getProductBundleIdentifiers(),
				"org.eclipse.ui.perspectives", //$NON-NLS-1$
				"perspective"); //$NON-NLS-1$
		SanctuaryPlugin.debug("Closing perspectives " + perspectiveIDs); //$NON-NLS-1$
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();				
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++) {
				IWorkbenchPage page = pages[j];
				IPerspectiveDescriptor currentPerspective = page.getPerspective();
				IPerspectiveDescriptor[] openPerspectives = page.getOpenPerspectives();
				// Each matching non-current perspective is activated first, because
				// savePerspectiveAs and the close act on the active perspective. The current one is
				// handled last, so the page is left on its original perspective whenever that one
				// survives.
				for (int k = 0; k < openPerspectives.length; k++) {
					IPerspectiveDescriptor pd = openPerspectives[k];
					if (perspectiveIDs.contains(pd.getId())) {
						if (pd != currentPerspective) {
							page.setPerspective(pd);
							monitor.subTask(MessageFormat.format(
									Messages.WorkbenchUtil_closeGUI_perspective,
									pd.getLabel()));
							page.savePerspectiveAs(page.getPerspective());
							page.closePerspective(pd, true, true);
						} else {
							// will be treated below
						}
					} else {
						// no licensed perspective to close
					}
				}
				// The original perspective is activated again before it is checked, so that saving
				// and closing apply to it.
				if (currentPerspective != null) {
					page.setPerspective(currentPerspective);
					if (perspectiveIDs.contains(currentPerspective.getId())) {
						monitor.subTask(MessageFormat.format(
								Messages.WorkbenchUtil_closeGUI_perspective,
								currentPerspective.getLabel()));
						page.savePerspectiveAs(page.getPerspective());
						page.closePerspective(currentPerspective, true, true);
					} else {
						// no licensed perspective to close
					}
				}
			}
		}
	}

	/**
	 * Close view parts provided by the Platform product
	 * 
	 * @param product the product, must not be <code>null</code>
	 * @param monitor the progress monitor
	 * @param reopen whether the perspectives are saved and reset afterwards
	 */
	private static void closeProductViewParts(final PlatformProduct product, IProgressMonitor monitor, boolean reopen) {
		Collection viewIDs = collectExtensionIDs(product.getProductBundleIdentifiers(),
				"org.eclipse.ui.views", "view"); //$NON-NLS-1$ //$NON-NLS-2$
		Collection editorIDs = collectExtensionIDs(product.getProductBundleIdentifiers(),
				"org.eclipse.ui.editors", "editor"); //$NON-NLS-1$ //$NON-NLS-2$
		SanctuaryPlugin.debug("Closing views " + viewIDs); //$NON-NLS-1$
		SanctuaryPlugin.debug("Closing editors " + editorIDs); //$NON-NLS-1$
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++) {
				IWorkbenchPage page = pages[j];
				IPerspectiveDescriptor currentPerspective = page.getPerspective();
				// close views and editors for current perspective
				if (currentPerspective != null ) {
					// With reopen, each perspective's layout is saved before its product views are
					// hidden. The reset further down then brings those views back from the saved
					// layout.
					if (reopen) {
						monitor.subTask(MessageFormat.format(
								Messages.WorkbenchUtil_reopenGUI_viewParts,
								product.getFriendlyName(), currentPerspective.getLabel()));
						page.savePerspectiveAs(page.getPerspective());
					} else {
						monitor.subTask(MessageFormat.format(
								Messages.WorkbenchUtil_closeGUI_viewParts,
								product.getFriendlyName(), currentPerspective.getLabel()));
					}
					closeProductViewParts(page, viewIDs, editorIDs);
				} else {
					// no perspective
				}
				// A null current perspective matches no entry, so every open perspective is
				// visited here. The page is then left on the last one.
				IPerspectiveDescriptor[] openPerspectives = page.getOpenPerspectives();
				for (int k = 0; k < openPerspectives.length; k++) {
					IPerspectiveDescriptor pd = openPerspectives[k];
					if (pd != currentPerspective) {
						page.setPerspective(pd);
						if (reopen) {
							monitor.subTask(MessageFormat.format(
									Messages.WorkbenchUtil_reopenGUI_viewParts,
									product.getFriendlyName(), pd.getLabel()));
							page.savePerspectiveAs(page.getPerspective());
						} else {
							monitor.subTask(MessageFormat.format(
									Messages.WorkbenchUtil_closeGUI_viewParts,
									product.getFriendlyName(), pd.getLabel()));
						}
						closeProductViewParts(page, viewIDs, editorIDs);
					}
				}
				// Resets happen only after product parts are closed in every perspective of the
				// page, and the original perspective is reset last.
				if (reopen) {
					for (int k = 0; k < openPerspectives.length; k++) {
						IPerspectiveDescriptor pd = openPerspectives[k];
						if (pd != currentPerspective) {
							page.setPerspective(pd);
							page.resetPerspective();
						}
					}
				}
				// Reactivating the original perspective undoes the switches made by the loops
				// above.
				if (currentPerspective != null) {
					page.setPerspective(currentPerspective);
					if (reopen) {
						page.resetPerspective();
					}
				} else {
					// there is no perspective
				}
			}
		}
	}

	/**
	 * Hides the given views and closes the given editors in the given page.
	 * 
	 * @param page the window page, must not be <code>null</code>
	 * @param viewIDs the ids of the views to hide, must not be <code>null</code>
	 * @param editorIDs the ids of the editors to close must not be <code>null</code>
	 */
	private static void closeProductViewParts(IWorkbenchPage page, Collection viewIDs, Collection editorIDs) {
		IViewReference[] viewRefs = page.getViewReferences();
		for (int i = 0; i < viewRefs.length; i++) {
			IViewReference viewRef = viewRefs[i];
			if (viewIDs.contains(viewRef.getId())) {
				page.hideView(viewRef);
			}
		}
		// Editors are gathered first and closed in one call. With save set to true, the user is
		// prompted for any dirty ones.
		List<IEditorReference> editorsToClose = new ArrayList<IEditorReference>();
		IEditorReference[] editorRefs = page.getEditorReferences();
		for (int i = 0; i < editorRefs.length; i++) {
			IEditorReference editorRef = editorRefs[i];
			if (editorIDs.contains(editorRef.getId())) {
				editorsToClose.add(editorRef);
			}
		}
		page.closeEditors(editorsToClose.toArray(new IEditorReference[editorsToClose.size()]), true);
	}

	/**
	 * Finds all extensions whose namespace is contained in the given set of
	 * bundle identifiers, or, if the set is <code>null</code>, whose bundle
	 * is licensed.
	 * 
	 * @param bundleIdentifiers the bundle identifiers, may be <code>null</code>
	 * @param extensionID the extension point for which to search for extensions
	 * @param configElement the name of the configuration element
	 * @return the collection of extension ids
	 */
	private static Collection collectExtensionIDs(Collection bundleIdentifiers, String extensionID, String configElement) {
		List<String> extensionIDs = new ArrayList<String>();
		IExtensionPoint point = Platform.getExtensionRegistry()
				.getExtensionPoint(extensionID);
		IExtension[] extensions = point.getExtensions();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (int i = 0; i < extensions.length; i++) {
			IExtension extension = extensions[i];
			boolean suitableExtension = false;
			String namespace = extension.getNamespaceIdentifier();
			if (bundleIdentifiers == null) {
				Bundle bundle = Platform.getBundle(namespace);
				if (isLicensedBundle(bundle, bundles))
					suitableExtension = true;
			} else {
				if (bundleIdentifiers.contains(namespace)) {
					suitableExtension = true;
				}
			}
			if (suitableExtension) {
				IConfigurationElement[] configElements = extension
						.getConfigurationElements();
				for (int j = 0; j < configElements.length; j++) {
					if (configElement.equals(configElements[j].getName())) {
						String id = configElements[j].getAttribute("id"); //$NON-NLS-1$
						if (id != null) {
							extensionIDs.add(id);
						} else {
							// invalid extension
						}
					} else {
						// other configuration element
					}
				}
			}
		}
		return extensionIDs;
	}
}
