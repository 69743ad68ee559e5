/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.gateway;

import java.io.File;
import java.util.Objects;

/** Identifies a licence manager: lock type, custom lock and info folder. */
public class SlmKey {
	private final int lockType;
	private final String customLock;
	private final File infoDir;

	public SlmKey(int lockType, File infoDir) {
		this(lockType, null, infoDir);
	}

	public SlmKey(int lockType, String customLock, File infoDir) {
		this.lockType = lockType;
		this.customLock = customLock;
		this.infoDir = infoDir;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SlmKey))
			return false;
		SlmKey other = (SlmKey) obj;
		return lockType == other.lockType && Objects.equals(customLock, other.customLock)
				&& Objects.equals(infoDir, other.infoDir);
	}

	@Override
	public int hashCode() {
		return Objects.hash(lockType, customLock, infoDir);
	}
}
