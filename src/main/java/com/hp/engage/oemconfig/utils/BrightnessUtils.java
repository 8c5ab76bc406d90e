package com.hp.engage.oemconfig.utils;

/**
 * Converts between the brightness slider's gamma space (0..GAMMA_SPACE_MAX) and linear
 * brightness with the hybrid log-gamma curve: a square root up to a twelfth of the range, a
 * logarithm above it. Each conversion is the other's inverse.
 */
public class BrightnessUtils {
    public static final int GAMMA_SPACE_MAX = 65535;

    // Hybrid log-gamma constants
    private static final float R = 0.5f;
    private static final float A = 0.17883277f;
    private static final float B = 0.28466892f;
    private static final float C = 0.55991073f;

    /**
     * @param val gamma value in 0..GAMMA_SPACE_MAX
     * @param min the linear brightness at 0
     * @param max the linear brightness at GAMMA_SPACE_MAX
     * @return linear brightness in min..max
     */
    public static float convertGammaToLinearFloat(int val, float min, float max) {
        final float normalizedVal = MathUtils.norm(0, GAMMA_SPACE_MAX, val);
        final float ret;
        if (normalizedVal <= R) {
            ret = (normalizedVal / R) * (normalizedVal / R);
        } else {
            ret = (float) Math.exp((normalizedVal - C) / A) + B;
        }
        // ret is in 0..12
        final float normalizedRet = Math.min(Math.max(ret, 0f), 12f);
        return MathUtils.lerp(min, max, normalizedRet / 12);
    }

    /**
     * @param val linear brightness in min..max
     * @param min the linear brightness at gamma 0
     * @param max the linear brightness at GAMMA_SPACE_MAX
     * @return gamma value in 0..GAMMA_SPACE_MAX
     */
    public static int convertLinearToGammaFloat(float val, float min, float max) {
        // Scaled to 0..12 so that the curve's knee falls at 1
        final float normalizedVal = MathUtils.norm(min, max, val) * 12;
        final float ret;
        if (normalizedVal <= 1f) {
            ret = (float) Math.sqrt(normalizedVal) * R;
        } else {
            ret = A * (float) Math.log(normalizedVal - B) + C;
        }
        return Math.round(MathUtils.lerp(0, GAMMA_SPACE_MAX, ret));
    }
}
