// Stand-in for Google Play Billing's connection listener (minified name z.d_2).
package z;

import com.android.billingclient.api.e_2;

public interface d_2 {
    void b(e_2 billingResult);

    void a();
}
