/*
 * Keeps two user settings, rendering quality and an FPS toggle, in a private SharedPreferences
 * file named gensettings, behind one shared instance.
 */
package io.dranedex.viewer.android.regular.dataModel;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsModel {

    private static SettingsModel instance;
    private static Object lock = new Object();

    private static String KEY_QUALITY = "QUALITY";
    private static String KEY_FPS = "FPS";

    /**
     * Each level maps to an MSAA sample count: Fast 0, Normal 2, High 4.
     */
    public enum QualitySetting {
        Fast(0),
        Normal(2),
        High(4);


        private final int msaa;
        QualitySetting(int msaa) {
            this.msaa = msaa;
        }

        public int getMSAALevel() {
            return msaa;
        }
    }

    /**
     * Lazily builds the single instance under lock; only the first caller's Context is used, and
     * later contexts are ignored.
     */
    public static SettingsModel getSharedModel(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new SettingsModel(context);
            }
            return instance;
        }
    }

    protected SharedPreferences prefs;

    private SettingsModel(Context context) {
        this.prefs = context.getSharedPreferences(
                "gensettings", Context.MODE_PRIVATE);
    }

    public QualitySetting getSelectedQualityLevel() {
        // Quality is stored as the constant's name and defaults to Fast. valueOf throws
        // IllegalArgumentException if the stored string matches no constant, so renaming a
        // constant breaks saved values.
        return QualitySetting.valueOf(prefs.getString(KEY_QUALITY, QualitySetting.Fast.name()));
    }

    public int getMSAALevel(){
        return getSelectedQualityLevel().getMSAALevel();
    }

    public void saveQualityLevel(QualitySetting qualitySetting)
    {
        // commit writes synchronously on the calling thread, and its success result is discarded.
        prefs.edit().putString(KEY_QUALITY, qualitySetting.name()).commit();
    }

    public boolean getFPSEnabled()
    {
        return prefs.getBoolean(KEY_FPS, false);
    }

    public void saveFPSEnabled(boolean fpsEnabled)
    {
        prefs.edit().putBoolean(KEY_FPS, fpsEnabled).commit();
    }
}
