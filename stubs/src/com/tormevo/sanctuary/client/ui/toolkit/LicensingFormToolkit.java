/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.ui.toolkit;

import org.eclipse.swt.widgets.Display;

/** Form styling of the licensing composites on one display. */
public class LicensingFormToolkit {
	private final Display display;

	public LicensingFormToolkit(Display display) {
		this.display = display;
	}

	public Display getDisplay() {
		return display;
	}
}
