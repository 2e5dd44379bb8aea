// Stand-in for the Play Store's in-app billing service, which can't be had here: an in-memory service that never takes payment.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A catalogue of items and a list of owned purchases, both filled by its creator. It never creates a purchase:
 * its purchase screen always ends without one.
 */
public class BillingService extends IInAppBillingService.Stub
{
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	static final int RESPONSE_ITEM_UNAVAILABLE = 4;
	static final int RESPONSE_DEVELOPER_ERROR = 5;

	private final Context mContext;
	private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	private final ArrayList<String> mPurchaseData = new ArrayList<String>();
	private final ArrayList<String> mSignatures = new ArrayList<String>();

	public BillingService(Context context)
	{
		mContext = context;
	}

	public synchronized void addProduct(String sku, String title, String description, String price)
	{
		try
		{
			JSONObject o = new JSONObject();
			o.put("productId", sku);
			// Only type, price, title and description are set, while Play's SKU details also carry
			// fields such as price_amount_micros and price_currency_code.
			o.put("type", "inapp");
			o.put("price", price);
			o.put("title", title);
			o.put("description", description);
			mProducts.put(sku, o.toString());
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public synchronized void addOwnedPurchase(String purchaseJson, String signature)
	{
		mPurchaseData.add(purchaseJson);
		mSignatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Subscriptions ("subs") are always reported unavailable here, whereas the Play Store's
		// service supports them at API version 3.
		return apiVersion == 3 && "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle out = new Bundle();
		ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null)
		{
			out.putInt("RESPONSE_CODE", RESPONSE_DEVELOPER_ERROR);
			return out;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus)
		{
			if (mProducts.containsKey(sku)) details.add(mProducts.get(sku));
		}
		out.putInt("RESPONSE_CODE", RESPONSE_OK);
		out.putStringArrayList("DETAILS_LIST", details);
		return out;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
		String developerPayload)
	{
		// Here type and developerPayload are ignored, whereas the Play Store returns the payload
		// inside the purchase data.
		Bundle out = new Bundle();
		if (!mProducts.containsKey(sku))
		{
			out.putInt("RESPONSE_CODE", RESPONSE_ITEM_UNAVAILABLE);
			return out;
		}
		Intent intent = new Intent(mContext, PurchaseScreen.class).putExtra(PurchaseScreen.EXTRA_SKU, sku);
		out.putInt("RESPONSE_CODE", RESPONSE_OK);
		out.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, intent,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return out;
	}

	// all owned items in one page, so no continuation token
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		boolean inapp = "inapp".equals(type);
		Bundle out = new Bundle();
		out.putInt("RESPONSE_CODE", RESPONSE_OK);
		out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(inapp ? mPurchaseData : new ArrayList<String>()));
		out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(inapp ? mSignatures : new ArrayList<String>()));
		return out;
	}
}
