/*
 * Stand-in for the Play store's in-app billing client (IabHelper and the classes beside it), which
 * talks to the store's billing service on a device and is not served here. The store it stands
 * for is unpaid: it owns nothing until a test's own call puts a purchase there (addOwnedPurchase),
 * or until a purchase screen's result carries one, which only a test's own result does. Setup,
 * queries and consumes report at once, on the calling thread.
 */
package com.android.app.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
	private static final String TAG = "IabHelper";

	// Response codes of the billing service and of this client
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public static final String ITEM_TYPE_INAPP = "inapp";

	// The store's purchase screen and what its result carries
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** What the store holds for this user, by sku. */
	private static final Map<String, Purchase> owned_ = new LinkedHashMap<String, Purchase>();

	private int requestCode_ = 0;
	private OnIabPurchaseFinishedListener purchaseListener_ = null;

	public IabHelper(Context context, String base64PublicKey) {
		Log.d(TAG, "IabHelper created, key " + base64PublicKey);
	}

	/** A test's own call: the store now holds this purchase. */
	public static void addOwnedPurchase(Purchase purchase) {
		synchronized (owned_) {
			owned_.put(purchase.getSku(), purchase);
		}
	}

	/** A test's own call: the store holds nothing again. */
	public static void clearOwnedPurchases() {
		synchronized (owned_) {
			owned_.clear();
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory;
		synchronized (owned_) {
			inventory = new Inventory(owned_);
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/** Starts the store's purchase screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		requestCode_ = requestCode;
		purchaseListener_ = listener;
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.putExtra("ITEM_ID", sku);
		intent.putExtra("DEVELOPER_PAYLOAD", extraData);
		activity.startActivityForResult(intent, requestCode);
	}

	/** false when the result is not the purchase screen's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != requestCode_ || purchaseListener_ == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener_;
		purchaseListener_ = null;
		int response = (data == null) ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_CANCELED) {
			response = IABHELPER_USER_CANCELLED;
		}
		Purchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try {
				if (purchaseData == null || signature == null) {
					throw new JSONException("no purchase data");
				}
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
				addOwnedPurchase(purchase);
			} catch (JSONException e) {
				response = IABHELPER_BAD_RESPONSE;
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase result " + response), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean isOwned;
		synchronized (owned_) {
			isOwned = owned_.remove(purchase.getSku()) != null;
		}
		int response = isOwned ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
		listener.onConsumeFinished(purchase, new IabResult(response, "Consume " + purchase.getSku()));
	}

	public void dispose() {
		purchaseListener_ = null;
	}
}
