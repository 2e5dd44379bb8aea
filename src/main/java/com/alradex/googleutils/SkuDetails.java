/*
 * Reads productId, which is required, and description, which is optional, from one item-details
 * JSON string. A missing description becomes an empty string, while a missing productId throws
 * JSONException.
 */
package com.alradex.googleutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of an item, from the JSON the billing service answers.
 */
public class SkuDetails
{
	private final String mSku;
	private final String mDescription;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	public String getDescription() { return mDescription; }
}
