// Stand-in for Google Play Billing's product query listener (minified name z.k_2).
package z;

import java.util.List;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.e_2;

public interface k_2 {
    void a(e_2 billingResult, List<SkuDetails> skuDetailsList);
}
