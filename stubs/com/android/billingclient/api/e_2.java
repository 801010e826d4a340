// Stand-in for Google Play Billing's billing result (minified name e_2).
package com.android.billingclient.api;

public class e_2 {
    private final int responseCode;

    public e_2() {
        this(0);
    }

    public e_2(int responseCode) {
        this.responseCode = responseCode;
    }

    public int b() {
        return responseCode;
    }
}
