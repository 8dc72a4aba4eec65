/*
 * Stand-in for the billing client's inventory (see IabHelper): the purchases the store holds.
 */
package com.android.app.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases_;

	Inventory(Map<String, Purchase> purchases) {
		purchases_ = new LinkedHashMap<String, Purchase>(purchases);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(purchases_.keySet());
	}

	public Purchase getPurchase(String sku) {
		return purchases_.get(sku);
	}
}
