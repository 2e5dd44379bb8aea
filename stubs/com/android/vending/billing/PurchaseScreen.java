// Stand-in for the Play Store's in-app billing service, which can't be had here: the store's purchase screen.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * There is no store to pay through, so the purchase always ends unbought, as if the user had cancelled.
 */
public class PurchaseScreen extends Activity
{
	static final String EXTRA_SKU = "sku";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1));
		finish();
	}
}
