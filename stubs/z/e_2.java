// Stand-in for Google Play Billing's consume parameters (minified name z.e_2); it is its own builder.
package z;

public class e_2 {
    public String purchaseToken;

    public static e_2 b() {
        return new e_2();
    }

    public e_2 b(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public e_2 a() {
        return this;
    }
}
