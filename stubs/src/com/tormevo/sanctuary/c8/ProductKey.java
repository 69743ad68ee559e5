/*
 * Stand-in for the licensing SDK (com.tormevo.sanctuary.*), which can't be had here; see
 * README.md. Its licence check always refuses.
 */
package com.tormevo.sanctuary.c8;

public class ProductKey {
	protected final int productId;
	protected final int skuId;

	public ProductKey(int productId, int skuId) {
		this.productId = productId;
		this.skuId = skuId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		ProductKey other = (ProductKey) obj;
		return productId == other.productId && skuId == other.skuId;
	}

	@Override
	public int hashCode() {
		return 31 * productId + skuId;
	}
}
