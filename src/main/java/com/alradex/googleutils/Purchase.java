/*
 * Parses the store's purchase JSON once to get productId as the sku, and keeps the raw text for
 * toString. JSON without productId throws JSONException from the constructor, which IabHelper
 * treats as bad purchase data.
 */
package com.alradex.googleutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, as the store reports it: the purchase JSON and its signature.
 */
public class Purchase
{
	private final String mOriginalJson;
	private final String mSku;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSku = o.getString("productId");
	}

	public String getSku() { return mSku; }

	@Override
	public String toString()
	{
		return "Purchase: " + mOriginalJson;
	}
}
