/*
 * Tests GoogleActivity's in-app billing path end to end, with the test's own BillingService
 * registered as the bindable Play Store billing service. installStore makes that service
 * resolvable and bindable. updatePurchases then queries two SKUs and waits for the activity to
 * report its data available, which fills SkuInfo. Results that reach the engine are caught in
 * ShadowTelltaleActivity's static list, which setUp empties because it outlives each test
 * instance. The failures covered are a purchase screen that returns no purchase, purchases signed
 * with a foreign key, and purchasing with no billing service bound.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseScreen;
import com.mitanor.downloadzipsdk.TestSupport;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTelltaleActivity.class)
public class PurchaseTest {
    private BillingService store;
    private GoogleActivity activity;

    @Before
    public void setUp() {
        // The list is static, so results left over from an earlier test would otherwise sit at
        // index 0.
        ShadowTelltaleActivity.purchaseResults.clear();
        activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
    }

    /** The device's part: the Play Store's billing service is installed and bindable. */
    private void installStore() {
        Application app = RuntimeEnvironment.getApplication();
        store = new BillingService(app);
        store.addProduct("episode2", "Episode 2", "The second episode", "$4.99");
        // episode3 differs from episode2 only in its description, and the inventory test expects
        // it to come out not enabled.
        store.addProduct("episode3", "Episode 3", "UNAVAILABLE", "$4.99");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        // Both registrations are needed. The resolve entry lets a query for the bind intent find a
        // service, and the bind mapping hands the store object back when the activity binds.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", info.serviceInfo.name), store);
    }

    private void updatePurchases() throws InterruptedException {
        activity.updatePurchasesInternal(new String[]{"episode2", "episode3"});
        // SkuInfo is read only after TestSupport.await sees isDataAvailableInternal turn true,
        // because the inventory arrives after the update call returns.
        TestSupport.await(activity::isDataAvailableInternal);
    }

    /** A purchase signed with a key of the test's own, not the app's. */
    private static String[] foreignPurchase(String sku) throws Exception {
        // The JSON names the app's own package and the requested SKU, so only the signature sets
        // it apart from a genuine purchase.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.alradex.gameapp\",\"productId\":\"" + sku
                + "\",\"purchaseState\":0,\"purchaseToken\":\"token\"}";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh RSA key pair is made on every call, so the signature cannot match the app's key.
        // It is SHA1withRSA over the UTF-8 bytes, encoded as Base64 without line breaks.
        generator.initialize(2048);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new String[]{json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)};
    }

    @Test
    public void inventoryFillsSkuInfo() throws Exception {
        installStore();
        updatePurchases();
        assertTrue(SkuInfo.GetSkuInfo("episode2").enabled);
        assertFalse(SkuInfo.GetSkuInfo("episode2").purchased);
        assertFalse(SkuInfo.GetSkuInfo("episode3").enabled);
    }

    @Test
    public void purchaseScreenWithoutAPurchaseReachesTheEngineAsAFailure() throws Exception {
        installStore();
        updatePurchases();
        activity.onPurchaseInternal("episode2");
        // Starting a purchase goes through an IntentSender whose request code is RC_REQUEST.
        assertEquals(GoogleActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // The store's purchase screen runs and ends; its result comes back to the game activity.
        Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only create() runs, which is enough for the purchase screen to set its result. That
        // result code and intent are then passed to the game activity by hand, as the framework
        // would on return.
        Activity screen = Robolectric.buildActivity(PurchaseScreen.class, screenIntent).create().get();
        activity.onActivityResult(GoogleActivity.RC_REQUEST, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertEquals(1, ShadowTelltaleActivity.purchaseResults.size());
        // startsWith is used because the rest of the message depends on what the screen returned.
        assertTrue(ShadowTelltaleActivity.purchaseResults.get(0).startsWith("episode2 false Error purchasing: "));
        assertFalse(SkuInfo.GetSkuInfo("episode2").purchased);
    }

    @Test
    public void purchasesNotSignedWithTheAppsKeyAreRefused() throws Exception {
        installStore();
        String[] owned = foreignPurchase("episode2");
        // The store lists episode2 as already owned under a foreign signature, and the refresh
        // must not mark it purchased.
        store.addOwnedPurchase(owned[0], owned[1]);
        updatePurchases();
        assertFalse(SkuInfo.GetSkuInfo("episode2").purchased);

        activity.onPurchaseInternal("episode3");
        String[] bought = foreignPurchase("episode3");
        // Builds the result a completed purchase screen would return, carrying the foreign-signed
        // data and signature.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", bought[0]).putExtra("INAPP_DATA_SIGNATURE", bought[1]);
        activity.onActivityResult(GoogleActivity.RC_REQUEST, Activity.RESULT_OK, result);
        assertEquals("episode3 false Error purchasing: Signature verification failed. (response -1003)",
                ShadowTelltaleActivity.purchaseResults.get(0));
        assertFalse(SkuInfo.GetSkuInfo("episode3").purchased);
    }

    @Test
    public void setupWithoutABillingServiceReportsTheFailure() {
        // No store is installed, so the bind finds no service. Idling the main looper lets the
        // failed setup settle, and data stays unavailable; a later purchase then reports the
        // not-set-up error.
        activity.updatePurchasesInternal(new String[]{"episode2"});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isDataAvailableInternal());
        activity.onPurchaseInternal("episode2");
        assertEquals("episode2 false Error purchasing: IabHelper is not set up. (response -1005)",
                ShadowTelltaleActivity.purchaseResults.get(0));
    }
}
