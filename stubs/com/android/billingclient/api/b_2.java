// Stand-in for Google Play Billing's client (minified name b_2). The store lives outside the app,
// so its state is static: the products it sells, filled by whoever plays the store, and the
// purchases the user owns. It answers unpaid: a purchase flow completes only when a test sets paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every listener here is called before the method returns, whereas Google Play Billing's client
 * answers asynchronously.
 */
public class b_2 {
    public static final List<SkuDetails> store = new ArrayList<SkuDetails>();
    public static final List<Purchase> owned = new ArrayList<Purchase>();
    public static boolean paid = false;

    private final z.j_2 purchasesListener;
    private boolean ready;

    private b_2(z.j_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static a_2 f(Context context) {
        return new a_2();
    }

    public void i(z.d_2 listener) {
        ready = true;
        listener.b(new e_2());
    }

    public boolean d() {
        return ready;
    }

    public void c() {
        ready = false;
    }

    public void h(f_2 params, z.k_2 listener) {
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (SkuDetails details : store) {
            if (params.productIds.contains(details.e())) {
                found.add(details);
            }
        }
        listener.a(new e_2(), found);
    }

    public e_2 e(Activity activity, d_2 params) {
        String productId = params.skuDetails.e();
        if (find(productId, null) != null) {
            return new e_2(7);
        }
        if (!paid) {
            purchasesListener.onPurchasesUpdated(new e_2(1), null);
            return new e_2();
        }
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("orderId", UUID.randomUUID().toString());
        json.put("productId", productId);
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("acknowledged", false);
        Purchase purchase;
        try {
            purchase = new Purchase(new JSONObject(json).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.add(purchase);
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        purchasesListener.onPurchasesUpdated(new e_2(), purchases);
        return new e_2();
    }

    public void g(String productType, z.i_2 listener) {
        listener.onQueryPurchasesResponse(new e_2(), new ArrayList<Purchase>(owned));
    }

    public void b(z.e_2 params, z.f_2 listener) {
        Purchase purchase = find(null, params.purchaseToken);
        if (purchase == null) {
            listener.a(new e_2(8), params.purchaseToken);
            return;
        }
        owned.remove(purchase);
        listener.a(new e_2(), params.purchaseToken);
    }

    public void a(z.a_2 params, z.b_2 listener) {
        listener.a(new e_2(find(null, params.purchaseToken) != null ? 0 : 8));
    }

    /* The owned purchase of that product, or with that token */
    private static Purchase find(String productId, String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.h().get(0).equals(productId) || purchase.f().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public static class a_2 {
        private z.j_2 purchasesListener;

        public a_2 b() {
            return this;
        }

        public a_2 c(z.j_2 purchasesListener) {
            this.purchasesListener = purchasesListener;
            return this;
        }

        public b_2 a() {
            return new b_2(purchasesListener);
        }
    }
}
