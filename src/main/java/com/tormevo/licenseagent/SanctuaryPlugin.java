/*
 * Eclipse plug-in activator that keeps the most recently constructed instance in a static field
 * and offers static helpers that send messages to the platform log. Console debug output is
 * switched on in start only when the platform is debugging and the bundle's "/domain" debug option
 * equals "emea". stop calls LicenseState's shutdown after the base class has stopped.
 */
package com.tormevo.licenseagent;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class SanctuaryPlugin extends AbstractUIPlugin {
	//The shared instance.
	private static SanctuaryPlugin ourPlugin;
	/**
	 * Assigned only in start, so debug and debugError print nothing before activation.
	 */
	private static boolean ourIsDebug;
	
	
	/**
	 * The constructor.
	 */
	public SanctuaryPlugin() {
		super();
		ourPlugin = this;
	}

	/**
	 * Returns the shared instance.
	 */
	public static SanctuaryPlugin getDefault() {
		return ourPlugin;
	}
	public void start(BundleContext context) throws Exception {
		super.start(context);
		ourIsDebug = super.isDebugging()  && "emea".equals(Platform.getDebugOption(context.getBundle().getSymbolicName() + "/domain") );
		if (ourIsDebug) {
			System.err.println("[SANCTUARY] activation trace:");
			Thread.dumpStack();
		}
	}
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		LicenseState.INSTANCE.shutdown();
	}
	
	public static void info(String message) {
		log (message, IStatus.INFO, null);
	}
	public static void warning(String message, Throwable e) {
		log (message, IStatus.WARNING, e);
	}
	public static void error(String message) {
		log (message, IStatus.ERROR, null);
	}
	public static void error(String message, Throwable e) {
		log (message, IStatus.ERROR, e);
	}
	/**
	 * Echoes to the console when debugging, but writes to the platform log only once an instance
	 * exists; the severity is also used as the status code.
	 */
	public static void log(String message, int severity, Throwable e) {
		debugError(message, e);
        if (ourPlugin != null) {
            ourPlugin.getLog().log(new Status(severity, getID(), severity, message, e));
        }
	}
	public static String getID() {
		// Falls back to a fixed id before construction, so statuses still carry a plug-in id.
		return ourPlugin == null ? "com.tormevo.licenseagent" : ourPlugin.getBundle().getSymbolicName();
	}
	public static void debug(String message) {
		if (ourIsDebug) {
			System.out.println("[SANCTUARY] " + message);
		}
	}
	private static void debugError(String message, Throwable e) {
		if (ourIsDebug) {
			System.out.println("[SANCTUARY ERROR] " + message);
			if (e != null) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Overrides the inherited check, so callers see the combined condition computed in start
	 * rather than plain platform debugging.
	 */
	public boolean isDebugging() {
		return ourIsDebug;
	}
}
