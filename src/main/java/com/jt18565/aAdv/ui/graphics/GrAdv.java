package com.jt18565.aAdv.ui.graphics;

import android.content.res.Resources;

/**
 * Converts between dp and pixels with the density of the system resources.
 */
public class GrAdv {
    public static int dpToPixels(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int pixelsToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
