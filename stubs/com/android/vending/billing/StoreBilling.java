package com.android.vending.billing;

import android.content.Context;

/**
 * Stand-in for the store's billing service, which is not rebuilt here. There is no store, so a
 * purchase never completes and every product answers unpaid; only a test's own call to markPaid
 * makes a product answer paid.
 */
public final class StoreBilling {

    private static final String OWNED = "store_billing_owned";

    /** For tests only. */
    public static void markPaid(Context context, String sku) {
        context.getSharedPreferences(OWNED, Context.MODE_PRIVATE).edit().putBoolean(sku, true).apply();
    }

    public static boolean isPaid(Context context, String sku) {
        return context.getSharedPreferences(OWNED, Context.MODE_PRIVATE).getBoolean(sku, false);
    }

    /** Runs the purchase flow for sku; true when the product is paid afterwards. */
    public static boolean purchase(Context context, String sku, int requestCode) {
        return isPaid(context, sku);
    }
}
