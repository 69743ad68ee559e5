/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.feature.loader;

import java.io.File;

/** Where a licensed product's licences are found. */
public interface IFeatureLoader {
	int getLockType();

	int getProductId();

	int getSkuId();

	File getInfoDir();

	File getRootDir();

	File getLicenseDirectory();
}
