/*
 * Keeps purchases and item details in two maps keyed by sku. IabHelper fills them through the
 * package-private add methods, and callers read them through the public getters. A second entry
 * for the same sku replaces the first.
 */
package com.alradex.googleutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and item details, as returned by an inventory query.
 */
public class Inventory
{
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	// null when the item isn't owned
	public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
	public boolean hasDetails(String sku) { return mSkuDetails.containsKey(sku); }
	public SkuDetails getSkuDetails(String sku) { return mSkuDetails.get(sku); }

	void addPurchase(Purchase p) { mPurchases.put(p.getSku(), p); }
	void addSkuDetails(SkuDetails d) { mSkuDetails.put(d.getSku(), d); }
	/**
	 * A copy, so the caller can extend the list without touching the map.
	 */
	List<String> getOwnedSkus() { return new ArrayList<String>(mPurchases.keySet()); }
}
