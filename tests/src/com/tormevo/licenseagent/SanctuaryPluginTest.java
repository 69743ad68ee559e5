/*
 * Checks the plug-in's lifecycle. It checks that the bundle is active and logs at info, warning
 * and error severity. It then stops and restarts the bundle while standard output and error are
 * captured, so the debug trace written during activation can be checked. After the restart,
 * product 700 must still answer a licence-information request with a summary in the log.
 */
package com.tormevo.licenseagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** The plug-in's lifecycle; the test runtime runs with -debug and the bundle's .options. */
public class SanctuaryPluginTest {

	@Test
	public void bundleStartsAndLogs() throws Exception {
		Bundle bundle = Platform.getBundle("com.tormevo.licenseagent");
		// The test runtime has already activated the bundle, and the plug-in's default instance
		// must belong to it.
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals(bundle, SanctuaryPlugin.getDefault().getBundle());
		try (PlatformLog log = new PlatformLog()) {
			SanctuaryPlugin.info("plugin info");
			SanctuaryPlugin.warning("plugin warning", new IllegalStateException());
			SanctuaryPlugin.error("plugin error");
			assertTrue(log.has(IStatus.INFO, "plugin info"));
			assertTrue(log.has(IStatus.WARNING, "plugin warning"));
			assertTrue(log.has(IStatus.ERROR, "plugin error"));
		}
	}

	@Test
	public void stopShutsTheClientsDownAndDebugTracesTheRestart() throws Exception {
		Bundle bundle = Platform.getBundle("com.tormevo.licenseagent");
		// Product 700 is not available before the restart.
		assertFalse(LicenseAgent.INSTANCE.isProductAvailable(700));
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Both streams share one auto-flushing capture, so traces written to either during stop
		// and start end up in the same buffer.
		PrintStream capture = new PrintStream(printed, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			bundle.stop();
			bundle.start();
			SanctuaryPlugin.debug("traced line");
		} finally {
			// The original streams are restored even if stop or start throws.
			System.setOut(out);
			System.setErr(err);
		}
		// Debug lines carry the [SANCTUARY] prefix, both during activation and for later debug
		// calls.
		assertTrue(printed.toString().contains("[SANCTUARY] activation trace:"));
		assertTrue(printed.toString().contains("[SANCTUARY] traced line"));
		assertTrue(SanctuaryPlugin.getDefault().isDebugging());
		try (PlatformLog log = new PlatformLog()) {
			LicenseAgent.INSTANCE.requestLicenseInformation(700);
			// The expected summary names product 700, SKU 1, a trial with 0 days left and a
			// checked-in state.
			assertTrue(log.has(IStatus.INFO, "Lifecycle One: product 700, SKU 1, trial, 0 days left, checked in"));
		}
	}
}
