package com.taltabex.common.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store's product details and the user's purchases, by product id.
 */
public class Inventory {
	Map<String, ProductDetails> mSkuMap = new HashMap<String, ProductDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public ProductDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

	public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }

	public List<String> getAllSkus() { return new ArrayList<String>(mSkuMap.keySet()); }

	public void addSkuDetails(ProductDetails d) { mSkuMap.put(d.getProductId(), d); }

	/** A purchase may cover several products; it is listed under each. */
	public void addPurchase(Purchase p) {
		for (String sku : p.getProducts())
			mPurchaseMap.put(sku, p);
	}
}
