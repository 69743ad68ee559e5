/*
 * Builds the example's only layout: the editor area is hidden and the example view is placed
 * beside it.
 */
package com.tormevo.licenseagent.example;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The example's perspective: its one view.
 */
public class ExamplePerspective implements IPerspectiveFactory {

	public static final String ID = "com.tormevo.licenseagent.example.perspective";

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		// The editor area serves only as the part to dock against, with the ratio 0.5f.
		layout.addView(ExampleView.ID, IPageLayout.LEFT, 0.5f, layout.getEditorArea());
	}
}
