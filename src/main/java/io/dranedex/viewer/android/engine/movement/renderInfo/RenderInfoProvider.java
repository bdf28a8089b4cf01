/*
 * Contract for objects that take movement intention, pinch scale and pan input, and turn a view
 * direction, VR preference and time step into a RenderInfo. State can be read with
 * getTransitionInfo and applied to a provider with transitWith.
 */
package io.dranedex.viewer.android.engine.movement.renderInfo;

import android.graphics.PointF;

import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.movement.MovementIntention;

public interface RenderInfoProvider {
    String getName();
    InteractionInfo getInteractionInfo();
    TransitionInfo getTransitionInfo();
    void transitWith(TransitionInfo transitionInfo);
    void setDelegate(RenderInfoProviderDelegate delegate);
    void updateMovementIntention(MovementIntention p_intention);
    RenderInfo getRenderInfo(Point3D direction, boolean preferVRMode, double deltaTime);
    void updatePinch(float scaleFactor);
    void updatePanning(PointF pointF);
}
