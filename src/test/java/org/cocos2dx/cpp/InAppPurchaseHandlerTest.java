/*
 * Runs the purchase module end to end under Robolectric. Each test launches ModuleCommon, sends
 * the game's calls through the AndroidNDKHelper stub and reads the module's replies from that
 * stub's log lines. b_2's static store, owned list and paid flag play Google Play, so resetStore
 * must rebuild them before every test.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;
import com.easyndk.classes.AndroidNDKHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseHandlerTest {
    /**
     * Google Play's reserved test product ID; the tests expect it to succeed with an empty
     * signature, where GEMS fails.
     */
    private static final String TEST_PURCHASED = "android.test.purchased";
    private static final String GEMS = "gems_100";

    @Before
    public void resetStore() throws Exception {
        // These lists and the flag are static, so without clearing, one test's purchases would
        // carry into the next.
        b_2.store.clear();
        b_2.owned.clear();
        b_2.paid = false;
        // mHandler is static and outlives the activity, so each test starts without one.
        InAppPurchaseHandler.mHandler = null;
        // Prices are in micros: 990000 is 0.99 and 4990000 is 4.99, the "price" that initIAP is
        // expected to send.
        b_2.store.add(product(TEST_PURCHASED, "Test item", 990000, "$0.99"));
        b_2.store.add(product(GEMS, "100 gems", 4990000, "$4.99"));
    }

    private static SkuDetails product(String id, String title, long micros, String price) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", id).put("title", title)
                .put("description", title + " for the game").put("price", price)
                .put("price_amount_micros", micros).put("price_currency_code", "USD").toString());
    }

    /**
     * Stands for a purchase owned before the app started, with a fixed token and an empty
     * signature; consuming it removes it by that token.
     */
    private static void own(String productId) throws Exception {
        b_2.owned.add(new Purchase(new JSONObject().put("orderId", "order-1").put("productId", productId)
                .put("purchaseToken", "token-1").put("acknowledged", false).toString(), ""));
    }

    private static ActivityController<ModuleCommon> launch() {
        // setup() runs create, start, postCreate, resume and visible, so every lifecycle hook of
        // ModuleCommon has run.
        return Robolectric.buildActivity(ModuleCommon.class).setup();
    }

    private static void call(String method, String params) throws Exception {
        // Dispatch goes through the stub's reflection, so an exception in the handler is logged at
        // error level and does not fail the test directly.
        AndroidNDKHelper.ReceiveCppMessage(method, new JSONObject(params));
    }

    private static void initIAP() throws Exception {
        call("initIAP", "{\"products\": [\"" + TEST_PURCHASED + "\", \"" + GEMS + "\"]}");
    }

    /* The messages sent to the game since the last call, as "method {params}" */
    private static List<String> messages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidNDKHelper")) {
            // Only INFO entries are messages to the game; the stub's error entries for failed
            // calls are skipped.
            if (item.type == Log.INFO) {
                messages.add(item.msg);
            }
        }
        // Clearing makes each read return only what came after the previous read.
        ShadowLog.clear();
        return messages;
    }

    private static JSONObject params(String message) throws Exception {
        // For "onSuccess {...}" this gives the JSON after the first space; the method names used
        // here hold no space.
        return new JSONObject(message.substring(message.indexOf(' ') + 1));
    }

    /* The one message sent since the last read: checks its method and gives its params */
    private static JSONObject onlyMessage(String method) throws Exception {
        List<String> messages = messages();
        // Fails unless exactly one message came, and shows its text when its method differs.
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith(method + " "));
        return params(messages.get(0));
    }

    private static Object billingClient() throws Exception {
        // The client field is private, so it is read by reflection from whatever handler mHandler
        // holds.
        Field field = InAppPurchaseHandler.class.getDeclaredField("mBillingClient");
        field.setAccessible(true);
        return field.get(InAppPurchaseHandler.mHandler);
    }

    @Test
    public void startRegistersTheModuleAndDestroyEndsTheConnection() throws Exception {
        ActivityController<ModuleCommon> controller = launch();
        // After launch the client exists but is not connected; initIAP connects it.
        b_2 client = (b_2) billingClient();
        assertNotNull(client);
        assertFalse(client.d());

        initIAP();
        assertFalse(messages().isEmpty());
        assertTrue(client.d());

        // Teardown must both end the connection and clear the handler's client field.
        controller.pause().stop().destroy();
        assertFalse(client.d());
        assertNull(billingClient());
    }

    @Test
    public void initIAPSendsTheSoldProducts() throws Exception {
        launch();
        // not_sold is missing from b_2.store, so two products come back: one AvailablePrice each
        // in store order, then onProductRequestSuccess with both, then onQueryPurchaseFailed
        // because nothing is owned.
        call("initIAP", "{\"products\": [\"" + TEST_PURCHASED + "\", \"" + GEMS + "\", \"not_sold\"]}");
        List<String> messages = messages();
        assertEquals(4, messages.size());

        JSONObject gems = params(messages.get(1));
        assertTrue(messages.get(1).startsWith("AvailablePrice "));
        assertEquals("100 gems", gems.getString("title"));
        assertEquals("100 gems for the game", gems.getString("description"));
        assertEquals(GEMS, gems.getString("productIdentifier"));
        // 4990000 micros divided by 1000000 gives 4.99; priceStr is the store's own formatted
        // price.
        assertEquals("4.99", gems.getString("price"));
        assertEquals("USD", gems.getString("currencyCode"));
        assertEquals("$4.99", gems.getString("priceStr"));
        assertEquals(TEST_PURCHASED, params(messages.get(0)).getString("productIdentifier"));

        assertTrue(messages.get(2).startsWith("onProductRequestSuccess "));
        assertEquals(2, params(messages.get(2)).getJSONArray("products").length());
        assertEquals("onQueryPurchaseFailed {\"message\":\"No pending purchase\"}", messages.get(3));

        // Without a product list, no message at all is expected.
        call("initIAP", "{}");
        assertTrue(messages().isEmpty());
    }

    @Test
    public void purchaseInAnUnpaidStoreIsCancelledAndAnUnknownProductFails() throws Exception {
        launch();
        initIAP();
        // Drains initIAP's messages so that onlyMessage sees only the answer to the purchase.
        messages();

        // paid is false, so the stub answers the flow with response code 1 and no purchases, which
        // is expected to come back as onCanceled.
        call("purchaseProduct", "{\"productID\": \"" + GEMS + "\"}");
        JSONObject cancelled = onlyMessage("onCanceled");
        assertEquals(GEMS, cancelled.getString("purchasedID"));
        assertEquals("skip", cancelled.getString("message"));

        // not_sold never came back from the product query, so no flow can start for it.
        call("purchaseProduct", "{\"productID\": \"not_sold\"}");
        assertEquals("error", onlyMessage("onFailure").getString("message"));
    }

    @Test
    public void paidPurchaseIsReportedAndConsumedOnlyWhenItsSignatureHolds() throws Exception {
        launch();
        initIAP();
        messages();
        // From here the stub completes every flow and owns a new purchase with a random order ID
        // and token and an empty signature.
        b_2.paid = true;

        call("purchaseProduct", "{\"productID\": \"" + TEST_PURCHASED + "\"}");
        JSONObject success = onlyMessage("onSuccess");
        assertEquals(TEST_PURCHASED, success.getString("purchasedID"));
        JSONObject receiptInfo = success.getJSONObject("receiptInfo");
        assertEquals("google_play", receiptInfo.getString("store"));
        String receipt = receiptInfo.getString("dataReceipt");
        assertTrue(receipt.contains("\"productId\":\"" + TEST_PURCHASED + "\""));
        // receipt is the Base64 of the same purchase JSON that dataReceipt carries as text.
        assertEquals(receipt, new String(Base64.decode(receiptInfo.getString("receipt"), Base64.DEFAULT)));
        assertEquals("", receiptInfo.getString("signature"));
        // The owned list is empty, so the test product was consumed after it was reported.
        assertTrue(b_2.owned.isEmpty());

        // GEMS has the same empty signature but is expected to fail and stay owned, unconsumed.
        call("purchaseProduct", "{\"productID\": \"" + GEMS + "\"}");
        assertEquals("error", onlyMessage("onFailure").getString("message"));
        assertEquals(1, b_2.owned.size());

        String data = b_2.owned.get(0).b();
        String wrongSignature = Base64.encodeToString(new byte[256], Base64.DEFAULT);
        // An empty signature is refused by the empty-input check; the zero-byte one decodes
        // without error, so its refusal comes from verification itself.
        assertFalse(Security.verifyPurchase(InAppPurchaseHandler.Base64EncodedPublicKey, data, ""));
        assertFalse(Security.verifyPurchase(InAppPurchaseHandler.Base64EncodedPublicKey, data, wrongSignature));
    }

    @Test
    public void pendingPurchasesAreDeliveredAndConsumed() throws Exception {
        launch();
        // No initIAP first: pending purchases are expected to be delivered and consumed even
        // before any product query.
        own(TEST_PURCHASED);
        call("queryPendingPurchases", "{}");
        assertEquals(TEST_PURCHASED, onlyMessage("onSuccess").getString("purchasedID"));
        assertTrue(b_2.owned.isEmpty());

        // The first query consumed the purchase, so nothing is pending.
        call("queryPendingPurchases", "{}");
        assertEquals("No pending purchase", onlyMessage("onQueryPurchaseFailed").getString("message"));

        initIAP();
        messages();
        // Because the product is already owned, the stub's flow returns response code 7 without
        // calling the purchases listener; the module is still expected to report the purchase and
        // consume it.
        own(TEST_PURCHASED);
        call("purchaseProduct", "{\"productID\": \"" + TEST_PURCHASED + "\"}");
        assertEquals(TEST_PURCHASED, onlyMessage("onSuccess").getString("purchasedID"));
        assertTrue(b_2.owned.isEmpty());
    }

    @Test
    public void restoreProductTreatsAFreshResultAsUnknown() throws Exception {
        launch();
        // On a fresh launch with nothing bought, restoreProduct is expected to fail with "error".
        call("restoreProduct", "{}");
        assertEquals("error", onlyMessage("onFailure").getString("message"));
    }
}
