/*
 * Replaces TelltaleActivity's static nativeOnPurchaseComplete for tests that load this shadow.
 * Each call is appended to a static list as "sku success message", in call order.
 */
package com.alradex.telltale;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Records what reaches the engine through nativeOnPurchaseComplete. */
@Implements(TelltaleActivity.class)
public class ShadowTelltaleActivity extends ShadowActivity {
    /**
     * Nothing here ever clears the list; tests that read it must empty it first.
     */
    static final List<String> purchaseResults = new ArrayList<>();

    @Implementation
    protected static void nativeOnPurchaseComplete(String sku, boolean success, String message) {
        purchaseResults.add(sku + " " + success + " " + message);
    }
}
