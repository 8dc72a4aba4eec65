/*
 * Stand-in for the billing client's purchase (see IabHelper): the item type, the purchase's JSON
 * as the store gives it, and its signature. The getters read the JSON.
 */
package com.android.app.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String itemType_;
	private final String originalJson_;
	private final String signature_;
	private final JSONObject json_;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		itemType_ = itemType;
		originalJson_ = jsonPurchaseInfo;
		signature_ = signature;
		json_ = new JSONObject(jsonPurchaseInfo);
	}

	public String getItemType() {
		return itemType_;
	}

	public String getOrderId() {
		return json_.optString("orderId");
	}

	public String getPackageName() {
		return json_.optString("packageName");
	}

	public String getSku() {
		return json_.optString("productId");
	}

	public long getPurchaseTime() {
		return json_.optLong("purchaseTime");
	}

	public int getPurchaseState() {
		return json_.optInt("purchaseState");
	}

	public String getDeveloperPayload() {
		return json_.optString("developerPayload");
	}

	public String getToken() {
		return json_.optString("token", json_.optString("purchaseToken"));
	}

	public String getOriginalJson() {
		return originalJson_;
	}

	public String getSignature() {
		return signature_;
	}
}
