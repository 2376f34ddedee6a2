/*
 * Shows a toast at once, from either plain text or a string resource, for a duration such as
 * Toast.LENGTH_SHORT.
 */
package com.alderen.mobile.android.fzzs.patient.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示
 */
public class FZZSPToastUtils {

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
