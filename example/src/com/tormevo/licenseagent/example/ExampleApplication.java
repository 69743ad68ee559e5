/*
 * Runs the example as an Equinox application. start creates the SWT display and runs the
 * workbench, with ExamplePerspective as the first window's perspective, until the workbench ends.
 * stop closes a running workbench from outside.
 */
package com.tormevo.licenseagent.example;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The host's part: creates the workbench on the example's perspective.
 */
public class ExampleApplication implements IApplication {

	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public String getInitialWindowPerspectiveId() {
					return ExamplePerspective.ID;
				}
			});
			// A restart request from the workbench becomes EXIT_RESTART; any other code, such as a
			// normal close, becomes EXIT_OK.
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			// This runs in finally, so the display is released even when the workbench throws.
			display.dispose();
		}
	}

	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			final Display display = PlatformUI.getWorkbench().getDisplay();
			// syncExec runs the close on the display's UI thread, because stop may be called from
			// another thread.
			display.syncExec(new Runnable() {
				public void run() {
					PlatformUI.getWorkbench().close();
				}
			});
		}
	}
}
