/*
 * Parses a product's JSON into its product id and price, keeping the raw text for toString.
 */
package com.ixvira.mmpurchasemanager.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store's getSkuDetails gives them in JSON.
 */
public class SkuDetails {
	private final String mJson;
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		// A missing key gives "", so an entry without productId is filed in Inventory under the
		// empty sku.
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
