/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.srs.v8.common;

import com.tormevo.sanctuary.c8.ProductKey;

import java.util.Objects;

/** Identifies one licence: product id, SKU id and the licence's random key. */
public class PiKey extends ProductKey {
	private final String randomKey;

	public PiKey(int productId, int skuId, String randomKey) {
		super(productId, skuId);
		this.randomKey = randomKey;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(randomKey, ((PiKey) obj).randomKey);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(randomKey);
	}
}
