package com.tormevo.licenseagent;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.client.ICheckinPolicyActionProvider;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Tells the user that a licence that was checked in could not be acquired
 * again: an error dialog while the workbench runs, the log when headless.
 */
public class CheckinPolicyActionProvider implements ICheckinPolicyActionProvider {

	public static final CheckinPolicyActionProvider INSTANCE = new CheckinPolicyActionProvider();

	private CheckinPolicyActionProvider() {
	}

	public void reacquireFailed(Product product) {
		final String message = MessageFormat.format(
				Messages.CheckinPolicy_ErrorReacquireMessage,
				product == null ? null : product.getTitle());
		if (WorkbenchUtil.isHeadless()) {
			SanctuaryPlugin.error(message);
			return;
		}
		WorkbenchUtil.safeUiExec(null, new Runnable() {
			public void run() {
				MessageDialog.openError(WorkbenchUtil.findShell(),
						Messages.CheckinPolicy_Title, message);
			}
		});
	}
}
