// Stand-in for Google Play Billing's SkuDetails: a product, read from Play's product JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String a() {
        return json.optString("description");
    }

    public String b() {
        return json.optString("price");
    }

    public long c() {
        return json.optLong("price_amount_micros");
    }

    public String d() {
        return json.optString("price_currency_code");
    }

    public String e() {
        return json.optString("productId");
    }

    public String f() {
        return json.optString("title");
    }
}
