// Stand-in for Google Play Billing's product query parameters (minified name f_2).
package com.android.billingclient.api;

import java.util.List;

public class f_2 {
    List<String> productIds;

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private final f_2 params = new f_2();

        public a_2 b(List<String> productIds) {
            params.productIds = productIds;
            return this;
        }

        /* Every product here is of one type: the type changes nothing */
        public a_2 c(String productType) {
            return this;
        }

        public f_2 a() {
            return params;
        }
    }
}
