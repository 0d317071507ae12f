package com.taltabex.common.billing;

/**
 * A store product, optionally narrowed to one base plan and one offer of a subscription.
 * A null basePlanId or offerId matches any.
 */
public class ProductOfferId {
	public String productId;
	public String basePlanId;
	public String offerId;

	public ProductOfferId() {}

	public ProductOfferId(String productId) {
		this.productId = productId;
	}

	public ProductOfferId(String productId, String offerId) {
		this.productId = productId;
		this.offerId = offerId;
	}

	@Override
	public String toString() {
		return productId + (basePlanId != null ? "/" + basePlanId : "") + (offerId != null ? "/" + offerId : "");
	}
}
