/*
 * Stand-in for the vendor's wrapper of the platform's hidden display-density calls, which no
 * registry serves. It keeps each display's forced density; the default is the display's own.
 */
package com.hp.oemconfiglibs;

import android.content.res.Resources;
import android.util.SparseIntArray;

public class DisplayDensityUtilsWrapper {
    private static final SparseIntArray sForcedDensities = new SparseIntArray();

    public static int getDefaultDisplayDensity(int displayId) {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    /**
     * Returns -1 while no density is forced.
     */
    public static int getForcedDisplayDensity(int displayId) {
        return sForcedDensities.get(displayId, -1);
    }

    /**
     * Returns 0 on success, -1 for a density that is not positive.
     */
    public static int setForcedDisplayDensity(int displayId, int density) {
        if (density <= 0) {
            return -1;
        }
        sForcedDensities.put(displayId, density);
        return 0;
    }

    public static int clearForcedDisplayDensity(int displayId) {
        sForcedDensities.delete(displayId);
        return 0;
    }
}
