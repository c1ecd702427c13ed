package a.b.a.a;

/** Stand-in for the old Play Billing library's SKU entry of a details query (obfuscated u). */
public class u {
    public final String a;

    public u(String sku) {
        a = sku;
    }
}
