/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.client.gateway;

/** Identifies a licensed feature by product id and SKU id. */
public class LcFeatureKey {
	private final int productId;
	private final int skuId;

	public LcFeatureKey(int productId, int skuId) {
		this.productId = productId;
		this.skuId = skuId;
	}

	public int getProductId() {
		return productId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LcFeatureKey))
			return false;
		LcFeatureKey other = (LcFeatureKey) obj;
		return productId == other.productId && skuId == other.skuId;
	}

	@Override
	public int hashCode() {
		return 31 * productId + skuId;
	}
}
