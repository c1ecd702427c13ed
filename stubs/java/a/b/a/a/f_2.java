package a.b.a.a;

import java.util.ArrayList;

/**
 * Stand-in for the old Play Billing library's BillingFlowParams (obfuscated f), whose fields the
 * code sets: a extra params wanted, b account id, c old SKU, d old purchase token, e profile id,
 * f proration mode, g the SKUs, h VR flow.
 */
public class f_2 {
    public boolean a;
    public String b;
    public String c;
    public String d;
    public String e;
    public int f;
    public ArrayList<SkuDetails> g;
    public boolean h;
}
