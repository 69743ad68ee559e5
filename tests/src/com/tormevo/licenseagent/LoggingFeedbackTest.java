/*
 * Checks the text and severity that LoggingFeedback writes to the platform log for four events.
 * The first test runs with no licence client set. The second initialises a BaseLicenseClient for
 * the Basic product and attaches it with setLicenseClient, and then every message is expected to
 * start with the licence title and continue in lower case. A PlatformLog opened around the calls
 * collects the entries, and has waits for each expected one.
 */
package com.tormevo.licenseagent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tormevo.sanctuary.client.BaseLicenseClient;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

/** LoggingFeedback's messages, without and with a licence title. */
public class LoggingFeedbackTest {

	@Test
	public void messagesWithoutTitle() throws Exception {
		LoggingFeedback feedback = new LoggingFeedback();
		try (PlatformLog log = new PlatformLog()) {
			feedback.infoBorrowedLicenseInUse(5400000L);
			feedback.errorLicenseExpired();
			feedback.infoLicenseExpiresIn(3);
			feedback.errorNetworkLicense("server down");
			// 5,400,000 ms is 90 minutes, which is expected as 1 hour and 30 minutes.
			assertTrue(log.has(IStatus.INFO, "A borrowed licence is in use: 1 hour(s) and 30 minute(s) left."));
			assertTrue(log.has(IStatus.INFO, "The licence has expired."));
			assertTrue(log.has(IStatus.INFO, "The licence expires in 3 day(s)."));
			assertTrue(log.has(IStatus.ERROR, "The network licence could not be obtained: server down"));
		}
	}

	@Test
	public void messagesWithTheLicenceTitle() throws Exception {
		PlatformProduct basic = LicenseAgent.INSTANCE.getProductForName(100, "Basic");
		LoggingFeedback feedback = new LoggingFeedback();
		BaseLicenseClient client = new BaseLicenseClient(basic, feedback, CheckinPolicyActionProvider.INSTANCE, true);
		client.init();
		client.getClient(true);
		// The client is attached only after init and getClient have run, so the title-prefixed
		// messages below come from a fully prepared client.
		feedback.setLicenseClient(client);
		try (PlatformLog log = new PlatformLog()) {
			// leftover seconds are dropped
			feedback.infoBorrowedLicenseInUse(2 * 3600000L + 5 * 60000L + 59000L);
			feedback.errorLicenseExpired();
			feedback.infoLicenseExpiresIn(3);
			feedback.errorNetworkLicense("server down");
			// 7,559,000 ms is 2 h 5 min 59 s, and only the hours and whole minutes appear in the
			// text.
			assertTrue(log.has(IStatus.INFO, "Tests Basic: a borrowed licence is in use: 2 hour(s) and 5 minute(s) left."));
			assertTrue(log.has(IStatus.INFO, "Tests Basic: the licence has expired."));
			assertTrue(log.has(IStatus.INFO, "Tests Basic: the licence expires in 3 day(s)."));
			assertTrue(log.has(IStatus.ERROR, "Tests Basic: the network licence could not be obtained: server down"));
		}
	}
}
