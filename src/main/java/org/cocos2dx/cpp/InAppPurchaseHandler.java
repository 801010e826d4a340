/*
 * Connects a cocos2d-x game's native side to a billing client. Native calls arrive through
 * AndroidNDKHelper under the receiver name "ndk-receiver-iap-module", and each outcome goes back
 * as a named JSON message posted on the GL thread. One static instance is created by initialize(),
 * which builds the client on the UI thread and hands that instance to the builder. Work that needs
 * the client goes through executeServiceRequest, which runs it at once when connected, or queues
 * it and connects; the connection callback then drains the queue. initIAP must come before
 * purchaseProduct, because the purchase flow looks up its product among the details cached by the
 * product query.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.easyndk.classes.AndroidNDKHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import z.a_2;
import z.e_2;
import z.f_2;
import z.i_2;
import z.j_2;
import z.k_2;

/**
 * mHandler is passed to the client builder in init and to queryPurchases, so the overridden
 * callbacks below run on that shared instance.
 */
public class InAppPurchaseHandler implements j_2, i_2 {
    /**
     * Holds the same text that init copies into mBase64EncodedPublicKey; verification reads only
     * the field, so changing this constant alone changes nothing.
     */
    public static final String Base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAstXPti4MVJ8fnXZW+0w+mJmDp185LMdxXIlYPaNPXPsZxL8/7Xhk6jal06ySKOjAOy/42rzGVcuh4HVlkqiNnRkqpDKXHMCLNgJiJI/pWiQcTlx7WnbYCLW4KoBOU3vPJ860QvV/HFpIWQepHj9i+VOKdHbhdiL0tcNyscuMHW8zo3pUiFtS4J48+KhczGDdrBNpTfab6Kq4ckn6ZMe45vXije+RWVWRPXHI9dl/7E7luQt6Ls7IdBdVhBfFE2AXIGDz1j0hu1jDXmIvXtQ6o1SV6B9reTAmUViDtI9qxaoQmcx4udJusZuqMuxGRVXTwww0LGyTR8BTfmXM/1g9bQIDAQAB";
    private static final String TAG = "InAppPurchaseHandler";
    /**
     * Replaced only by a product query that returns a non-empty list, and null until then;
     * purchaseProduct iterates it, so a successful initIAP must come first.
     */
    private List<SkuDetails> mSkuDetailsList;

    private String mBase64EncodedPublicKey;
    private Activity mActivity = null;

    /**
     * Cleared and refilled by each initIAP; the same list object goes to the query, so a queued
     * query sees whatever the latest initIAP put in it.
     */
    private final List<String> mSkuList = new ArrayList<String>();
    /**
     * Requests waiting for a connection; created in init, run in queue order and then cleared once
     * the connection callback gets b() == 0.
     */
    private List<Runnable> mRunablesList;

    /**
     * Product ID from the latest purchaseProduct call, empty before any; cancel and failure
     * callbacks report it as purchasedID, so overlapping purchases all report the last one.
     */
    private String mActiveSku = "";

    /**
     * Created on the first consumeAsync call; nothing ever removes an entry, so a value equal to
     * an earlier one is skipped for the life of the handler.
     */
    private Set<e_2> mProductToBeConsumed;
    /**
     * Null until the UI-thread runnable in init runs, if building fails, and after destroy.
     */
    private b_2 mBillingClient = null;

    /* Single shared instance, also used as the billing listener */
    static InAppPurchaseHandler mHandler = null;

    /**
     * Set true only by a successful connection callback; cleared on disconnect and in destroy.
     */
    private boolean mIsServiceConnected;

    /**
     * Repeated calls do nothing, so init and the NDK receiver registration happen once per
     * process.
     */
    public static void initialize() {
        if (mHandler == null) {
            mHandler = new InAppPurchaseHandler();
            mHandler.init();
        }
    }

    /**
     * start, resume and pause are empty hooks; only destroy touches the client.
     */
    public static void start() {

    }

    public static void resume() {

    }

    public static void pause() {

    }

    /**
     * When mBillingClient.d() returns false, the client, its reference and the flag are all left
     * as they are. mHandler itself is kept, so a later initialize() builds no new client; requests
     * then only queue, since startServiceConnection skips a null client.
     */
    public static void destroy() {
        if (mHandler != null && mHandler.mBillingClient != null && mHandler.mBillingClient.d()) {
            mHandler.mBillingClient.c();
            mHandler.mBillingClient = null;
            mHandler.mIsServiceConnected = false;
        }
    }

    /**
     * Runs the request on the calling thread when connected. While disconnected, every call adds
     * its runnable and starts another connection attempt.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // Not connected: queue the request and reconnect
            mRunablesList.add(runnable);
            startServiceConnection();
        }
    }

    public void init() {
        // ModuleCommon._context must already hold the activity; every later runOnUiThread call
        // goes through this reference.
        mActivity = ModuleCommon._context;

        // Registration happens before the client exists, so a native call can arrive while
        // mBillingClient is still null.
        AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-iap-module");

        // Created before the client, so executeServiceRequest can queue from the first call.
        mRunablesList = new ArrayList<Runnable>();
        mBase64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAstXPti4MVJ8fnXZW+0w+mJmDp185LMdxXIlYPaNPXPsZxL8/7Xhk6jal06ySKOjAOy/42rzGVcuh4HVlkqiNnRkqpDKXHMCLNgJiJI/pWiQcTlx7WnbYCLW4KoBOU3vPJ860QvV/HFpIWQepHj9i+VOKdHbhdiL0tcNyscuMHW8zo3pUiFtS4J48+KhczGDdrBNpTfab6Kq4ckn6ZMe45vXije+RWVWRPXHI9dl/7E7luQt6Ls7IdBdVhBfFE2AXIGDz1j0hu1jDXmIvXtQ6o1SV6B9reTAmUViDtI9qxaoQmcx4udJusZuqMuxGRVXTwww0LGyTR8BTfmXM/1g9bQIDAQAB";

        // No connection starts here; the first executeServiceRequest starts it. A failure while
        // building is only logged and leaves mBillingClient null.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    mBillingClient = b_2.f(mActivity)
                            .b().c(mHandler).a();

                } catch (Exception e) {
                    Log.e(TAG, "Exception: ", e);
                }
            }
        });
    }

    /**
     * Expects {"products":[...]} as strings; for example, ["coins_100","gems_10"] becomes mSkuList
     * [coins_100, gems_10]. The list is cleared before the key is read, so a missing "products"
     * key throws and leaves it empty.
     */
    public void initIAP(JSONObject params) throws JSONException {

        mSkuList.clear();

        JSONArray JsonItems = params.getJSONArray("products");
        for (int i = 0; i < JsonItems.length(); i++) {
            String itemName = JsonItems.getString(i);
            mSkuList.add(itemName);
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception from starting the query is swallowed, and no failure message
                // reaches the native side.
                try {
                    querySkuDetailsAsync(mSkuList);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * A failed signature check sends onFailure with mActiveSku, not the product of this purchase.
     */
    void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.b(), purchase.g())) {
            Log.w(TAG, "Purchase signature could not be verified - skipping");
            sendFailCallback(mActiveSku, "error");
            return;
        }

        final e_2 consumeParams =
                e_2.b().b(purchase.f()).a();

        // The purchase is reported to the game only from this callback, and only when its result's
        // b() is 0; any other result sends no message to the native side.
        f_2 listener = new f_2() {

            @Override
            public void a(com.android.billingclient.api.e_2 billingResult, String outToken) {
                if (billingResult.b() == 0) {
                    reportAndConsumePurchase(purchase);

                    // When purchase.i() is false, mBillingClient.a is also called with params
                    // built from the same purchase.f() value, and its callback ignores the result.
                    if (!purchase.i()) {
                        a_2 acknowledgePurchaseParams =
                                a_2.b()
                                        .b(purchase.f())
                                        .a();

                        z.b_2 ackListener = new z.b_2() {

                            @Override
                            public void a(com.android.billingclient.api.e_2 billingResult) {

                            }
                        };

                        mBillingClient.a(acknowledgePurchaseParams, ackListener);
                    }


                }
            }

        };

        mBillingClient.b(consumeParams, listener);

    }

    /**
     * Calls the client directly, not through executeServiceRequest, so mBillingClient must be
     * non-null; mHandler is passed as the receiver of the answer.
     */
    private void queryPurchases() {

        mBillingClient.g("inapp", mHandler);

    }

    /**
     * With b() 0, every purchase goes through handlePurchase. With 1, onCanceled is sent with
     * "skip". With 7, purchases are queried instead of sending a callback, as purchaseProduct also
     * does. Any other value sends onFailure with "error".
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.e_2 billingResult, List<Purchase> purchases) {

        if (billingResult.b() == 0) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.b() == 1) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            sendCancelCallback(mActiveSku, "skip");
        } else if (billingResult.b() == 7) {
            queryPurchases();
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.b());
            sendFailCallback(mActiveSku, "error");
        }
    }

    /**
     * A null client or a non-zero b() sends onQueryPurchaseFailed with the value appended; for
     * example, b() = 6 gives "QueryPurchase fail response code:6".
     */
    @Override
    public void onQueryPurchasesResponse(com.android.billingclient.api.e_2 billingResult, List<Purchase> purchases) {
        if (mBillingClient == null || billingResult
                .b() != 0) {
            Log.w(TAG, "Billing client was null or result code (" + billingResult.b()
                    + ") was bad - quitting");
            sendQueryPurchaseFailCallback("QueryPurchase fail response code:" +
                    billingResult.b());
            return;
        }

        Log.d(TAG, "Query purchases was successful.");

        // An empty list is also reported through onQueryPurchaseFailed as "No pending purchase".
        // The log reads purchase.h().get(0), so each purchase needs at least one element there.
        if (purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "Pending Purchase:" + purchase.h().get(0));
                handlePurchase(purchase);
            }
        } else {
            sendQueryPurchaseFailCallback("No pending purchase");
        }
    }

    /**
     * Goes through executeServiceRequest. A non-zero b() is only logged, and a null or empty list
     * sends nothing, so the native side gets no answer in either case.
     */
    public void querySkuDetailsAsync(List<String> skuList) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                com.android.billingclient.api.f_2.a_2 skuDetailsParams = com.android.billingclient.api.f_2.c();
                skuDetailsParams.b(skuList).c("inapp");

                mBillingClient.h(skuDetailsParams.a(), new k_2() {
                    @Override
                    public void a(com.android.billingclient.api.e_2 billingResult, List< SkuDetails > skuDetailsList) {

                        if (billingResult.b() != 0) {
                            Log.w(TAG, "Unsuccessful query for type: " + "inapp"
                                    + ". Error code: " + billingResult.b());
                            return;
                        }
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {

                            final JSONArray products = new JSONArray();
                            // The cache is replaced before any entry is checked, so null entries
                            // stay in it.
                            mSkuDetailsList = skuDetailsList;

                            for (SkuDetails details : skuDetailsList) {
                                Log.i(TAG, "Adding sku: " + details);
                                if (details != null) {
                                    String title = details.f();
                                    String description = details.a();
                                    String productIdentifier = details.e();
                                    String priceAmount = details.b();
                                    String priceCurrency = details.d();
                                    // Divides by one million as a float; for example, c() =
                                    // 1990000 gives 1.99f, sent as the string "1.99".
                                    float priceFloat = details.c() / 1000000f;

                                    final Map<String, String> map = new HashMap<String, String>();
                                    map.put("title", title);
                                    map.put("description", description);
                                    map.put("productIdentifier", productIdentifier);
                                    map.put("price", priceFloat + "");
                                    map.put("currencyCode", priceCurrency);
                                    // currencySymbol is always empty, and priceStr carries
                                    // details.b() unchanged.
                                    map.put("currencySymbol", "");
                                    map.put("priceStr", priceAmount);
                                    final JSONObject parms = new JSONObject(map);
                                    // This per-product message is sent at once on the callback's
                                    // thread, while the combined message below goes through the GL
                                    // thread.
                                    AndroidNDKHelper.SendMessageWithParameters("AvailablePrice", parms);
                                    products.put(parms);
                                }
                            }

                            // The else branch is reached only when the list was non-empty but
                            // every entry was null.
                            if (products.length() > 0) {
                                final Map<String, Object> map = new HashMap<String, Object>();
                                map.put("products", products);
                                final JSONObject parms = new JSONObject(map);
                                SendMessageWithParametersInGLThread("onProductRequestSuccess", parms);
                                // Purchases are queried only after a successful product request,
                                // so pending purchases are handled after the products are
                                // announced.
                                queryPurchases();
                            } else {
                                productRequestResponseFailed("No Products Found");
                            }

                        }
                    }
                });
            }
        });

    }

    /**
     * The listener ignores the result, so a failed call sends no message, and the value stays in
     * the set and is not retried.
     */
    public void consumeAsync(final e_2 token) {

        if (mProductToBeConsumed == null) {
            mProductToBeConsumed = new HashSet<e_2>();
        } else if (mProductToBeConsumed.contains(token)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }

        mProductToBeConsumed.add(token);

        f_2 listener = new f_2() {
            @Override
            public void a(com.android.billingclient.api.e_2 billingResult, String outToken) {
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                mBillingClient.b(token, listener);
            }
        });

    }

    /**
     * Posts onCanceled; for example, ("coins_100", "skip") gives
     * {"message":"skip","purchasedID":"coins_100"}.
     */
    public void sendCancelCallback(final String productID, final String message) {

        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("message", message);
        map.put("purchasedID", productID);
        final JSONObject parms = new JSONObject(map);
        SendMessageWithParametersInGLThread("onCanceled", parms);
    }

    /**
     * Posts onFailure, shaped like the cancel message.
     */
    public void sendFailCallback(final String productID, final String message) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("message", message);
        map.put("purchasedID", productID);
        final JSONObject parms = new JSONObject(map);
        SendMessageWithParametersInGLThread("onFailure", parms);
    }

    /**
     * Posts onQueryPurchaseFailed with only a message field.
     */
    public void sendQueryPurchaseFailCallback(final String message) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("message", message);

        final JSONObject parms = new JSONObject(map);
        SendMessageWithParametersInGLThread("onQueryPurchaseFailed", parms);
    }

    /**
     * Posts onProductRequestFailure with only a message field.
     */
    public void productRequestResponseFailed(final String message) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("message", message);

        final JSONObject parms = new JSONObject(map);
        SendMessageWithParametersInGLThread("onProductRequestFailure", parms);
    }

    /**
     * Expects {"productID": ...}; mActiveSku is set before any async step, so failures from this
     * call report that ID.
     */
    public void purchaseProduct(JSONObject params) throws JSONException {
        final String productID = params.getString("productID");
        mHandler.mActiveSku = productID;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    Runnable purchaseFlowRequest = new Runnable() {
                        public void run() {
                            SkuDetails skuDetails = null;
                            // The lookup reads mHandler.mActiveSku when the runnable runs, not the
                            // captured productID, so a later purchaseProduct call changes which
                            // product a queued request buys.
                            for (SkuDetails details : mSkuDetailsList) {
                                if (details.e().equals(mHandler.mActiveSku)) {
                                    skuDetails = details;
                                    break;
                                }
                            }
                            // Throws NullPointerException "SKU Details Missing" when no cached
                            // entry matches. The catch below only covers a run that happens at
                            // once; a queued run throws inside the connection callback instead.
                            Objects.requireNonNull(skuDetails, "SKU Details Missing");

                            d_2 billingFlowParams =
                                    d_2.a()
                                            .b(skuDetails)
                                            .a();

                            com.android.billingclient.api.e_2 billingResult =
                                    mBillingClient.e(mActivity, billingFlowParams);

                            // 7 triggers a purchase query, and any other non-zero value sends
                            // onFailure. With 0 nothing is sent here; the outcome arrives later in
                            // onPurchasesUpdated.
                            if (billingResult.b() == 7) {
                                queryPurchases();
                            } else if (billingResult.b() != 0) {
                                sendFailCallback(mHandler.mActiveSku, "error");
                            }

                        }
                    };

                    executeServiceRequest(purchaseFlowRequest);
                } catch (Exception e) {
                    sendFailCallback(mHandler.mActiveSku, "error");
                    LogWrapper.e(TAG, e.getLocalizedMessage());
                }
            }
        });

    }

    /**
     * params is ignored; this only triggers queryPurchases, which needs a non-null mBillingClient.
     */
    public void queryPendingPurchases(JSONObject params) throws JSONException {
        Log.d(TAG, "queryPendingPurchases");
        queryPurchases();
    }

    public void restoreProduct(JSONObject params) throws JSONException {
        com.android.billingclient.api.e_2 billingResult = new com.android.billingclient.api.e_2();
        if (billingResult.b() == 1) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            sendCancelCallback(mActiveSku, "skip");
        } else if (billingResult.b() == 7) {
            queryPurchases();
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.b());
            sendFailCallback(mActiveSku, "error");
        }
    }

    private boolean verifyValidSignature(String receiptData, String receiptSignature) {
        if (receiptData.contains("\"productId\":\"android.test.purchased\"")) {
            Log.i(TAG, "Purchase is FAKE. Validating signature.");
            return true;
        } else {
            // Any exception from Security.verifyPurchase is logged and treated as a failed check
            // rather than propagated.
            try {
                return Security.verifyPurchase(mBase64EncodedPublicKey, receiptData, receiptSignature);
            } catch (Exception e) {
                Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
                return false;
            }
        }
    }

    private void reportAndConsumePurchase(Purchase purchase) {
        final String purchaseID = purchase.a();
        JSONObject receiptInfo = new JSONObject();
        if (!Cocos2dxHelper.getBoolForKey(purchaseID, false)) {
        final String productId = purchase.h().get(0);

            Map<String, Object> purchase_data = new HashMap<String, Object>();
            purchase_data.put("purchasedID", productId);
            JSONObject response = new JSONObject(purchase_data);

            final String signature = purchase.g();
            final String receiptReference = purchase.b();
            // The receipt is sent twice: raw as dataReceipt, and Base64-encoded as receipt.
            // Base64.DEFAULT inserts line breaks, so the native side must accept them.
            String base64Receipt = new String(Base64.encode(receiptReference.getBytes(), Base64.DEFAULT));
            try {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("store", "google_play");
                map.put("receipt", base64Receipt);
                map.put("dataReceipt", receiptReference);
                map.put("signature", signature);
                receiptInfo = new JSONObject(map);

                response.put("receiptInfo", receiptInfo);
            } catch (JSONException e) {
                LogWrapper.d(TAG, "onIabPurchaseFinished: signature exception");
            }

            // Sends {"purchasedID": first element of purchase.h(), "receiptInfo": {...}}; if
            // building receiptInfo fails, purchasedID is still sent.
            SendMessageWithParametersInGLThread("onSuccess", response);

        } else {
            Cocos2dxHelper.setBoolForKey(purchaseID, true);
            Cocos2dxHelper.flush();
        }
        // Consumption is requested on both branches, going through consumeAsync and its duplicate
        // check.
        consumeAsync(e_2.b().b(purchase.f()).a());
    }

    public void SendMessageWithParametersInGLThread(final String Message, final JSONObject param) {
        // ModuleCommon._context must be a ModuleCommon, or this cast throws ClassCastException;
        // native handlers then run on its GL thread.
        ModuleCommon m = (ModuleCommon) ModuleCommon._context;
        m.runOnGLThread(new Runnable() {

            @Override
            public void run() {

                AndroidNDKHelper.SendMessageWithParameters(Message, param);

            }

        });
    }

    /**
     * Does nothing while mBillingClient is null, so queued runnables wait until a later request
     * finds a client.
     */
    public void startServiceConnection() {
        if (mBillingClient != null) {
            mBillingClient.i(new z.d_2() {
                @Override
                public void b(com.android.billingclient.api.e_2 billingResult) {
                    if (billingResult.b() == 0) {
                        Log.d(TAG, "mIsServiceConnected");
                        // The flag is set before the queue is drained, so a queued runnable that
                        // calls executeServiceRequest runs at once instead of adding to the list
                        // during iteration.
                        mIsServiceConnected = true;

                        for (Runnable r : mRunablesList) {
                            r.run();
                        }
                        // A non-zero b() leaves the queue and flag unchanged; the next
                        // executeServiceRequest call tries to connect again.
                        mRunablesList.clear();

                    }
                }

                @Override
                public void a() {
                    Log.d(TAG, "mIsServiceDisConnected");
                    // Queued and new requests then wait for the reconnect that the next
                    // executeServiceRequest starts.
                    mIsServiceConnected = false;
                }

            });
        }
    }

}
