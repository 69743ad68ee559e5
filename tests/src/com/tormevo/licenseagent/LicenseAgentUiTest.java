/*
 * Tests the agent's dialogs, composites, wizard connectors and workbench provider on the
 * workbench's UI thread. Before each test a new shell is made and a timer runs every 100 ms to
 * record each visible message dialog as "title: texts" and close it; after each test the timer is
 * cancelled and the shell disposed. Tests assert on that recorded list, so a dialog counts only if
 * it stays open for at least one timer tick. Order annotations put the workbench view test last.
 */
package com.tormevo.licenseagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tormevo.sanctuary.client.BaseLicenseClient;
import com.tormevo.sanctuary.client.gateway.ILicenseRequestorEventHandler;
import com.tormevo.sanctuary.client.gateway.LicenseStateChangeManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs that need the workbench, run on its UI thread. Each message
 * dialog that opens is recorded ("title: texts") and closed, as if its first
 * button were pressed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LicenseAgentUiTest {

	/**
	 * Ids of the example view and perspective that the last test opens and closes.
	 */
	private static final String EXAMPLE_VIEW = "com.tormevo.licenseagent.example.view";
	private static final String EXAMPLE_PERSPECTIVE = "com.tormevo.licenseagent.example.perspective";

	private final LicenseAgent agent = LicenseAgent.INSTANCE;
	/**
	 * Filled only by the closer; one test clears it so that it counts only the dialogs of a single
	 * call.
	 */
	private final List<String> dialogs = new ArrayList<String>();
	/**
	 * Read when the test instance is built, so the instance must be built on the UI thread;
	 * elsewhere this is null and every test fails.
	 */
	private final Display display = Display.getCurrent();
	private Shell shell;
	private final Runnable closer = new Runnable() {
		public void run() {
			for (Shell s : display.getShells())
				if (s.isVisible() && s.getData() instanceof MessageDialog) {
					dialogs.add(s.getText() + ": " + texts(s));
					((MessageDialog) s.getData()).close();
				}
			// Rescheduling from inside the run keeps the closer firing, also within the event loop
			// of a modal dialog that is still open.
			display.timerExec(100, this);
		}
	};

	@BeforeEach
	public void closeDialogs() {
		shell = new Shell(display);
		display.timerExec(100, closer);
	}

	@AfterEach
	public void stopClosing() {
		// A negative delay cancels the pending run of this runnable, so no closer outlives the
		// test.
		display.timerExec(-1, closer);
		shell.dispose();
	}

	/**
	 * Walks nested composites depth first, skipping labels with empty text; each text is followed
	 * by a space, hence the trailing space in the expected strings.
	 */
	private static String texts(Composite composite) {
		StringBuilder sb = new StringBuilder();
		for (Control c : composite.getChildren()) {
			if (c instanceof Label && !((Label) c).getText().isEmpty())
				sb.append(((Label) c).getText()).append(' ');
			else if (c instanceof Composite)
				sb.append(texts((Composite) c));
		}
		return sb.toString();
	}

	/**
	 * Substring match against any recorded dialog, in any order.
	 */
	private boolean dialogShown(String text) {
		for (String d : dialogs)
			if (d.contains(text))
				return true;
		return false;
	}

	/**
	 * A fresh container per call keeps composites apart; the shell disposes them all after the
	 * test.
	 */
	private String limitedView(int productId) {
		Composite container = new Composite(shell, SWT.NONE);
		agent.createLimitedViewComposite(container, productId);
		return texts(container);
	}

	@Test
	public void limitedViewCompositeByLicenceKind() {
		// Each product is queried first, so each composite below reports a licence state already
		// computed by the agent.
		for (int id : new int[] { 900, 700, 210, 200 })
			agent.isProductAvailable(id);
		assertTrue(limitedView(900).startsWith("Naggy licence: Example Evaluation (product 900, SKU 4)"));
		assertTrue(limitedView(700).startsWith("Trial licence: Lifecycle One (product 700, SKU 1)"));
		assertTrue(limitedView(210).startsWith("Term licence: Named Lite (product 210, SKU 1)"));
		assertTrue(limitedView(200).startsWith("Unlicensed: Release Lite (product 200, SKU 1)"));
		// An unregistered product id gives only a plain message naming feature 0.
		assertEquals("Product 999 is not registered: feature 0 is not available. ", limitedView(999));

		agent.createLimitedComposite(shell, "Charts");
		// The label that createLimitedComposite just added is the shell's last child.
		Label centred = (Label) shell.getChildren()[shell.getChildren().length - 1];
		assertTrue((centred.getStyle() & SWT.CENTER) != 0);
		assertEquals("The feature \"Charts\" is not available with the current licence.", centred.getText());
	}

	@Test
	public void limitedMessageDialogWhileTheWorkbenchRuns() {
		// While the workbench runs, the same message opens a "Limited Licence" dialog instead of
		// going to the log.
		agent.showLimitedMessage(900, shell, "Charts");
		assertEquals(Arrays.asList("Limited Licence: "
				+ "The feature \"Charts\" is not available with the current licence. "), dialogs);
	}

	@Test
	public void wizardConnectorChoosesTheLocalOrNetworkedWizard() throws Exception {
		LoggingFeedback feedback = new LoggingFeedback();
		// The feedback is given the client after the client is built, since the client takes the
		// feedback in its constructor.
		BaseLicenseClient local = new BaseLicenseClient(LicenseAgentTest.sku(700, "One"), feedback, CheckinPolicyActionProvider.INSTANCE, true);
		feedback.setLicenseClient(local);
		BaseWizardLicensingUiConnector connector = new BaseWizardLicensingUiConnector(local, "local");
		connector.refreshLicensingUi();
		assertTrue(connector.shouldShowLicenseWizard());
		connector.launchWizard();
		// This dialog text is the one LicenseUIRequestor shows, so the local client led to the
		// registration wizard.
		assertTrue(dialogShown("The licence of product 700 can't be registered"));

		feedback = new LoggingFeedback();
		BaseLicenseClient networked = new BaseLicenseClient(LicenseAgentTest.sku(900, "Networked"), feedback,
				CheckinPolicyActionProvider.INSTANCE, true);
		feedback.setLicenseClient(networked);
		connector = new BaseWizardLicensingUiConnector(networked, "networked");
		connector.refreshLicensingUi();
		// For the networked client the refresh alone already shows the licence error dialog.
		assertTrue(dialogShown("License Error: Example Networked: licence error: The licence server refuses"));
		List<String> requested = new ArrayList<String>();
		LicenseStateChangeManager manager = LicenseStateChangeManager.getInstance();
		ILicenseRequestorEventHandler global = manager.getGlobalLicenseRequestHandler();
		// The proxy records every handler call as method name plus arguments; the former handler
		// is restored in finally.
		manager.setGlobalLicenseRequestHandler((ILicenseRequestorEventHandler) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ILicenseRequestorEventHandler.class },
				(proxy, method, args) -> {
					requested.add(method.getName() + Arrays.toString(args));
					return null;
				}));
		try {
			connector.launchWizard();
			networked.shutdown();
			int shown = dialogs.size();
			connector.refreshLicensingUi();
			// After shutdown a refresh opens no further dialog.
			assertEquals(shown, dialogs.size());
			connector.launchWizard();
		} finally {
			manager.setGlobalLicenseRequestHandler(global);
		}
		// Two launches give two handler calls; the second carries the refusal message that
		// SanctuaryWizardFactory builds.
		assertEquals(2, requested.size());
		assertTrue(requested.get(1).startsWith("error[The networked licence of product 900 SKU 1 can't be acquired"));
	}

	@Test
	public void networkedRefusalShowsTheErrorAndSetsTheStateFalse() throws Exception {
		AtomicInteger changes = new AtomicInteger();
		LicenseAgent.Listener listener = () -> changes.incrementAndGet();
		agent.addListener(listener);
		try (PlatformLog log = new PlatformLog()) {
			assertFalse(agent.isSkuAvailable(800, 1));
			assertTrue(dialogShown("License Error: Networked Test: licence error: The licence server refuses"));
			// first computed on connect, then set false by refreshUiOnError
			assertEquals(2, changes.get());
			// The information line shows the licence as checked out but invalidated.
			agent.requestLicenseInformation(800);
			assertTrue(log.has(IStatus.INFO, "checked out, invalidated, not licensed"));
		} finally {
			agent.removeListener(listener);
		}
	}

	@Test
	public void baseLicenceErrorDialogOncePerErrorCode() throws Exception {
		LoggingFeedback feedback = new LoggingFeedback();
		BaseLicenseClient client = new BaseLicenseClient(LicenseAgentTest.sku(810, "Base"), feedback, CheckinPolicyActionProvider.INSTANCE, true);
		client.init();
		client.getClient(true);
		feedback.setLicenseClient(client);
		// The same error code twice yields one dialog; a new code (8) yields another.
		feedback.error("first", 7);
		feedback.error("again", 7);
		feedback.error("other", 8);
		assertEquals(Arrays.asList("License Error: Base Licence: licence error: first ",
				"License Error: Base Licence: licence error: other "), dialogs);
	}

	@Test
	public void acquireAfterReleaseAsksAgainAndReportsTheRefusal() {
		agent.isSkuAvailable(820, 1);
		agent.release(820, 1);
		// Clears the dialogs of the query and release so only those of acquire are counted: the
		// acquire question, the refusal and the check-in notice.
		dialogs.clear();
		assertFalse(agent.acquire(820, 1));
		assertEquals(3, dialogs.size());
		assertTrue(dialogs.get(0).startsWith("Acquire Licence: The licence of Checked In Product was checked in."));
		assertTrue(dialogs.get(1).startsWith("License Error: Checkin Test: licence error:"));
		assertTrue(dialogs.get(2).startsWith("Licence Check-in: The licence of Checkin Test was checked in and could not"));
	}

	@Test
	@Order(Integer.MAX_VALUE) // the example's view asks for every licence
	public void workbenchUiProviderReopensAndClosesTheProductsUi() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart view = page.showView(EXAMPLE_VIEW);
		LicensingWorkbenchUiProvider provider = new LicensingWorkbenchUiProvider();
		// Activation is expected to reopen the example view, so a different view instance is found
		// afterwards.
		provider.activateUiElements(900, 4);
		assertNotSame(view, page.findView(EXAMPLE_VIEW));
		assertTrue(page.findView(EXAMPLE_VIEW) != null);

		// The example perspective is opened first, so deactivation has both a view and a
		// perspective to close.
		PlatformUI.getWorkbench().showPerspective(EXAMPLE_PERSPECTIVE, page.getWorkbenchWindow());
		provider.deactivateUiElements(900, 4);
		assertNull(page.findView(EXAMPLE_VIEW));
		for (int i = 0; i < page.getOpenPerspectives().length; i++)
			assertFalse(EXAMPLE_PERSPECTIVE.equals(page.getOpenPerspectives()[i].getId()));
	}
}
