// Stand-in for Google Play Billing's purchases listener (minified name z.j_2).
package z;

import java.util.List;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.e_2;

public interface j_2 {
    void onPurchasesUpdated(e_2 billingResult, List<Purchase> purchases);
}
