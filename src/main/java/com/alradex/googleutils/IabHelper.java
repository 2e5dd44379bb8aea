/*
 * Wraps the Play billing service for one app. startSetup binds the service and keeps it in the
 * shared volatile field only if it supports API 3 for inapp items. The query and purchase methods
 * then read that field, and treat null as not set up. An inventory query pages through owned
 * purchases and then fetches item details in batches on a worker thread, posting its result to the
 * main thread. A purchase takes two steps: launchPurchaseFlow records the request code and
 * listener, and the activity result handed to handleActivityResult is checked against the app's
 * public key before it is reported. dispose unbinds the service and drops all state.
 */
package com.alradex.googleutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (API version 3) for managed "inapp" items.
 * <p>
 * Binds the Play Store's billing service, queries owned items and item details, and runs the purchase flow.
 * Every purchase must carry a valid signature made with the app's key; purchases that don't are rejected.
 * </p>
 */
public class IabHelper
{
	// billing service response codes
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;

	// local failures (negative, so they can't clash with the service's codes)
	public static final int RESPONSE_REMOTE_EXCEPTION = -1001;
	/**
	 * Returned when the service sends a missing list, mismatched lists, unparsable JSON or a
	 * response code of the wrong type.
	 */
	public static final int RESPONSE_BAD_RESPONSE = -1002;
	public static final int RESPONSE_VERIFICATION_FAILED = -1003;
	public static final int RESPONSE_SEND_INTENT_FAILED = -1004;
	public static final int RESPONSE_NOT_SET_UP = -1005;

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Item details are requested at most 20 skus per call; for example, 45 skus take three calls
	 * of 20, 20 and 5.
	 */
	private static final int SKU_DETAILS_BATCH = 20;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Bound to the main looper, so inventory results reach listeners on the main thread whichever
	 * thread ran the query.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private ServiceConnection mServiceConn;
	/**
	 * Written by the connection callbacks and read by whatever thread calls the query and purchase
	 * methods, hence volatile. It is null before setup succeeds and after a disconnect or dispose.
	 */
	private volatile IInAppBillingService mService;

	// the purchase flow awaiting its activity result
	private int mPurchaseRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey)
	{
		mContext = context;
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	// Binds the billing service; the listener hears whether in-app billing can be used.
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// mServiceConn is set only after a successful bind, so a setup that failed can be started
		// again; dispose clears it too.
		if (mServiceConn != null) throw new IllegalStateException("IabHelper is already set up.");

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// With no matching service the listener hears billing unavailable at once, and no bind is
		// attempted.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty())
		{
			listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}

		ServiceConnection conn = new ServiceConnection()
		{
			// The listener hears only the first connection. Later reconnections still store the
			// service but don't report again.
			private boolean mReported = false;

			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				logDebug("Billing service connected.");
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try
				{
					// A null binder interface counts as billing unavailable rather than raising an
					// exception.
					int response = service == null ? RESPONSE_BILLING_UNAVAILABLE
						: service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = response == RESPONSE_OK ? new IabResult(RESPONSE_OK, "Setup successful.")
						: new IabResult(response, "In-app billing v3 not supported.");
				}
				catch (RemoteException e)
				{
					result = new IabResult(RESPONSE_REMOTE_EXCEPTION, "Remote exception during setup.");
				}
				// On failure mService keeps its old value, null on first setup, so later calls
				// report RESPONSE_NOT_SET_UP.
				if (result.isSuccess()) mService = service;
				if (!mReported)
				{
					mReported = true;
					listener.onIabSetupFinished(result);
				}
			}

			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				// Until the service reconnects, every query and purchase call reports
				// RESPONSE_NOT_SET_UP.
				mService = null;
			}
		};

		boolean bound;
		try
		{
			// A SecurityException from bindService is handled like a refused bind: the listener
			// hears billing unavailable.
			bound = mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e)
		{
			bound = false;
		}
		if (!bound)
		{
			listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = conn;
	}

	public void dispose()
	{
		logDebug("Disposing.");
		// Unbinds only if a bind succeeded. Clearing the listener makes a purchase result that
		// arrives later return false from handleActivityResult.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	// Queries owned items (and item details) on a background thread; the listener is called on the main thread.
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
		final QueryInventoryFinishedListener listener)
	{
		// Read once on the calling thread, so the worker uses one reference throughout even if the
		// service disconnects meanwhile.
		final IInAppBillingService service = mService;
		new Thread(new Runnable()
		{
			public void run()
			{
				Inventory inventory = new Inventory();
				IabResult result;
				if (service == null)
				{
					result = new IabResult(RESPONSE_NOT_SET_UP, "IabHelper is not set up.");
				}
				else
				{
					try
					{
						result = queryInventory(service, querySkuDetails, moreSkus, inventory);
					}
					catch (RemoteException e)
					{
						result = new IabResult(RESPONSE_REMOTE_EXCEPTION, "Remote exception while querying inventory.");
					}
					catch (JSONException e)
					{
						result = new IabResult(RESPONSE_BAD_RESPONSE, "Bad item details from the billing service.");
					}
				}
				final IabResult r = result;
				// Listeners get the inventory only on success; on failure they get null, even if
				// some purchases were already collected.
				final Inventory inv = result.isSuccess() ? inventory : null;
				mMainHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(r, inv);
					}
				});
			}
		}, "IabHelper-queryInventory").start();
	}

	private IabResult queryInventory(IInAppBillingService service, boolean querySkuDetails, List<String> moreSkus,
		Inventory inventory) throws RemoteException, JSONException
	{
		String packageName = mContext.getPackageName();

		// owned items, page by page; only correctly signed purchases are taken
		String continuationToken = null;
		// The first page is asked for with a null token, and paging continues while the service
		// returns a non-empty token.
		do
		{
			Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
			int response = getResponseCode(owned);
			// An error on any page aborts the whole query, and the purchases gathered from earlier
			// pages are dropped with it.
			if (response != RESPONSE_OK) return new IabResult(response, "Error getting owned items.");

			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signatures are paired by index, so lists of unequal length reject the whole
			// response.
			if (dataList == null || signatureList == null || dataList.size() != signatureList.size())
			{
				return new IabResult(RESPONSE_BAD_RESPONSE, "Bad owned items list from the billing service.");
			}
			for (int i = 0; i < dataList.size(); i++)
			{
				String data = dataList.get(i);
				// A purchase that fails verification is logged and skipped; the rest of the query
				// goes on.
				if (!verifyPurchase(data, signatureList.get(i)))
				{
					Log.w(TAG, "Purchase signature verification failed; purchase left out: " + data);
					continue;
				}
				try
				{
					// Purchases are keyed by sku, so a sku seen twice keeps the later purchase.
					inventory.addPurchase(new Purchase(data, signatureList.get(i)));
				}
				catch (JSONException e)
				{
					Log.w(TAG, "Bad purchase data; purchase left out: " + data);
				}
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continuationToken));

		// item details
		List<String> skus = new ArrayList<String>();
		// Owned skus come first, then extra skus not already listed. For example, owned [a] and
		// moreSkus [a, b] give [a, b].
		if (querySkuDetails) skus.addAll(inventory.getOwnedSkus());
		if (moreSkus != null)
		{
			for (String sku : moreSkus) if (!skus.contains(sku)) skus.add(sku);
		}
		for (int i = 0; i < skus.size(); i += SKU_DETAILS_BATCH)
		{
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST",
				new ArrayList<String>(skus.subList(i, Math.min(i + SKU_DETAILS_BATCH, skus.size()))));
			Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
			int response = getResponseCode(details);
			if (response != RESPONSE_OK) return new IabResult(response, "Error getting item details.");

			ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
			if (detailsList == null) return new IabResult(RESPONSE_BAD_RESPONSE, "Bad item details from the billing service.");
			// A malformed details entry throws JSONException, which queryInventoryAsync turns into
			// RESPONSE_BAD_RESPONSE.
			for (String json : detailsList) inventory.addSkuDetails(new SkuDetails(json));
		}

		logDebug("Inventory query finished.");
		return new IabResult(RESPONSE_OK, "Inventory refreshed.");
	}

	// Starts the store's purchase screen; its result must be passed to handleActivityResult().
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
		String payload)
	{
		// A local copy, so the null check and the buy call use the same reference.
		IInAppBillingService service = mService;
		if (service == null)
		{
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_NOT_SET_UP, "IabHelper is not set up."), null);
			return;
		}

		try
		{
			logDebug("Getting buy intent for " + sku);
			Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			int response = getResponseCode(buy);
			if (response != RESPONSE_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			if (pendingIntent == null)
			{
				listener.onIabPurchaseFinished(new IabResult(RESPONSE_BAD_RESPONSE, "No buy intent for item " + sku + "."), null);
				return;
			}

			// Stored before the purchase screen is started, so a result that comes back quickly
			// still finds its listener.
			mPurchaseRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			// Cleared because no activity result will come for a flow that never started.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_SEND_INTENT_FAILED, "Failed to send buy intent."), null);
		}
		catch (RemoteException e)
		{
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_REMOTE_EXCEPTION, "Remote exception while starting purchase."), null);
		}
	}

	// Returns false if the result isn't for the purchase flow in progress; otherwise reports it to that flow's listener.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// False lets the caller handle the result itself. This also applies once the flow's result
		// was delivered or after dispose.
		if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before reporting, so a repeated result with the same code isn't delivered a
		// second time.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// Cancellation is checked before the data, so a cancel that comes with no data still
		// reports user cancelled.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			result = new IabResult(RESPONSE_USER_CANCELED, "User cancelled.");
		}
		else if (data == null)
		{
			result = new IabResult(RESPONSE_BAD_RESPONSE, "No data in purchase result.");
		}
		else
		{
			// Null extras give RESPONSE_BAD_RESPONSE, and extras with no code give RESPONSE_OK.
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// The checks run in a fixed order: result code, service response, data present,
			// signature, JSON. The first one to fail decides the result.
			if (resultCode != Activity.RESULT_OK)
			{
				result = new IabResult(RESPONSE_BAD_RESPONSE, "Unknown purchase result code " + resultCode + ".");
			}
			else if (response != RESPONSE_OK)
			{
				result = new IabResult(response, response == RESPONSE_USER_CANCELED ? "User cancelled." : "Purchase failed.");
			}
			else if (purchaseData == null || signature == null)
			{
				result = new IabResult(RESPONSE_BAD_RESPONSE, "Purchase data or signature missing.");
			}
			else if (!verifyPurchase(purchaseData, signature))
			{
				Log.w(TAG, "Purchase signature verification failed: " + purchaseData);
				result = new IabResult(RESPONSE_VERIFICATION_FAILED, "Signature verification failed.");
			}
			else
			{
				try
				{
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(RESPONSE_OK, "Purchase successful.");
				}
				catch (JSONException e)
				{
					result = new IabResult(RESPONSE_BAD_RESPONSE, "Bad purchase data.");
				}
			}
		}

		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	// True only if the signature is a valid SHA1withRSA signature of the data by the app's public key.
	private boolean verifyPurchase(String data, String signature)
	{
		// If the key, data or signature is empty, the check fails without any cryptography.
		if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) return false;
		try
		{
			// The base64 key is decoded as an X.509 SubjectPublicKeyInfo on every call; nothing is
			// cached.
			PublicKey key = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(data.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	// The service leaves RESPONSE_CODE out when all is well; it may be an Integer or a Long.
	private static int getResponseCode(Bundle b)
	{
		if (b == null) return RESPONSE_BAD_RESPONSE;
		Object o = b.get("RESPONSE_CODE");
		if (o == null) return RESPONSE_OK;
		// Any Number is narrowed, so for example Long 7 gives 7.
		if (o instanceof Number) return ((Number) o).intValue();
		// Any other type, such as a String, counts as a bad response.
		return RESPONSE_BAD_RESPONSE;
	}

	private void logDebug(String msg)
	{
		if (mDebugLog) Log.d(TAG, msg);
	}
}
