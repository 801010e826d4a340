// Stand-in for Google Play Billing's consume listener (minified name z.f_2).
package z;

import com.android.billingclient.api.e_2;

public interface f_2 {
    void a(e_2 billingResult, String purchaseToken);
}
