/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.ui.wizard;

import com.tormevo.sanctuary.client.gateway.ILicenseRequestorEventHandler;
import com.tormevo.sanctuary.client.gateway.LicenseStateChangeManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Opens the licensing wizards. The wizards are a sign-in service that isn't rebuilt here: this
 * plain stand-in says that the licence server refuses the licence.
 */
public class SanctuaryWizardFactory {
	/**
	 * The networked licence wizard, blocking: tells the global licence request handler, where one
	 * is set, that the licence was refused.
	 * 
	 * @param args the product id and the SKU id
	 */
	public static void showNewBlockingWizard(int kind, Object[] args) {
		String message = "The networked licence of product " + args[0] + " SKU " + args[1]
				+ " can't be acquired: the licence server refuses it.";
		showBlocking(message);
		ILicenseRequestorEventHandler handler = LicenseStateChangeManager.getInstance().getGlobalLicenseRequestHandler();
		if (handler != null)
			handler.error(message);
	}

	/** A blocking dialog where the current thread has a display. */
	static void showBlocking(String message) {
		Display display = Display.getCurrent();
		if (display != null)
			MessageDialog.openError(display.getActiveShell(), "Licence Wizard", message);
	}
}
