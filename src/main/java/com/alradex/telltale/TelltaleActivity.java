/*
 * Each instance records itself as the static singleton on create, and on destroy clears it only if
 * it is still the current one. The static helpers read that singleton, so getMachineID needs a
 * live instance. Stop skips ending the session when a newer instance has already replaced this
 * one.
 */
package com.alradex.telltale;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.libsdl.app.SDLActivity;

import java.util.UUID;

/**
 * The game's activity: the engine asks it for purchases through the *Internal methods, which each
 * store's subclass implements, and gets their results through nativeOnPurchaseComplete. Its
 * start and stop open and close the analytics session.
 */
public abstract class TelltaleActivity extends SDLActivity {

    /** The running instance. */
    static TelltaleActivity mTelltaleSingleton = null;

    private static final String PREFS_NAME = "Telltale";
    private static final String PREF_MACHINE_ID = "machineID";

    static TelltaleActivity getTelltaleActivity() {
        return mTelltaleSingleton;
    }

    /**
     * A random id made on first use and kept in preferences, so it stays the same for this
     * install.
     */
    static String getMachineID() {
        // Goes through the singleton, so calling this with no live instance throws
        // NullPointerException.
        SharedPreferences prefs = mTelltaleSingleton.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String machineId = prefs.getString(PREF_MACHINE_ID, null);
        if (machineId == null) {
            machineId = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString(PREF_MACHINE_ID, machineId).commit();
        }
        return machineId;
    }

    protected abstract String getPurchaseProviderInternal();

    protected abstract boolean isDataAvailableInternal();

    public abstract void updatePurchasesInternal(String[] skus);

    public abstract void onPurchaseInternal(String sku);

    protected abstract boolean isTVInternal();

    /** Hands a purchase result to the engine. */
    static native void nativeOnPurchaseComplete(String sku, boolean success, String message);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate. A newer instance replaces an older one even while the older
        // one is still alive.
        mTelltaleSingleton = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start, including a return from the background, opens a session with the activity's
        // current intent.
        AmazonWebClient.startAnalyticsSession(getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An instance replaced by a newer one stops after the newer one started its session.
        if (mTelltaleSingleton == this) {
            AmazonWebClient.stopAnalyticsSession();
        }
    }

    @Override
    protected void onDestroy() {
        // An older instance destroyed after a newer one was created leaves the newer singleton in
        // place.
        if (mTelltaleSingleton == this) {
            mTelltaleSingleton = null;
        }
        super.onDestroy();
    }
}
