/*
 * Pairs a render info provider with icon and string resource ids for one row of the settings mode
 * list; the adapter reads these package-visible fields directly.
 */
package io.dranedex.viewer.android.regular.Dialog;

import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProvider;

public class ModelViewSettingsDialogModeItem {
    RenderInfoProvider provider;
    int iconId;
    int stringId;

    public RenderInfoProvider getProvider() {
        return this.provider;
    }

    public ModelViewSettingsDialogModeItem(RenderInfoProvider provider, int iconId, int stringId) {
        this.provider = provider;
        this.iconId = iconId;
        this.stringId = stringId;
    }
}
