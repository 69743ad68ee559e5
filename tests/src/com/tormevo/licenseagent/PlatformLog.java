package com.tormevo.licenseagent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/** Collects what reaches the platform log while it is open. */
class PlatformLog implements ILogListener, AutoCloseable {

	private final List<IStatus> entries = new CopyOnWriteArrayList<IStatus>();

	PlatformLog() {
		Platform.addLogListener(this);
	}

	public void logging(IStatus status, String plugin) {
		entries.add(status);
	}

	/** Whether an entry of that severity holding the text arrives within two seconds. */
	boolean has(int severity, String text) throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			for (IStatus s : entries)
				if (s.getSeverity() == severity && s.getMessage().contains(text))
					return true;
			Thread.sleep(50);
		}
		return false;
	}

	public void close() {
		Platform.removeLogListener(this);
	}
}
