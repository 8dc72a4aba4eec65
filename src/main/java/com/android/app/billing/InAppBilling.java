/*
 * Connects Google Play in-app billing, through IabHelper, with native code, which gets every
 * result as a status code plus SKU, signature and JSON. init stores the activity. checkInventory
 * builds a fresh helper with the public key from the manifest meta-data and starts setup. Setup
 * then queries the inventory, and only the first owned SKU is reported. buy starts a purchase flow
 * whose result comes back through onActivityResultCall to purchaseFinishedListener. A successful
 * restore or purchase is kept in purchase_ until consumePurchase consumes it, and
 * consumeFinishedListener reports that outcome through consumeResult. helper_, isRestore_ and
 * purchase_ are static state shared by all these paths, and buy needs checkInventory to have
 * created helper_.
 */
package com.android.app.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.app.billing.util.IabHelper;
import com.android.app.billing.util.IabResult;
import com.android.app.billing.util.Inventory;
import com.android.app.billing.util.Purchase;

import java.util.Iterator;
import java.util.List;

public class InAppBilling {
	// ログ用のタグ
	private static final String TAG = "aql_debug";
	
	static {
		// ネイティブライブラリの読み込み
		System.loadLibrary("AndroidAppCpp");
	}

	// 公開鍵を格納したメタデータのキー
	private static final String BASE64_ENCODED_PUBLIC_KEY_KEY = "com.android.app.billing_key";

	// GoogleAppStorで登録したProductIDを定義しておく
	private static final String PRODUCT_ID_NON_CONSUMABLE =
			"non_consumable";
	private static final String PRODUCT_ID_SUBSCRIPTIONS =
			"subscription";
	/**
	 * SKUs are matched by substring. non_consumable itself contains consumable, so the
	 * non-consumable test must come before the consumable test.
	 */
	private static final String PRODUCT_ID_CONSUMABLE =
			"consumable";

	// 実際に購入処理を行うクラスです
	/** IAB helper */
	private static IabHelper helper_ = null;
	/** リストア実行中フラグ */
	private static boolean isRestore_ = false;

	// 状態情報
	private static final int CONSUME_RESULT_NONE = 0;
	/**
	 * These codes are the status argument passed to both buyBeforeConsume and consumeResult.
	 */
	private static final int CONSUME_RESULT_SUCCESS= 1;
	private static final int CONSUME_RESULT_BUY_ERROR= 2;
	private static final int CONSUME_RESULT_CONSUME_ERROR= 3;
	private static final int CONSUME_RESULT_RESTORE_SUCCESS= 4;
	private static final int CONSUME_RESULT_RESTORE_ERROR= 5;
	private static final int CONSUME_RESULT_RESTORE_NONE= 6;
	
	/**
	 * アクティビティー保持
	 */
	private static Activity activity_ = null;

	/**
	 * 購入成功アイテム
	 */
	private static Purchase purchase_ = null;

	/**
	 * Activityで呼び出す 初期化
	 *
	 * @param activity アクティビティクラス
	 */
	static public void init(Activity activity) {
		activity_ = activity;
	}
	
	/**
	 * 購入処理の結果をネイティブ側へ通知する
	 */
	static public native void buyBeforeConsume(int status, String id, String signature, String data);

	/**
	 * A null purchase sends the status with three null strings, as the error and nothing-owned
	 * reports do.
	 */
	private static void buyBeforeConsumeNative(int status, Purchase purchase) {
		if (purchase != null) {
			buyBeforeConsume(status, purchase.getSku(), purchase.getSignature(), purchase.getOriginalJson());
		} else {
			buyBeforeConsume(status, null, null, null);
		}
	}

	/**
	 * アプリ内課金の処理を開始する（購入関連系）
	 */
	public static void buy(String productId, String payload) {
		// Clearing the flag makes a successful purchase report SUCCESS instead of RESTORE_SUCCESS.
		isRestore_ = false;
		Log.d(TAG, "buy:" + "helper_.launchPurchaseFlow");
		// helper_ is created only by checkInventory, so that call must come first. The request
		// code is passed on with the flow.
		helper_.launchPurchaseFlow(activity_, productId,
				10001, purchaseFinishedListener, payload);
	}

	public static void checkInventory() {
		if (null != helper_) {
			// Each call replaces the helper, so the old one is disposed first.
			helper_.dispose();
		}

		String key = null;
		try {
			PackageManager pm = activity_.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(
					activity_.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// If the package lookup fails, key stays null and the helper is still created with it.
			key = bundle.getString(BASE64_ENCODED_PUBLIC_KEY_KEY);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, BASE64_ENCODED_PUBLIC_KEY_KEY + " not found");
		}
		helper_ = new IabHelper(activity_, key);

		// Set before setup, so the inventory results from this path use the restore statuses.
		isRestore_ = true;
		helper_.startSetup(setupFinishedListener);
	}

	/**
	 * リスナ
	 */

	private static IabHelper.OnIabSetupFinishedListener setupFinishedListener =
			new IabHelper.OnIabSetupFinishedListener() {
		// Either a failed setup or a missing helper sends RESTORE_ERROR with no purchase and skips
		// the inventory query.
		public void onIabSetupFinished(IabResult result) {
			Log.d(TAG, "Setup finished.");

			// 成功可否
			boolean succeeded = true;
			if (!result.isSuccess()) {
				// Oh noes, there was a problem.
				Log.d(TAG, "Get product info failed[1]");
				succeeded = false;
			}

			// Have we been disposed of in the meantime?
			if (null == helper_) {
				Log.d(TAG, "Get product info failed[2]");
				succeeded = false;
			}

			if (succeeded) {
				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				helper_.queryInventoryAsync(queryInventoryListener);
			} else {
				// 購入失敗の通知
				buyBeforeConsumeNative(CONSUME_RESULT_RESTORE_ERROR, null);
			}
		}
	};

	private static IabHelper.QueryInventoryFinishedListener queryInventoryListener =
			new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "onQueryInventoryFinished");

			// 成功可否
			boolean succeeded = true;

			// Have we been disposed of in the meantime?
			if (null == helper_) {
				Log.d(TAG, "Get product info failed[3]");
				succeeded = false;
			} else if (result.isFailure()) {
				Log.d(TAG, "Get product info failed[4]");
				succeeded = false;
			}

			// Stays false when the query fails and when the first SKU is a non-consumable or a
			// subscription. Those cases fall through to RESTORE_ERROR; for example, an owned
			// item_non_consumable is logged and then reported as a restore error.
			boolean hasPurchase = false;

			if (succeeded) {
				// 課金未処理アイテムの取得を開始する
				List<String> list = inventory.getAllOwnedSkus();
				// With no owned SKUs it reports RESTORE_NONE and returns early, so the
				// RESTORE_ERROR report at the end does not follow it.
				if (0 >= list.size()) {
					// 課金未処理アイテムなし
					Log.d(TAG, "課金未処理アイテムなし");
					buyBeforeConsumeNative(CONSUME_RESULT_RESTORE_NONE, null);
					return;
				} else {
					// 課金未処理アイテムあり
					// 先頭のアイテムのみ処理する
					Log.d(TAG, "課金未処理アイテムあり");
					// Only the first SKU of the list is read. Any others stay owned until a later
					// query.
					Iterator<String> i = list.iterator();
					if (i.hasNext()) {
						String id = i.next();
						Purchase purchase = inventory.getPurchase(id);
						dumpProductInfo(purchase);

						if (id.indexOf(PRODUCT_ID_NON_CONSUMABLE) != -1) {
							// これは買い切り型商品
							Log.d(TAG, "Buy non consumable:" + id);
						} else if (id.indexOf(PRODUCT_ID_SUBSCRIPTIONS) != -1) {
							// これは継続型商品
							Log.d(TAG, "Buy subscriptions:" + id);
						} else if (id.indexOf(PRODUCT_ID_CONSUMABLE) != -1) {
							// これは消費型商品
							// データ通知します。
							Log.d(TAG, "Buy consumable:" + id);
							
							// The flag was set by checkInventory, but a buy call since then clears
							// it, which turns the status into SUCCESS.
							if (false != isRestore_) {
								buyBeforeConsumeNative(CONSUME_RESULT_RESTORE_SUCCESS, purchase);
							}
							else {
								buyBeforeConsumeNative(CONSUME_RESULT_SUCCESS, purchase);
							}
							// データを保存します。
							purchase_ = purchase;
							// The purchase is kept so that consumePurchase can consume it later.
							hasPurchase = true;
						} else {
							// それ以外は消費型商品として扱う
							Log.d(TAG, "Buy consumable:" + id);
							
							// Any SKU that matches none of the three ids takes the same path as a
							// consumable.
							if (false != isRestore_) {
								buyBeforeConsumeNative(CONSUME_RESULT_RESTORE_SUCCESS, purchase);
							}
							else {
								buyBeforeConsumeNative(CONSUME_RESULT_SUCCESS, purchase);
							}
							// データを保存します。
							purchase_ = purchase;
							hasPurchase = true;
						}
					}// if
				}// if
			}// if

			// リストアに失敗したので購入失敗の通知をする
			if (hasPurchase == false) {
				// Reached after a failed query, or when the first SKU was a non-consumable or a
				// subscription.
				buyBeforeConsumeNative(CONSUME_RESULT_RESTORE_ERROR, null);
			}
		}
	};

	static IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG,
					"IabHelper.OnIabPurchaseFinishedListener.onIabPurchaseFinished() in Android start");

			// Have we been disposed of in the meantime?
			if (null == helper_) {
				Log.d(TAG,
						"原因不明課金失敗１ 料金発生せず レシートチェックなし");
				// The purchase given by the helper is passed on as it is, and it may be null.
				buyBeforeConsumeNative(CONSUME_RESULT_BUY_ERROR, purchase);
			}
			// ヤバイエラーの場合
			else if (result.isFailure()) {
				Log.d(TAG, "原因不明課金失敗２:error " + result.getResponse());
				// A response of -1005 is reported as BUY_ERROR. Every other failure is reported as
				// CONSUME_ERROR.
				if (-1005 == result.getResponse()) {

					Log.d(TAG,
							"原因不明課金失敗２-１ 料金発生せず レシートチェックなし");
					buyBeforeConsumeNative(CONSUME_RESULT_BUY_ERROR, purchase);

				} else {
					Log.d(TAG,
							"原因不明課金失敗２-２ 料金発生？ レシートチェックなし");
					buyBeforeConsumeNative(CONSUME_RESULT_CONSUME_ERROR, purchase);
				}
			}
			// 取引に成功した場合データ通知します。
			else {
				Log.d(TAG, "購入成功。最終チェックへ 料金発生 レシートチェックなし");

				// After buy the flag is false, so this normally reports SUCCESS.
				if (false != isRestore_) {
					buyBeforeConsumeNative(CONSUME_RESULT_RESTORE_SUCCESS, purchase);
				}
				else {
					buyBeforeConsumeNative(CONSUME_RESULT_SUCCESS, purchase);
				}
				// データを保存します。
				purchase_ = purchase;
			}
			Log.d(TAG,
					"IabHelper.OnIabPurchaseFinishedListener.onIabPurchaseFinished() in Android end");
		}

	};

	/**
	 * Results here go to native code through consumeResult, not buyBeforeConsume.
	 */
	private static IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG,
					"IabHelper.OnConsumeFinishedListener.OnConsumeFinishedListener() in Android start");

			dumpProductInfo(purchase);

			// Have we been disposed of in the meantime?
			if (null == helper_) {
				Log.d(TAG,
						"原因不明課金失敗３ 料金発生 レシートチェックなし");
				consumeResultNative(CONSUME_RESULT_CONSUME_ERROR, purchase);
			} else if (result.isSuccess()) {
				// The restore flag alone decides between the two success statuses.
				if (isRestore_) {
					consumeResultNative(CONSUME_RESULT_RESTORE_SUCCESS, purchase);
				}
				else {
					consumeResultNative(CONSUME_RESULT_SUCCESS, purchase);
				}
			} else {
				Log.d(TAG,
						"原因不明課金失敗４ 料金発生 レシートチェックなし"
								+ " ここにくるということは、未処理のアイテムがあることになる。");
				consumeResultNative(CONSUME_RESULT_CONSUME_ERROR, purchase);
			}

			Log.d(TAG,
					"IabHelper.OnConsumeFinishedListener.OnConsumeFinishedListener() in Android end");
		}

	};

	/**
	 * 課金処理を完了する。
	 */
	static public boolean consumePurchase() {
		// Returns true only when a purchase is stored. The consume itself runs later, and its
		// outcome arrives through consumeFinishedListener.
		boolean succeeded = false;

		if (null != purchase_) {
			succeeded = true;
			Log.d(TAG, "comsume start");
			activity_.runOnUiThread(new Runnable() {
				public void run() {
					// purchase_ is read when the runnable runs, not when consumePurchase is
					// called. It is cleared once the asynchronous consume has started.
					InAppBilling.helper_.consumeAsync(purchase_, consumeFinishedListener);
					purchase_ = null;
				}
			});
		}
		return succeeded;
	}

	public native static void consumeResult(int status, String id, String signature, String data);

	/**
	 * Has the same shape as buyBeforeConsumeNative, but reports through consumeResult.
	 */
	private static void consumeResultNative(int status, Purchase purchase) {
		if (purchase != null) {
			consumeResult(status, purchase.getSku(), purchase.getSignature(), purchase.getOriginalJson());
		} else {
			consumeResult(status, null, null, null);
		}
	}

	/**
	 * Only writes to the debug log, and skips a null purchase.
	 */
	private static void dumpProductInfo(Purchase data) {
		if (null != data) {
			Log.d(TAG, "ItemType = " + data.getItemType());
			Log.d(TAG, "OrderId = " + data.getOrderId());
			Log.d(TAG, "PackageName = " + data.getPackageName());
			Log.d(TAG, "Sku = " + data.getSku());
			Log.d(TAG, "PurchaseTime = " + data.getPurchaseTime());
			Log.d(TAG, "PurchaseState = " + data.getPurchaseState());
			Log.d(TAG, "DeveloperPayload = " + data.getDeveloperPayload());
			Log.d(TAG, "Token = " + data.getToken());
			Log.d(TAG, "Signature = " + data.getSignature());
		}
	}

	/**
	 * Activity に onActivityResult が呼び出されたときに、Activity で呼び出す
	 *
	 * @param requestCode リクエストコード - Activity#onActivityResult の引数に渡されたリクエストコード
	 * @param resultCode リザルトコード - Activity#onActivityResult の引数に渡されたリザルトコード
	 * @param data インテント - Activity#onActivityResult の引数に渡されたインテント
	 */
	static public void onActivityResultCall(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "InAppBillingManager.onActivityResultCall() in Android start");
		// Without a helper the result is not passed on, and the end log line is not written.
		if (null != helper_) {
			// ActivityResult が結果になるので、Billing 側に処理を任せる
			helper_.handleActivityResult(requestCode, resultCode, data);
			Log.d(TAG, "InAppBillingManager.onActivityResultCall() in Android end");
		}
	}
}
