/*
 * Tests MMPurchaseManager's price-list and purchase requests against an in-process billing service
 * that is bound where the Play Store would be. Each test installs a store and, for purchases,
 * registers an RSA public key. It then calls a static MMPurchaseManager entry point and starts the
 * bridge activity from the intent that call started. Finally it reads the callbacks that reached
 * Unity through UnityTestBase's log. Purchase JSON is signed with the registered key's private
 * half, or with an unrelated key to force a failed check. MMPurchaseManager's static debug
 * listener and UNITYMODE outlive a test, so backToUnity resets them after each one.
 */
package com.ixvira.mmpurchasemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import jp.fenrinia.makapiku.UnityTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MMPurchaseManagerTest extends UnityTestBase {
    /**
     * The purchase the signing tests hand back. Its productId matches the requested SKU, and its
     * purchaseToken "token-1" is what the store must be asked to consume. Its exact bytes are what
     * sign covers.
     */
    private static final String PURCHASE = "{\"orderId\":\"o1\",\"packageName\":\"jp.fenrinia.makapiku\",\"productId\":\"coin100\","
            + "\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"token-1\"}";
    /**
     * Holds the bridge activity most recently started by startBridge, so tests can check
     * isFinishing and deliver the buy screen's result to it.
     */
    private Activity bridge;

    /** The host's part: the Play Store installed on the device, served by store. */
    private static void installStore(InAppBillingService store) {
        // Maps the Play Store's billing component to the given binder, so a bindService aimed at
        // that component reaches this in-process store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** A store that consumes what it is asked to, recording the purchase tokens. */
    private static class ConsumingStore extends InAppBillingService {
        /**
         * Synchronized because the test thread polls this list while the code under test records
         * consumed tokens, possibly from another thread.
         */
        final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());

        ConsumingStore() {
            // Only coin100 is sold, as "$100".
            super(catalogue("coin100"));
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            // Zero is the success code, the same value as RESULT_OK in the billing service.
            return 0;
        }
    }

    private static Map<String, String> catalogue(String... skus) {
        Map<String, String> catalogue = new HashMap<String, String>();
        // The price is "$" plus the SKU from its fifth character on: "coin100" gives "$100" and
        // "coin500" gives "$500". A SKU shorter than four characters would throw here.
        for (String sku : skus) catalogue.put(sku, "$" + sku.substring(4));
        return catalogue;
    }

    /** Android's part: starts the bridge activity from the intent that MMPurchaseManager started. */
    private void startBridge() {
        // Takes the next intent off the queue of activities started from the game activity. Each
        // request therefore needs its own startBridge, made after the request.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // setup runs the bridge through create, start and resume, so it does its launch work
        // before this returns.
        bridge = Robolectric.buildActivity(MMPurchaseManager.MMPurchaseManagerBridgeActivity.class, started).setup().get();
    }

    private List<String> runBridge() throws InterruptedException {
        // Counting first lets the wait stop at exactly one new message, even though the log keeps
        // earlier requests' messages. This is why callers index the returned list by the number of
        // earlier requests.
        int before = unityMessages().size();
        startBridge();
        return awaitUnityMessages(before + 1);
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        // Signs the data's bytes, in the platform charset, with SHA1withRSA. NO_WRAP keeps the
        // Base64 signature on one line, the form the tests pass as INAPP_DATA_SIGNATURE.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static KeyPair registerKeys() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key's X.509 encoding, Base64 without line breaks, is registered for
        // MMPurchaseManager to verify signatures against. It must be registered before any
        // purchase request.
        MMPurchaseManager.registorPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        return keys;
    }

    @After
    public void backToUnity() {
        MMPurchaseManager.setMMPurchaseDebugListener(null);
        MMPurchaseManager.UNITYMODE = true;
    }

    @Test
    public void priceListGivesEachProductInTheCatalogue() throws Exception {
        installStore(new InAppBillingService(catalogue("coin100", "coin500")));
        MMPurchaseManager.priceListWithProductIDs(new String[] {"coin100", "coin500"}, 2, "ShopObj");
        // Each result line holds a SKU and its price, in request order, joined by newlines inside
        // the callback's parentheses. Comparing whole lists also proves exactly one message was
        // sent.
        assertEquals(Arrays.asList("ShopObj.onMMPriceListSucceed(coin100\n$100\ncoin500\n$500)"), runBridge());
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void priceListLeavesOutWhatIsNotSoldAndFailsWithNothing() throws Exception {
        installStore(new InAppBillingService(catalogue("coin500")));
        MMPurchaseManager.priceListWithProductIDs(new String[] {"coin100", "coin500"}, 2, "ShopObj");
        // coin100 is not in the catalogue, so it is left out rather than failing the request.
        assertEquals("ShopObj.onMMPriceListSucceed(coin500\n$500)", runBridge().get(0));
        MMPurchaseManager.priceListWithProductIDs(new String[] {"coin100"}, 1, "ShopObj");
        // With nothing sold, the second request fails with code 2. Its message is the second in
        // the log because the first request's message is still there.
        assertEquals("ShopObj.onMMPriceListFailed(2)", runBridge().get(1));
    }

    @Test
    public void withoutABillingServiceEveryRequestFailsAsUnknown() throws Exception {
        // Binding to the billing action fails, so no store is reached and both kinds of request
        // fail with code 0.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        MMPurchaseManager.priceListWithProductIDs(new String[] {"coin100"}, 1, "ShopObj");
        assertEquals("ShopObj.onMMPriceListFailed(0)", runBridge().get(0));
        MMPurchaseManager.purchaseWithProductID("coin100", "ShopObj");
        assertEquals("ShopObj.onMMPurchaseFailed(coin100\n0)", runBridge().get(1));
    }

    @Test
    public void anUnpaidPurchaseFails() throws Exception {
        installStore(new InAppBillingService(catalogue("coin100")));
        registerKeys();
        MMPurchaseManager.purchaseWithProductID("coin100", "ShopObj");
        // The default store answers getBuyIntent as cancelled with no buy intent, so the purchase
        // fails with code 2 and the bridge still finishes.
        assertEquals(Arrays.asList("ShopObj.onMMPurchaseFailed(coin100\n2)"), runBridge());
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void aPaidPurchaseWithTheStoresSignatureSucceeds() throws Exception {
        final KeyPair keys = registerKeys();
        final ConsumingStore store = new ConsumingStore() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle response = new Bundle();
                // Gives the bridge a buy screen to start, as an immutable pending intent with
                // action "buy".
                response.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                        new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
                return response;
            }
        };
        installStore(store);
        MMPurchaseManager.purchaseWithProductID("coin100", "ShopObj");
        startBridge();
        // The list also holds the bridge's own start, so this waits for the store's buy screen.
        runMainThreadUntil(() -> "buy".equals(shadowOf(bridge).peekNextStartedActivityForResult().intent.getAction()));
        String signature = sign(keys, PURCHASE);
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        // Delivers the store's paid answer as RESULT_OK to the bridge, for the buy intent it
        // started, along with response code 0, the purchase data and its signature.
        shadowOf(bridge).receiveResult(shadowOf(bridge).getNextStartedActivityForResult().intent, Activity.RESULT_OK, paid);
        // One message is enough to wait for: startGame cleared the log, and nothing else has been
        // sent to Unity in this test.
        assertEquals(Arrays.asList("ShopObj.onMMPurchaseSucceed(coin100\n" + signature + ")"), awaitUnityMessages(1));
        // Consumption follows the success message and may finish on another thread, so the test
        // polls until the token arrives.
        runMainThreadUntil(() -> !store.consumed.isEmpty());
        assertEquals(Arrays.asList("token-1"), store.consumed);
    }

    @Test
    public void anOwnedPurchaseIsConsumedOnlyWithTheStoresSignature() throws Exception {
        final KeyPair keys = registerKeys();
        // A one-element array lets the anonymous store read whatever signature is current on each
        // getPurchases call. The second half of the test swaps in a bad one this way.
        final String[] signature = {sign(keys, PURCHASE)};
        final ConsumingStore store = new ConsumingStore() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle response = new Bundle();
                response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(PURCHASE)));
                response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList(signature[0])));
                return response;
            }
        };
        installStore(store);
        MMPurchaseManager.priceListWithProductIDs(new String[] {"coin100"}, 1, "ShopObj");
        // An owned purchase with a valid signature does not stop the price list from succeeding,
        // and its token is then consumed.
        assertEquals("ShopObj.onMMPriceListSucceed(coin100\n$100)", runBridge().get(0));
        runMainThreadUntil(() -> !store.consumed.isEmpty());
        assertEquals(Arrays.asList("token-1"), store.consumed);

        // A signature from an unrelated key fails verification against the registered key. The
        // whole price list then fails with code 0, although coin100 is for sale.
        signature[0] = sign(KeyPairGenerator.getInstance("RSA").generateKeyPair(), PURCHASE);
        MMPurchaseManager.priceListWithProductIDs(new String[] {"coin100"}, 1, "ShopObj");
        assertEquals("ShopObj.onMMPriceListFailed(0)", runBridge().get(1));
    }

    @Test
    public void debugModeSendsResultsToAToastAndTheListener() throws Exception {
        final List<String> debug = new ArrayList<String>();
        // With UNITYMODE off, results go to a toast and the debug listener instead of Unity's log.
        MMPurchaseManager.UNITYMODE = false;
        MMPurchaseManager.setMMPurchaseDebugListener(new MMPurchaseManager.MMPurchaseDebugListener() {
            @Override
            public void OnReceiveMessage(String tag, String message) {
                debug.add(tag + ":" + message);
            }
        });
        installStore(new InAppBillingService(catalogue("coin100")));
        MMPurchaseManager.priceListWithProductIDs(new String[] {"coin100"}, 1, "ShopObj");
        startBridge();
        // No Unity message will come to wait for, so the test waits for the bridge to finish
        // instead.
        runMainThreadUntil(() -> bridge.isFinishing());
        // The toast text is the callback name followed by the payload lines, separated by
        // newlines. The listener gets the same text under the tag "MMPurchaseCallback".
        assertEquals("callbackPriceListSucceed\ncoin100\n$100", ShadowToast.getTextOfLatestToast());
        assertTrue(debug.contains("MMPurchaseCallback:callbackPriceListSucceed\ncoin100\n$100"));
        assertTrue(unityMessages().isEmpty());
    }
}
