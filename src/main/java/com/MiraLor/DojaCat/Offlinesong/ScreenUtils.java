package com.MiraLor.DojaCat.Offlinesong;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * True for large and extra-large screens.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen width in dp, while a list's width is in pixels: on a dense large screen the list
     * then fits more columns of that width.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
