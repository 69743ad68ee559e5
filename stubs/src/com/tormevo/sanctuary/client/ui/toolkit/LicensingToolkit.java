/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.ui.toolkit;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.client.ILicenseable;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** Creates the composites and dialogs that show the state of a licence. */
public class LicensingToolkit {
	/** @param display the display of its composites; the stand-in takes it from each parent */
	public LicensingToolkit(Display display) {
	}

	public Composite newNaggyComposite(LicensingFormToolkit ft, Composite parent, int style, ILicenseable lic,
			int productId, int skuId) {
		return newComposite("Naggy licence", parent, style, lic, productId, skuId);
	}

	public Composite newTrialComposite(LicensingFormToolkit ft, Composite parent, int style, ILicenseable lic,
			int productId, int skuId) {
		return newComposite("Trial licence", parent, style, lic, productId, skuId);
	}

	public Composite newTermComposite(LicensingFormToolkit ft, Composite parent, int style, ILicenseable lic,
			int productId, int skuId) {
		return newComposite("Term licence", parent, style, lic, productId, skuId);
	}

	public Composite newUnlicensedComposite(LicensingFormToolkit ft, Composite parent, int style, ILicenseable lic,
			int productId, int skuId) {
		return newComposite("Unlicensed", parent, style, lic, productId, skuId);
	}

	private Composite newComposite(String kind, Composite parent, int style, ILicenseable lic, int productId,
			int skuId) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new FillLayout());
		Product p = lic == null ? null : lic.getProductInfo();
		Label label = new Label(composite, SWT.WRAP);
		label.setText(kind + ": " + (p == null ? null : p.getTitle()) + " (product " + productId + ", SKU " + skuId
				+ "), " + (lic == null ? 0 : lic.getDaysLeft()) + " days left");
		return composite;
	}

	/** Asks whether the product's licence, checked in, is to be acquired again; button 0 acquires. */
	public MessageDialog newAquireLicenseDialog(Shell shell, String productName) {
		return new MessageDialog(shell, "Acquire Licence", null,
				"The licence of " + productName + " was checked in. Acquire it again?", MessageDialog.QUESTION,
				new String[] { "Acquire", "Cancel" }, 0);
	}
}
