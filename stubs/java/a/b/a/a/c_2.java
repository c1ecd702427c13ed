package a.b.a.a;

/**
 * Stand-in for the old Play Billing library's BillingClient type (obfuscated c); the one client
 * is d_2.
 */
public abstract class c_2 {
}
