/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client;

import com.tormevo.sanctuary.c8.Product;

/** Told when a licence that was checked in could not be acquired again. */
public interface ICheckinPolicyActionProvider {
	void reacquireFailed(Product product);
}
