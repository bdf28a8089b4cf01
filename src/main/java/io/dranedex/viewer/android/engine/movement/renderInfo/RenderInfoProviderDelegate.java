/*
 * Callback passed to a provider through setDelegate that exposes a speed multiplier.
 */
package io.dranedex.viewer.android.engine.movement.renderInfo;

public interface RenderInfoProviderDelegate {
    float getSpeedMultiplier();
}
