/*
 * Bridges the game's purchase, achievement, video-capture and sign-in calls to Google Play billing
 * and Google Play Games. Billing starts lazily: the first updatePurchasesInternal creates the
 * IabHelper, sets it up, then queries inventory, and the inventory listener fills SkuInfo entries
 * and sets the flag that isDataAvailableInternal reports. Purchases go through the helper's
 * purchase flow, and the result returns through onActivityResult and mPurchaseFinishedListener to
 * nativeOnPurchaseComplete. The games client is built in onCreate, connected in onStart and
 * disconnected in onStop, and its failures are resolved through a sign-in activity that reports
 * back with RC_SIGN_IN. onDestroy nulls mHelper, and every billing listener checks for that before
 * it does anything.
 */
package com.alradex.telltale;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.alradex.googleutils.IabHelper;
import com.alradex.googleutils.IabResult;
import com.alradex.googleutils.Inventory;
import com.alradex.googleutils.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manager for google services.
 * <p>
 * Class for managing all google services interactions.
 * </p>
 */
public class GoogleActivity extends TelltaleActivity
	implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{
	static
	{
		// Runs once when the class is initialised, before any instance exists, so the native side
		// has its cached ids before any activity method can call into it.
		cacheJniMetadata();
	}

	/**
	 * Cached constructor, class and method id's for use in JNI from native code. Should be called when class is first
	 * loaded.
	 */
	private native static void cacheJniMetadata();	
	
	@Override
	protected String getPurchaseProviderInternal()
	{
		// Fixed provider name; it never depends on helper or connection state.
		return "Google";
	}
	
	@Override
	protected boolean isDataAvailableInternal()
	{
		// Turns true once the inventory query has called back, whether it failed or not, so a
		// caller polling this cannot wait forever on a failed query.
		return isDataReturned;
	}

	// does not wait for data to be returned from query
	// call isDataAvailable() to see if it's ready
	@Override
	public void updatePurchasesInternal(String[] skus)
	{
		Log.i("Telltale","updatePurchasesInternal");
		
		// Only the first call builds the helper; later calls return at once and their skus are
		// ignored, because mSkus and the query list both come from this first call.
		if ( mHelper == null )
		{
			 Log.d("Telltale", "Creating IAB helper.");
			 mHelper = new IabHelper(this, SigningKey.base64EncodedPublicKeyDontHack);

			 // Stored before setup starts because the inventory listener reads mSkus to decide
			 // which SkuInfo entries to fill.
			 mSkus = skus;
			 
	        // enable debug logging (for a production application, you should set this to false).
	        mHelper.enableDebugLogging(true); 
	        
	        Log.d("Telltale", "Starting setup.");
	        // Setup is asynchronous; this method returns before it finishes, and the inventory
	        // query is chained inside the setup callback.
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
	        {
	            public void onIabSetupFinished(IabResult result) 
	            {
	                Log.d("Telltale","Setup finished.");

	                if (!result.isSuccess()) 
	                {
	                    // Oh noes, there was a problem.
	                    complain("Problem setting up in-app billing: " + result);
	                    // On setup failure no query is made, so isDataReturned stays false.
	                    return;
	                }

	                // Have we been disposed of in the meantime? If so, quit.
	                if (mHelper == null) return; 

	                // IAB is fully set up. Now, let's get an inventory of stuff we own.
	                Log.d("Telltale","Setup successful. Querying inventory.");
	                // Copies the array into a mutable list, since Arrays.asList alone is a
	                // fixed-size view of the array.
	                List<String> additionalSkuList = new ArrayList<String>(Arrays.asList(skus));
	                // The false argument asks for no extra item details beyond this sku list; the
	                // result goes to mGotInventoryListener.
	                mHelper.queryInventoryAsync(false, additionalSkuList, mGotInventoryListener);
	            }
	        });
		}
	}

	@Override
	public void onPurchaseInternal(String inSku)
	{
		Log.i("Telltale","onPurchaseInternal");

        // The payload is always empty, and verifyDeveloperPayload accepts every purchase, so it is
        // not checked against anything.
        String payload = "";
		
		if (mHelper != null)
		{
	        // Remembered so failure reports can name the sku, because a failed purchase may come
	        // back without a Purchase object.
	        mCurrentPurchaseSku = inSku;
	        // Nothing happens, and no completion is reported, if updatePurchasesInternal has not
	        // created the helper yet.
	        mHelper.launchPurchaseFlow(this, inSku, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
	}	

	protected void openAchievementUIInternal()
	{
		// The achievements intent is requested only while connected; otherwise the call does
		// nothing.
		if ( mGoogleApiClient != null && mGoogleApiClient.isConnected() )
		{
			try
			{				
				Intent intent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);

				if (intent != null)
				{
					// Request code 777 is not RC_SIGN_IN, so its result reaches onActivityResult's
					// billing branch.
					startActivityForResult(intent, 777);				
				}
			}
			catch ( Exception e )
			{
				Log.e("SDL","Failed to open achievement UI: " + e.getMessage() + "\n\n" + e.getStackTrace());				
			}
		}
	}
	
	protected void onUnlockAchievementInternal(String achievement)
	{		
		// Trimmed so ids with stray whitespace from the caller still match; a null argument throws
		// here.
		achievement = achievement.trim();

		Log.d("Telltale", "Unlocking achievement: " + achievement);
		
		// The unlock is not queued for later: while disconnected it is only logged and dropped.
		if ( mGoogleApiClient != null && mGoogleApiClient.isConnected() )
		{
			Games.Achievements.unlock(mGoogleApiClient,achievement);
		}
		else
		{
			Log.e("Telltale", "Failed to unlock achievement: " + achievement);
		}
	}
	
	protected String getFacebookAcessTokenInternal(String keyHash)
	{
		// Facebook is not supported on this build; these three methods return fixed empty or false
		// results.
		return "";
	}

	protected boolean isFacebookLoginActiveInternal()
	{
		return false;
	}

	protected boolean doFacebookLoginInternal(String gameName)
	{
		return false;
	}
	
	protected void startVideoRecordingInternal()
	{	
		// Unlike the achievement UI, this checks only that the client exists, not that it is
		// connected; any exception from the overlay request is caught and logged.
		if ( mGoogleApiClient != null )
		{
			try
			{				
				Intent intent = Games.Videos.getCaptureOverlayIntent(mGoogleApiClient);

				if (intent != null)
				{
					startActivityForResult(intent, 777);				
				}
			}
			catch ( Exception e )
			{
				Log.e("SDL","Error starting video: " + e.getMessage() + "\n\n" + e.getStackTrace());				
			}
			
			
			// Logged whether or not the overlay was actually launched.
			Log.i("SDL","Starting video recording");
		}	
	}

	protected boolean isSignedInInternal()
	{
		// Signed in means the games client exists and is connected right now; it turns false after
		// onStop disconnects.
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}
	
	// If we're using google api
	private boolean mEnableGoogleApi = true;
	
    /**
     * Request code for the sign-in resolution activity, matched in onActivityResult to reconnect
     * the client.
     */
    static final int RC_SIGN_IN = 9001;
	
    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow
    
    // The helper object
	IabHelper mHelper;
    /**
     * Set by the first updatePurchasesInternal call only.
     */
    String[] mSkus;
    /**
     * Null whenever no purchase flow is in progress; every outcome of mPurchaseFinishedListener
     * resets it.
     */
    String mCurrentPurchaseSku;
	
	/**
	 * Google Game Services Client
	 */
	private GoogleApiClient mGoogleApiClient;
	
	/**
	 * Whether we are currently resolving a connection failure.
	 */
	private boolean mResolvingConnectionFailure = false;

	/**
	 * Whether we should call signIn on startup
	 */
	private boolean mAutoStartSignInflow = true;

	/**
	 * Whether the user has been signed in
	 */
	private boolean mSignInClicked = false;

	// Set once the inventory query has returned
	private boolean isDataReturned = false;
	
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        // Fills one SkuInfo entry for each requested sku, and marks data as returned for
        // isDataAvailableInternal.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            Log.d("Telltale", "Query inventory finished.");

            // Set before the disposal and failure checks so pollers stop waiting even when no
            // SkuInfo gets filled.
            isDataReturned = true;
            
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) 
            {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d("Telltale", "Query inventory was successful.");

            // Check for purchases we own.
            if ( mSkus != null )
            {
            	// Only the skus passed to the first updatePurchasesInternal are checked, not every
            	// item the inventory holds.
            	for ( String sku : mSkus )
            	{
                	Purchase p = inventory.getPurchase(sku);

                	SkuInfo pInfo = SkuInfo.GetSkuInfo(sku);
                	pInfo.sku = sku;
                	pInfo.enabled = false;
                	// A sku is enabled only when the store returned details for it and its
                	// description is not the literal "UNAVAILABLE"; with no details it stays
                	// disabled.
                	if ( inventory.hasDetails(sku) )
                	{
                		pInfo.enabled = !inventory.getSkuDetails(sku).getDescription().equals("UNAVAILABLE");
                	}
                	
                	// If the item hasn't been purchased
                	if ( p == null )
                	{
                		pInfo.purchased = false;
                	}
                	else
                	{
                    	// p is known to be non-null here, so ownership rests on
                    	// verifyDeveloperPayload, which returns true, so any owned purchase counts
                    	// as purchased.
                    	pInfo.purchased = p != null && verifyDeveloperPayload(p);
                	}                	
                	
                	// Stores the updated entry; GetSkuInfo is read first so fields not set here
                	// keep their earlier values.
                	SkuInfo.AddSkuInfo(pInfo);
            	}
            }

            Log.d("Telltale", "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d("Telltale", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // Both failure paths report the remembered sku rather than purchase.getSku(), since
            // purchase may be absent on failure.
            if (result.isFailure()) 
            {
            	Log.e("Telltale","Error purchasing: " + result);
            	
                nativeOnPurchaseComplete( mCurrentPurchaseSku, false, "Error purchasing: " + result );
                
                mCurrentPurchaseSku = null;                
                return;
            }
            
            // With verifyDeveloperPayload returning true this branch is not taken.
            if (!verifyDeveloperPayload(purchase)) 
            {
                nativeOnPurchaseComplete( mCurrentPurchaseSku, false, "Error purchasing. Authenticity verification failed." );
                
                mCurrentPurchaseSku = null;
                return;
            }

            Log.d("Telltale", "Purchase successful.");

            // Success is keyed on the sku the store returned, marking it enabled and purchased
            // even if the inventory query had disabled it.
            SkuInfo pInfo = SkuInfo.GetSkuInfo(purchase.getSku());
            pInfo.enabled = true;
            pInfo.purchased = true;
            SkuInfo.AddSkuInfo(pInfo);

            // The native callback gets pInfo.sku, the sku stored in the SkuInfo entry.
            nativeOnPurchaseComplete( pInfo.sku, true, "Purchase Successful" );             

            mCurrentPurchaseSku = null;            
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
            Log.d("Telltale", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            Log.d("Telltale", "End consumption flow.");
        }
    };  
		    
    // Verifies the developer payload of a purchase; every purchase is accepted.
    boolean verifyDeveloperPayload(Purchase p) 
    {
        // Accepts every purchase; the inventory and purchase listeners both go through this single
        // check.
        return true;
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() 
    {
        Log.d("Telltale", "Destroying helper.");
        if (mHelper != null) 
        {
            // Nulling the field after dispose is what the listeners' mHelper == null checks
            // detect, so callbacks arriving after destruction do nothing.
            mHelper.dispose();
            mHelper = null;
        }
        
        super.onDestroy();
    }	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	
		// Check for Google Play services APK, this just brings up the error dialog if needed.
		GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
	}	
	
    /**
     * Logs only; no dialog is shown and nothing is reported to native code.
     */
    void complain(String message) 
    {
        Log.e("Telltale", "**** Telltale Error: " + message);
    }	
	
    /**
     * Builds and shows a one-button dialog on the calling thread; OK only closes it.
     */
    void alert(String message) 
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("Telltale", "Showing alert dialog: " + message);
        bld.create().show();
    }	
    
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) 
	{
		Log.d("Telltale","onActivityResult(" + requestCode + "," + responseCode + "," + intent);
		
		// Sign-in results are handled here and never passed to the billing helper.
		if (requestCode == RC_SIGN_IN) 
		{
			if ( mEnableGoogleApi )
			{
				mSignInClicked = false;
				mResolvingConnectionFailure = false;
				// After a successful resolution the client is connected again; both flags were
				// cleared first so a new failure can start a fresh resolution.
				if (responseCode == RESULT_OK) 
				{
					mGoogleApiClient.connect();
				} 
				else 
				{
					// Errors from showing the error dialog are caught and logged so a failed
					// sign-in cannot crash the activity.
					try
					{
						BaseGameUtils.showActivityResultError(this,requestCode,responseCode, 0);
					}
					catch ( Exception e )
					{
						Log.e("SDL", "Error showing error dialog: " + e.getMessage() + "\n\n" + e.getStackTrace() );
					}
				}
			}
		}
		// Pass on the activity result to the helper for handling
    	else if (mHelper == null)
    	{
			// no billing helper; the result is dropped
		}
        else if (!mHelper.handleActivityResult(requestCode, responseCode, intent)) 
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, responseCode, intent);
        }
        else 
        {
            Log.d("Telltale", "onActivityResult handled by IABUtil.");
        }
	}

	@Override
	public void onConnected(Bundle connectionHint) 
	{
		Log.d("Telltale", "onConnected() called. Sign in successful!");
	}
	
	@Override
	public void onConnectionSuspended(int cause) 
	{
		// Reconnects at once after any suspension cause.
		if ( mEnableGoogleApi )
		{
			Log.d("Telltale", "onConnectionSuspended() called. Trying to reconnect.");
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
		Log.d("Telltale", "onConnectionFailed() called, result: " + connectionResult);
		// While a resolution activity is open, further failures are ignored until onActivityResult
		// clears the flag.
		if (mResolvingConnectionFailure) 
		{
			return;
		}
		// A resolution is tried only for the first automatic attempt or after a sign-in request;
		// otherwise a failure is only logged.
		if (mSignInClicked || mAutoStartSignInflow)
		{
			// Clearing the auto flag means only the first automatic failure opens a resolution;
			// later ones on startup do not.
			mAutoStartSignInflow = false;
			mSignInClicked = false;
			mResolvingConnectionFailure = true;
			// When the failure cannot be resolved the flag is cleared at once, since no RC_SIGN_IN
			// result will arrive to clear it.
			if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult, RC_SIGN_IN, "")) 
			{
				mResolvingConnectionFailure = false;
			}
		}
	}
	
	@Override
	public void onStart()
	{
		Log.d("Telltale", "onStart()");
		super.onStart();
		
		if ( mEnableGoogleApi )
		{
			// Relies on onCreate having built the client, as the activity lifecycle runs onCreate
			// before onStart.
			mGoogleApiClient.connect();
		}
	}
	
	@Override
    public void onStop()
	{
		Log.d("Telltale", "onStop()");
		super.onStop();
		
		// Disconnects only a connected client, so onStop is harmless when the client never
		// connected.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	protected boolean isTVInternal()
	{
		boolean bIsTV = false;

		// detect if device is google tv
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			// The check needs API level 13 or higher; on older devices the result stays false.
			int uiMode = getContext().getResources().getConfiguration().uiMode;
			// Masks uiMode down to its type bits, so night-mode bits do not affect the television
			// test.
			bIsTV = ((uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION);
			// A TV requires all three tests: television UI mode, the com.google.android.tv feature
			// and the leanback feature; failing any of them gives false.
			bIsTV = bIsTV && getContext().getPackageManager().hasSystemFeature("com.google.android.tv");
			bIsTV = bIsTV && getContext().getPackageManager().hasSystemFeature("android.software.leanback");
		}

		return bIsTV;
	}


	// builds the google api client; connecting happens in onStart()
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

		// Check for Google Play services APK, this just brings up the error dialog if needed.
		GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

		// Cleared so no purchase appears to be in progress when the activity starts; the billing
		// helper is not made here but in updatePurchasesInternal.
		mCurrentPurchaseSku = null;
		
		// initialize google api
		if ( mEnableGoogleApi )
		{
			// Create the Google Api Client with access to Games
			mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();
		}
	}

	/**
	 * Cached for the process lifetime once it is non-null; shared by all instances because it is
	 * static.
	 */
	private static String firebaseInstanceIDToken = null;

	@CheckResult
	@Keep
	private static String getNotificationAddress()
	{
		// Fetched lazily; if acquireToken returns null, the next call tries again.
		if (firebaseInstanceIDToken == null)
		{
			firebaseInstanceIDToken = TelltaleFirebaseInstanceIDService.acquireToken();
		}

		return firebaseInstanceIDToken;
	}
}
