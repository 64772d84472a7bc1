package com.ixvira.mmpurchasemanager.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the product details that IabHelper.queryInventoryAsync read.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** Returns null when the store gave no details for sku. */
	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

	/** Returns null when sku is not owned. */
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
