// Stand-in for the Play Store's in-app billing service, which can't be had here: its binder interface (in-process only).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		throws RemoteException;

	abstract static class Stub extends Binder implements IInAppBillingService
	{
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		// Only a binder from this process is understood; there is no marshalling.
		public static IInAppBillingService asInterface(IBinder b)
		{
			if (b == null) return null;
			IInterface i = b.queryLocalInterface(DESCRIPTOR);
			return i instanceof IInAppBillingService ? (IInAppBillingService) i : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
