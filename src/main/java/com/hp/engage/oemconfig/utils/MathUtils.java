package com.hp.engage.oemconfig.utils;

/**
 * Interpolation and clamping for the brightness conversions.
 */
public class MathUtils {
    /**
     * Returns amount clamped to low..high.
     */
    public static int constrain(int amount, int low, int high) {
        return amount < low ? low : (amount > high ? high : amount);
    }

    /**
     * Returns the value at amount (0..1) of the way from start to stop.
     */
    public static float lerp(float start, float stop, float amount) {
        return start + (stop - start) * amount;
    }

    /**
     * The inverse of lerp: where value lies between start (0) and stop (1).
     */
    public static float norm(float start, float stop, float value) {
        return (value - start) / (stop - start);
    }
}
