package io.dranedex.viewer.android.regular.Utils;

/**
 * Speed multipliers offered by the settings dialog's seek bar, one per position.
 */
public class SpeedOptions {

    private static final float[] OPTIONS = {0.25f, 0.5f, 1f, 2f, 4f};

    public static final int COUNT = OPTIONS.length;

    public static float getOptionForIndex(int index) {
        return OPTIONS[index];
    }

    /**
     * The index of the option nearest to the value.
     */
    public static int getIndexForOption(float option) {
        int nearest = 0;
        for (int i = 1; i < COUNT; i++) {
            if (Math.abs(OPTIONS[i] - option) < Math.abs(OPTIONS[nearest] - option)) {
                nearest = i;
            }
        }
        return nearest;
    }
}
