/*
 * Turns connectivity broadcasts into codes for the listener in the public field. With no listener
 * set, or for any other action, it does nothing.
 */
package com.mitanor.downloadzipsdk.recevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.listener.CodeListener;

/**
 * Reports each connectivity change to listener: 1 wifi, 0 mobile data, -1 no network.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    public CodeListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network and a network that is not yet connected both give -1.
        if (info == null || !info.isConnected()) {
            listener.onCode(-1);
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            listener.onCode(1);
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            listener.onCode(0);
        }
    }
}
