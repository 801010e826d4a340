// Stand-in for Google Play Billing's purchases query listener (minified name z.i_2).
package z;

import java.util.List;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.e_2;

public interface i_2 {
    void onQueryPurchasesResponse(e_2 billingResult, List<Purchase> purchases);
}
