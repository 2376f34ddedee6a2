/*
 * Two static helpers backed by two different SharedPreferences files: one reads a first-open flag,
 * the other records that the tip with a given id has been shown. Because the files differ,
 * storeShownId never changes what isFirstShown returns.
 */
package com.alderen.mobile.android.fzzs.patient.view;

import android.content.Context;
import android.content.SharedPreferences;

public class StoreUtils {

    public static boolean isFirstShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("original_table", Context.MODE_PRIVATE);
        // A missing key reads as true, so isFirstShown reports true until false is stored under
        // this key in "original_table".
        boolean isFirstOpen = sp.getBoolean("fzzsp_open_main_first_time", true);
        return isFirstOpen;
    }

    public static void storeShownId(Context context, int key) {
        SharedPreferences sp = context.getSharedPreferences("showtips", Context.MODE_PRIVATE);
        boolean hasShown = true;
        // The key is "id" followed by the number; for example, key 7 stores true under "id7" in
        // "showtips". apply writes in the background and returns no result, and repeated calls
        // just store true again.
        sp.edit().putBoolean("id" + key, hasShown).apply();
    }
}
