package a.b.a.a;

import android.os.Bundle;

import com.android.billingclient.api.BillingFlowParams;

/**
 * Stand-in for the old Play Billing library's helper (obfuscated zza in
 * com.google.android.gms.internal.play_billing; billing 4.0.0 has a class of that name with other
 * members): zza/zzb log, zzd/zze read a response Bundle, zzg makes a flow's extra params. Hands on
 * to the served helper.
 */
public final class zza {
    private zza() {
    }

    public static void zza(String tag, String message) {
        com.google.android.gms.internal.play_billing.zza.zzj(tag, message);
    }

    public static void zzb(String tag, String message) {
        com.google.android.gms.internal.play_billing.zza.zzk(tag, message);
    }

    public static int zzd(Bundle response, String tag) {
        return com.google.android.gms.internal.play_billing.zza.zza(response, tag);
    }

    public static String zze(Bundle response, String tag) {
        return com.google.android.gms.internal.play_billing.zza.zzh(response, tag);
    }

    public static Bundle zzg(f_2 params, boolean l, boolean q, String version) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(params.g.get(0)).setVrPurchaseFlow(params.h);
        if (params.b != null) {
            builder.setObfuscatedAccountId(params.b);
        }
        if (params.e != null) {
            builder.setObfuscatedProfileId(params.e);
        }
        return com.google.android.gms.internal.play_billing.zza.zze(builder.build(), l, q, version);
    }
}
