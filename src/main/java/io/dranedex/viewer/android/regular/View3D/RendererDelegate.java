/*
 * Callbacks from the Renderer: fadeLogo and reportSceneLoadingStats after a successful load,
 * handleFailure on a failed load, logStats with averaged frame stats, renderProviderChanged on
 * each mode switch, and getVrModeEnabled queried every frame.
 */
package io.dranedex.viewer.android.regular.View3D;

import io.dranedex.viewer.android.engine.movement.renderInfo.InteractionInfo;
import io.dranedex.viewer.android.engine.sceneReading.SceneReader;

public interface RendererDelegate {
    void fadeLogo();

    void reportSceneLoadingStats(SceneReader.LoadingStats loadingStats);

    void logStats(double fps, double pyramidTime, double drawTime, int drawCalls, int meshCount, long vertexCount, long triangleCount);

    void renderProviderChanged(InteractionInfo info);

    void handleFailure(Exception exc);

    boolean getVrModeEnabled();
}
