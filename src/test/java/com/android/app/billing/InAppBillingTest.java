/*
 * Robolectric tests for the restore, buy and consume paths of InAppBilling. setUp clears the
 * helper's owned purchases and runs one inventory check so that nothing is pending, then clears
 * the engine's log. Each report is a buyBeforeConsume or consumeResult call whose first number is
 * a result code. Per these tests, 1 means bought, 2 cancelled, 3 another failure, 4 restored, 5 an
 * owned item that is not consumable and 6 nothing to restore.
 */
package com.android.app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.app.billing.util.IabHelper;
import com.android.app.billing.util.Purchase;

import engine.Engine;

import java.util.List;

import jp.Fenrano.OMFI.AndriodAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
	private AndriodAppActivity activity_;

	@Before
	public void setUp() {
		activity_ = Robolectric.buildActivity(AndriodAppActivity.class).setup().get();
		IabHelper.clearOwnedPurchases();
		InAppBilling.checkInventory();
		Engine.reset();
	}

	private static String json(String sku) {
		// A minimal purchase JSON in which only the product id varies; the same string must come
		// back unchanged in the reports.
		return "{\"orderId\":\"o1\",\"packageName\":\"jp.Fenrano.OMFI\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"t1\"}";
	}

	private void result(int resultCode, Intent data) {
		ShadowActivity shadow = shadowOf(activity_);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		// Buying starts the purchase flow with request code 10001 and the SKU in ITEM_ID;
		// receiveResult then feeds back the store's answer.
		assertEquals(10001, request.requestCode);
		assertEquals("consumable_1", request.intent.getStringExtra("ITEM_ID"));
		shadow.receiveResult(request.intent, resultCode, data);
	}

	@Test
	public void restoresWhatTheStoreHolds() throws Exception {
		InAppBilling.checkInventory();
		// With nothing owned there is nothing to consume, and the check reports 6 with null
		// fields.
		assertFalse(InAppBilling.consumePurchase());
		IabHelper.addOwnedPurchase(new Purchase("inapp", json("consumable_100"), "sig"));
		InAppBilling.checkInventory();
		// Consuming the restored purchase reports it again, with the same code 4.
		assertTrue(InAppBilling.consumePurchase());
		assertEquals(List.of("buyBeforeConsume(6, null, null, null)", "buyBeforeConsume(4, consumable_100, sig, " + json("consumable_100") + ")",
				"consumeResult(4, consumable_100, sig, " + json("consumable_100") + ")"), Engine.calls());

		for (String sku : new String[] {"non_consumable_1", "subscription_1"}) {
			IabHelper.clearOwnedPurchases();
			IabHelper.addOwnedPurchase(new Purchase("inapp", json(sku), "sig"));
			Engine.reset();
			InAppBilling.checkInventory();
			// Owned items with these ids report 5 and carry no purchase details.
			assertEquals(List.of("buyBeforeConsume(5, null, null, null)"), Engine.calls());
		}
	}

	@Test
	public void aCanceledPurchaseIsABuyError() {
		InAppBilling.buy("consumable_1", "payload");
		// A cancelled result with no data reports code 2.
		result(Activity.RESULT_CANCELED, null);
		assertEquals(List.of("buyBeforeConsume(2, null, null, null)"), Engine.calls());
	}

	@Test
	public void aPurchaseIsReportedThenConsumed() {
		InAppBilling.buy("consumable_1", "payload");
		// RESPONSE_CODE 0 together with the purchase data and a signature counts as bought.
		result(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", json("consumable_1")).putExtra("INAPP_DATA_SIGNATURE", "sig"));
		assertTrue(InAppBilling.consumePurchase());
		assertEquals(List.of("buyBeforeConsume(1, consumable_1, sig, " + json("consumable_1") + ")",
				"consumeResult(1, consumable_1, sig, " + json("consumable_1") + ")"), Engine.calls());
		// Once the purchase is consumed, nothing is left, so a second consume returns false.
		assertFalse(InAppBilling.consumePurchase());
	}

	@Test
	public void anotherFailureIsAConsumeError() {
		InAppBilling.buy("consumable_1", "payload");
		// An OK result with response code 7 and no purchase data reports code 3.
		result(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
		assertEquals(List.of("buyBeforeConsume(3, null, null, null)"), Engine.calls());
	}
}
