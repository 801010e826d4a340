// Stand-in for Google Play Billing's acknowledge parameters (minified name z.a_2); it is its own builder.
package z;

public class a_2 {
    public String purchaseToken;

    public static a_2 b() {
        return new a_2();
    }

    public a_2 b(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public a_2 a() {
        return this;
    }
}
