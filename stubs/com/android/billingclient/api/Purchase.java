// Stand-in for Google Play Billing's Purchase: the purchase JSON and its signature.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String a() {
        return json.optString("orderId");
    }

    public String b() {
        return originalJson;
    }

    public String f() {
        return json.optString("purchaseToken");
    }

    public String g() {
        return signature;
    }

    public List<String> h() {
        List<String> productIds = new ArrayList<String>();
        // Reads only productId; Play Billing's Purchase also reads a productIds array.
        productIds.add(json.optString("productId"));
        return productIds;
    }

    public boolean i() {
        return json.optBoolean("acknowledged");
    }
}
