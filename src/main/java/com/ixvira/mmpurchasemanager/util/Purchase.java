/*
 * Parses one purchase's JSON into its product id, purchase state and token, keeping the raw JSON
 * and the signature beside them.
 */
package com.ixvira.mmpurchasemanager.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store gives it in JSON, with the store's signature of that JSON.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSku;
	private final int mPurchaseState;
	private final String mToken;
	private final String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		// The opt reads give "" or 0 for a missing key instead of throwing, so only unparsable
		// JSON throws. An empty token then makes IabHelper.consume return IABHELPER_MISSING_TOKEN.
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getToken() { return mToken; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
