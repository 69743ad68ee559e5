package com.tormevo.licenseagent.example;

import com.tormevo.licenseagent.LicenseAgent;
import com.tormevo.licenseagent.PlatformProduct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/**
 * Lists the known products with their SKUs and whether each is available,
 * and the limited view of the example's product while it isn't available.
 */
public class ExampleView extends ViewPart {

	public static final String ID = "com.tormevo.licenseagent.example.view";

	private Composite parent;

	public void createPartControl(Composite parent) {
		this.parent = parent;
		parent.setLayout(new GridLayout(1, false));
		LicenseAgent agent = LicenseAgent.INSTANCE;
		for (PlatformProduct product : agent.getAllKnownPlatformProducts()) {
			// asked before the label exists: the answer may open a dialog, which lays the view out
			boolean available = agent.isSkuAvailable(product.getProductId(), product.getSkuId());
			Label label = new Label(parent, SWT.NONE);
			label.setText(product.getFriendlyName() + " - " + product.getSkuName() + ": available=" + available);
		}
		if (!agent.isProductAvailable(ExampleProductProvider.PRODUCT_ID)) {
			Composite limited = new Composite(parent, SWT.BORDER);
			limited.setLayout(new FillLayout());
			limited.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			agent.createLimitedViewComposite(limited, ExampleProductProvider.PRODUCT_ID);
		}
	}

	public void setFocus() {
		parent.setFocus();
	}
}
