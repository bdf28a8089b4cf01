/*
 * A plain holder of two flags telling whether VR mode and movement are allowed.
 */
package io.dranedex.viewer.android.engine.movement.renderInfo;

public class InteractionInfo {
    public boolean allowsVRMode;
    public boolean allowsMovement;

    public InteractionInfo(boolean allowsVRMode, boolean allowsMovement) {
        this.allowsVRMode = allowsVRMode;
        this.allowsMovement = allowsMovement;
    }
}
