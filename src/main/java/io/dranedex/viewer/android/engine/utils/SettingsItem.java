/*
 * Settings entry contract: a title to display and an action to run.
 */
package io.dranedex.viewer.android.engine.utils;

public interface SettingsItem {
    String title();
    void action();
}
