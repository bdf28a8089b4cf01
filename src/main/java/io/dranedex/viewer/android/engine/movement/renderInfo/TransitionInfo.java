/*
 * Holds a position plus rotation and incline values; this is the state that render info providers
 * exchange through getTransitionInfo and transitWith.
 */
package io.dranedex.viewer.android.engine.movement.renderInfo;

import io.dranedex.viewer.android.engine.geometry.Point3D;

public class TransitionInfo {
    public Point3D position;
    public float rotation;
    public float incline;

    public TransitionInfo(Point3D position, float rotation, float incline) {
        this.position = position;
        this.rotation = rotation;
        this.incline = incline;
    }
}
