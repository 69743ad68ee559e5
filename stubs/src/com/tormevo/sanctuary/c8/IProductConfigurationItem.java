/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.c8;

public interface IProductConfigurationItem {
	String getCustomAttributeName();

	String getDisplayName();

	int getProductId();

	boolean isSkuless();

	boolean isMandatory();
}
