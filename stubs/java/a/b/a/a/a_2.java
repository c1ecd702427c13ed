package a.b.a.a;

/**
 * Stand-in for the old Play Billing library's AcknowledgePurchaseParams (obfuscated a; the code
 * sets the purchase token a).
 */
public class a_2 {
    public String a;
}
