/*
 * Holds the plugin's message patterns, filled in by Eclipse NLS when the class loads: the static
 * initializer reads the bundle and assigns each value to the public static field whose name
 * matches its key. The patterns are used with MessageFormat; a "2" variant takes the product title
 * as its first argument, ahead of the arguments its plain variant takes. The private constructor
 * keeps the class from being instantiated.
 */
package com.tormevo.licenseagent;

import org.eclipse.osgi.util.NLS;

public final class Messages extends NLS {
	/**
	 * Base name of the properties bundle in this package; renaming a field also requires renaming
	 * its key there.
	 */
	private static final String BUNDLE_NAME = "com.tormevo.licenseagent.messages"; //$NON-NLS-1$

	/**
	 * LoggingFeedback formats this with hours then minutes; the "2" variant takes title, hours,
	 * minutes.
	 */
	public static String Info_borrowedLicense;
	public static String Info_borrowedLicense2;
	public static String Info_licenseExpired;
	public static String Info_licenseExpired2;
	public static String Info_licenseExpired_headless;
	public static String Info_licenseExpiresIn;
	public static String Info_licenseExpiresIn2;
	public static String Error_networkLicense;
	public static String Error_networkLicense2;
	public static String Error_missingLicenseKey;

	// License State Messages
	public static String LicenseState_NetworkErrorShutdown;
	public static String LicenseState_NotLicensedShutdown;
	public static String LicenseState_NotLicensedTitle;

	public static String LoggingFeedback_Error_0;
	public static String LoggingFeedback_Error_1;
	public static String LoggingFeedback_Error_2;
	public static String showLimitedMessage_title;
	public static String showLimitedMessage_pattern;
	public static String showFeatureNotRegistered;

	// Workbench util messages
	public static String WorkbenchUtil_closeGUI;
	public static String WorkbenchUtil_closeGUI_perspective;
	public static String WorkbenchUtil_closeGUI_viewParts;
	public static String WorkbenchUtil_errorCollectingPlugins;
	public static String WorkbenchUtil_reopenGUI;
	public static String WorkbenchUtil_reopenGUI_viewParts;

	public static String WorkbenchUtil_RestartRequiredMessage;
	public static String WorkbenchUtil_RestartRequiredTitle;

	public static String CheckinPolicy_ErrorReacquireMessage;
	public static String CheckinPolicy_Title;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
