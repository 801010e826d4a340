// Stand-in for Google Play Billing's acknowledge listener (minified name z.b_2).
package z;

import com.android.billingclient.api.e_2;

public interface b_2 {
    void a(e_2 billingResult);
}
