/*
 * Handles Android runtime permissions for the two permission ids defined here. Each id maps to a
 * manifest permission string, an explanation text and, for storage only, an exit text and a
 * required flag. checkPermissionStatus turns the platform's granted and rationale answers, plus a
 * SharedPreferences flag recording earlier requests, into one of four status codes. The
 * explanation and exit dialogs both go through showPermissionDialog, which posts the dialog to the
 * UI thread and records finished and result in one shared static status object. Other threads poll
 * that object through getPermissionDialogFinished and getPermissionDialogValue, and the dialog's
 * callback then requests the permission or exits the process.
 */
package com.alradex.telltale;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.alradex.gameapp.R;

/*
 * 
 * Note about the Android Permission model:
 * The old permission model (i.e. Android before 6.0) consisted of the permissions-at-install-time model. All app
 * permissions are described in the app's manifest file and were shown to the user at the last moment before the
 * installation took place. If the user chose, after all, not to agree to the granting of a permission, the app was
 * not installed. There were essentially only two possible cases: all permissions
 * were accepted or at least one permission was rejected.
 * 
 * Now in Android 6.0 (i.e. Marshmallow), a new permission model has been introduced: the runtime permissions model.
 * The permissions are once again described in the manifest, but this time the permissions will be needed in runtime.
 * The user is shown prompts when an action requiring the permission is needed, and he can decide if he allows or denies it
 * that specific time.
 * 
 * Users can also revoke at will the previously given permissions from the apps at any time via the settings menu.
 *
 */

public class PermissionUtils {
	
	/**
	 * Each id is the key for every lookup switch below and also becomes the request code passed to
	 * requestPermissions.
	 */
	public final static int PERM_ID_READ_PHONE_STATE = 1;
	public final static int PERM_ID_WRITE_EXTERNAL_STORAGE = 2;

	/**
	 * Returns the permission string that needs be asked for a certain id
	 * @param permissionID the permissionID
	 * @return The corresponding permission string - if no permission id corresponding the input exists, then an
	 * empty string ("") will be returned
	 */
	public static String getPermissionString(int permissionID) {
		// Unknown ids fall through the switch and return this empty string.
		String permissionString = "";
		switch (permissionID) {
		case PERM_ID_READ_PHONE_STATE:
			permissionString = Manifest.permission.READ_PHONE_STATE;
			break;
		case PERM_ID_WRITE_EXTERNAL_STORAGE:
			permissionString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			break;
		}
		return permissionString;
	}
	
	/**
	 * Returns the permission explanation text that will show the user for a certain permission.
	 * @param activity The activity to retrieve - the strings from
	 * @param permissionID the permissionID used for identifying the dialog text resource
	 * @return The text that will be shown to the user for that permission
	 */	
	public static String getPermissionExplanation(Activity activity, int permissionID) {
		
		// Unknown ids give an empty message, and the dialog then shows no text.
		String explanation = "";
		
		switch (permissionID)
		{
		case PERM_ID_READ_PHONE_STATE:
			explanation = activity.getString(R.string.permission_explanation_phone_state);
			break;
		case PERM_ID_WRITE_EXTERNAL_STORAGE:
			explanation = activity.getString(R.string.permission_explanation_storage);
			break;
		}
		
		return explanation;
	}
	
	/**
	 * Returns the exit message that will show the user for a certain permission. This is the 
	 * message that will show up when the user has rejected an essential permission, and will be prompted to close the game.
	 * @param activity The activity to retrieve the strings from
	 * @param permissionID the permissionID used for identifying the dialog text resource
	 * @return The text that will be shown to the user for that permission
	 */	
	public static String getPermissionExitMessage(Activity activity, int permissionID) {
		
		// Only storage has an exit text; any other id, including READ_PHONE_STATE, returns an
		// empty string.
		String exitMessage = "";
		
		switch (permissionID){
		
		case PERM_ID_WRITE_EXTERNAL_STORAGE:
			exitMessage = activity.getString(R.string.permission_exit_storage);
			break;
		}
		
		return exitMessage;
	}
	
	/**
	 * Checks to see if the permission is essential for the game to be playable. This returns true if the corresponding
	 * permission id is found, not if the current permission is granted.
	 * @param permissionID the permission ID being tested
	 * @return true is the permissionID is essential, false if it's not
	 */
	public static boolean isPermissionRequired(int permissionID)
	{
		// Storage is the only required permission; phone state and unknown ids give false.
		boolean required = false;
		switch(permissionID)
		{
		case PERM_ID_WRITE_EXTERNAL_STORAGE:
			required = true;
			break;
		}
		return required;
	}
	
	/**
	 * Do we use the runtime permissions model? The runtime permissions are in use w Android 6.0 (API 23) or newer.
	 * @return True if running on Android 6.0 or newer
	 */
	public static boolean usesRuntimePermissions()
	{
		// API 23 is Android 6.0, the first release to grant permissions at runtime.
		return Build.VERSION.SDK_INT >= 23;
	}
	
	/**
	 * Checks to see if the current permission has already been granted
	 * @param context current activity context
	 * @param permissionToTest the permission string being tested
	 * @return true if the permission has been granted
	 */
	public static boolean hasPermission(Context context, String permissionToTest)
	{
		int permStatus = ContextCompat.checkSelfPermission(context, permissionToTest);
		// Below API 23 the platform reports install-time permissions as granted, so this is true
		// for any permission in the manifest.
		return (permStatus == PackageManager.PERMISSION_GRANTED);	
	}
	
	/**
	 * Checks to see if we should ask user for permission. This is the case when runtime permissions are in use
	 * and the permission hasn't been granted yet
	 * @param context current activity context
	 * @param permission the permission string being tested
	 * @return true if runtime permissions are used AND this permission wasn't yet granted
	 */
	public static boolean shouldAskForPermission(Context context, String permission)
	{
		// Short-circuits: below API 23 no permission lookup is made and the answer is false.
		return usesRuntimePermissions() && !hasPermission(context, permission);
	}
	
	/**
	 * Ask user for future permission. This is used when user wants to do an action the first time, which requires the
	 * specific permission
	 * @param activity The activity the permission dialog request will be called from
	 * @param permission The permission string to ask
	 * @param permissionID The permission Id the permission string is being asked for
	 */
	public static void askForPermission(Activity activity, String permission, int permissionID)
	{
		// Asynchronous; the outcome arrives in the activity's onRequestPermissionsResult with
		// permissionID as the request code.
		ActivityCompat.requestPermissions(activity,new String[]{permission},permissionID);
	}
	
	/**
	 * Checks and returns permission status for selected permission
	 * @param activity The activity the permission dialog request will be called from
	 * @param permission The permission string to ask
	 * @return current selected permission status
	 */
	public static int checkPermissionStatus(Activity activity, String permission)
	{
		// Granted is the default, so pre-6.0 devices and held permissions both return 0.
		int permStatus = PERM_STATUS_GRANTED;
		if ( PermissionUtils.shouldAskForPermission(activity, permission) )
		{
			// The platform asks for a rationale only after an earlier denial without "don't ask
			// again", which maps to PREVIOUSLY_DENIED.
			if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
			{
				permStatus = PERM_STATUS_PREVIOUSLY_DENIED;
  			}
			else if(isFirstTimeAskingForPermission(activity, permission))
			{
				// This call writes the asked flag as a side effect, so call it once per request: a
				// second call before the user answers finds the flag cleared and returns
				// PERMANENTLY_DENIED.
				permStatus = PERM_STATUS_FIRSTTIME_ASKED;
				setAskedForPermission(activity, permission);
			}
			else
			{
				// Reached when the permission was asked before and no rationale is offered, which
				// is the state after the user chose "don't ask again".
				permStatus = PERM_STATUS_PERMANENTLY_DENIED;
			}
		}

		return permStatus;
	}
	
	/**
	 * This method will be used to show the reasoning behind why we'd like to get the permission in question.
	 * It is recommended to show the explanation dialogs before requesting the permission
	 * Calls the askForPermission after showing a dialog and handling user's dialog interaction
	 * @param activity the requesting activity
	 * @param permissionID the corresponding permission ID for the corresponding permission
	 */
	public static void showPermissionExplanation(final Activity activity, final int permissionID)
	{
		// For an id with no explanation the dialog still appears, with an empty message.
		String message = getPermissionExplanation(activity, permissionID);

		// Local class that keeps the activity and id for the dialog callback.
		class PermissionDialogCallback implements IPermissionDialogCallback
		{
			private Activity mActivity;
			private int mPermissionID;

			public PermissionDialogCallback(Activity activity, int permissionID)
			{
				mActivity = activity;
				mPermissionID = permissionID;
			}

			@Override
			public void onclick(boolean dialogResult) 
			{
				// ask for the permission whatever the dialog result was
				String permission = PermissionUtils.getPermissionString(mPermissionID);
				// Runs on every close of the dialog, OK or dismiss alike, so the system request
				// always follows the explanation.
				PermissionUtils.askForPermission(mActivity, permission, mPermissionID);
			}
		}

	    showPermissionDialog(activity,message,new PermissionDialogCallback(activity,permissionID));	   
	}
	
	/**
	 * We use this method to show a dialog with an exit prompt explanation. This method will exit the whole game
	 * and show the user an explanation of the permission requested and why it's important
	 * @param activity the requesting activity
	 * @param permissionID the corresponding permission ID for the corresponding permission
	 */
	public static void showPermissionExitMessage(final Activity activity, final int permissionID)
	{
		// Only storage has an exit text; other ids give an empty message.
		String message = getPermissionExitMessage(activity, permissionID);
		
		class PermissionDialogCallback implements IPermissionDialogCallback
		{
			/**
			 * Runs on every close, including the SETTINGS button, whose dialog.cancel() fires the
			 * dismiss path, so the process ends right after starting the settings screen.
			 */
			@Override
			public void onclick(boolean dialogResult) 
			{
				// well yes, this might be considered bad practice, but we assume that the game cannot be run
				// without the correct permissions being set
				System.exit(0);
			}	
		}
		
		// The callback carries no state, because exiting needs neither the activity nor the id.
		showPermissionDialog(activity,message,new PermissionDialogCallback());	
	}

	/*****************************************************************************
	* UTILITY METHODS AND MEMBERS
	*****************************************************************************/
	
	/**
	 * The permission is granted, or runtime permissions are not in use
	 */
	public static final int PERM_STATUS_GRANTED = 0;
	/**
	 * The permission is not granted and is being asked for the first time
	 */
	public static final int PERM_STATUS_FIRSTTIME_ASKED = 1;
	/**
	 * The permission has been asked for and denied before, and a rationale should be shown
	 */
	public static final int PERM_STATUS_PREVIOUSLY_DENIED = 2;
	/**
	 * The permission has been asked for and denied before, and no rationale is to be shown
	 */
	public static final int PERM_STATUS_PERMANENTLY_DENIED = 3;
	
	/*****************************************************************************
	* LOCAL UTILITY METHODS AND MEMBERS
	*****************************************************************************/
	
	/**
	 * Returns true if the permission wasn't already asked before
	 * @param context the current Activity context
	 * @param permission the permission string being tested
	 * @return true if the permission hasn't been asked for yet
	 */
	private static boolean isFirstTimeAskingForPermission(Context context, String permission) {
	    
		// A permission that was never recorded has no key, so the default true reads as a first
		// request.
		SharedPreferences sharedPreference = context.getSharedPreferences(PERM_PREFS_NAME,Context.MODE_PRIVATE);
	    return sharedPreference.getBoolean(permission, true);
	}

	/**
	 * Stores in shared preferences that a permission has been asked for.
	 * @param context the current Activity context
	 * @param permission the permission string that has been asked for
	 */
	private static void setAskedForPermission(Context context, String permission) {
	    
		SharedPreferences sharedPreferences = context.getSharedPreferences(PERM_PREFS_NAME,Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    // The key is the permission string and false means it has been asked; nothing here writes
	    // true again.
	    editor.putBoolean(permission, false);
	    // commit writes synchronously, so the flag is on disk before checkPermissionStatus
	    // returns.
	    editor.commit();
	}
	
	/**
	 * This callback interface will used for permission dialog operations. This dialog interface contains one method (void onclick(boolean))
	 * which will be called when the dialog is confirmed or dismissed. 
	 *
	 */
	private interface IPermissionDialogCallback {
		/**
		 * Receives true when OK was pressed and false when the dialog closed any other way.
		 */
		void onclick(boolean dialogResult);
	}
	
	/**
	 * Preferences file holding one boolean per permission string that has been requested.
	 */
	private final static String PERM_PREFS_NAME = "PermissionPrefs";
	
	/**
	 * One shared record of the last dialog's state, read by polling threads and written on the UI
	 * thread, always under its own lock.
	 */
	private static class PermissionDialogStatus
	{
		/**
		 * Defaults describe "no dialog pending, last answer OK", so pollers that run before any
		 * dialog see finished and true.
		 */
		public boolean finished = true;
		public boolean result = true;
		public IPermissionDialogCallback callback = null;
	}
	
	private static PermissionDialogStatus permissionDialogStatus = null;
	/**
	 * Creates the shared record on first use; every later call returns the same object, which is
	 * also the lock.
	 */
	private static PermissionDialogStatus getPermissionDialogStatus()
	{
		if ( permissionDialogStatus == null )
		{
			permissionDialogStatus = new PermissionDialogStatus();
		}
		
		return permissionDialogStatus;
	}
	
	/**
	 * False from the moment showPermissionDialog is called until the dialog is closed.
	 */
	public static boolean getPermissionDialogFinished()
	{
		boolean retValue;
		final PermissionDialogStatus status = getPermissionDialogStatus();
		
		synchronized(status)
		{
			retValue = status.finished;	
		}
		
		return retValue;
	}

	/**
	 * Only meaningful once getPermissionDialogFinished is true; before that it holds the previous
	 * dialog's answer.
	 */
	public static boolean getPermissionDialogValue()
	{
		boolean retValue;
		final PermissionDialogStatus status = getPermissionDialogStatus();
		
		synchronized(status)
		{
			retValue = status.result;	
		}
		
		return retValue;
	}
	
	/**
	 * Shows a dialog for a specific permission with a given message. This method is used for both showing the an explanation
	 * dialog for the user why he should grant the permission and for showing the exit message.
	 * @param activity the requesting activity
	 * @param message the message to show in the dialog
	 * @param callback The callback interface that is called when the dialog is confirmed or dismissed
	 */
	@TargetApi(17)
	private static void showPermissionDialog(final Activity activity, final String message, final IPermissionDialogCallback callback)
	{
		// The status is marked unfinished before the dialog is posted, so a poller cannot see a
		// stale finished value in the meantime.
		final PermissionDialogStatus status = getPermissionDialogStatus();
		
		synchronized(status)
		{
			status.finished = false;
			status.callback = callback;
		}
		
		// The dialog is built and shown on the UI thread, so this method can be called from any
		// thread and returns before the dialog appears.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
 
					// set dialog message
					alertDialogBuilder.setMessage(message);
					
					// dismissing the dialog without pressing OK counts as a negative result
					alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {

							synchronized(status)
							{
								// A dismiss also follows an OK press; the finished check makes
								// that second event do nothing, so the callback runs only once.
								if (status.finished == false)
								{
									status.finished = true;
									status.result = false;
									
									if (status.callback != null)
									{
										// The callback runs while the status lock is held, so
										// pollers wait until it returns.
										status.callback.onclick(false);
									}
								}
							}
						}
					});

					alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							
							synchronized(status)
							{
								// OK sets finished and a true result before the dismiss that
								// follows it runs.
								status.finished = true;
								status.result = true;
								
								if (status.callback != null){
									status.callback.onclick(true);
								}
							}
						}
					});
					
					// SETTINGS opens this app's details screen, where permissions can be changed,
					// and never sets a result itself.
					alertDialogBuilder.setPositiveButton("SETTINGS",new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) { 
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
							intent.setData(uri);
							activity.startActivity(intent);
							// Cancelling fires the dismiss listener, so choosing SETTINGS ends as
							// a false result and calls callback(false).
							dialog.cancel();
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				catch (RuntimeException ex)
				{
					// Any failure building or showing the dialog is only logged, so finished stays
					// false and pollers keep waiting.
					ex.printStackTrace();
					Log.i("SDL", ex.getMessage().toString());
				}
			}
		});
	}
}
