/* Stand-in for outside library code: the device id that every API request carries. */
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.provider.Settings;

public final class e2_2 {
    private e2_2() {
    }

    public static String d(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
