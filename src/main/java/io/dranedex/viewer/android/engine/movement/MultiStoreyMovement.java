/*
 * Walking camera whose position is kept by a WalkSurface built from a mesh stream. Panning turns
 * heading and incline under the object's lock, and the movement intention drives a
 * LinearMovementModel. getRenderInfo snapshots these values and turns the input direction by
 * heading into a horizontal step. It lets the surface apply the step and report the new position,
 * then builds the view matrix and takes the visible mesh set from the surface.
 */
package io.dranedex.viewer.android.engine.movement;

import android.graphics.PointF;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.geometry.Point2D;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.movement.renderInfo.InteractionInfo;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfo;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProvider;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProviderDelegate;
import io.dranedex.viewer.android.engine.movement.renderInfo.TransitionInfo;
import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.engine.utils.intReader.IntReader;

import java.io.IOException;
import java.io.InputStream;

public class MultiStoreyMovement implements RenderInfoProvider
{
    /**
     * A 2000-pixel drag makes a full turn, finer than the 1200 pixels used by the flight and orbit
     * modes.
     */
    private float radianPerPixel = (float)Math.PI / 1000.0f;

    private RenderInfoProviderDelegate delegate;

    private float staticRotation;
    private float staticIncline;

    private WalkSurface surface;
    private LinearMovementModel linearModel;

    public MultiStoreyMovement(InputStream tmesh, IntReader reader) throws IOException {
        surface = new WalkSurface(tmesh, reader);
        // Walking uses top speed 1.5 and easing rate 5, half of flight's 3 and 10.
        linearModel = new LinearMovementModel(1.5f, 5.0f);
    }

    public Point3D getCurrentPosition() {
        return surface.GetPosition();
    }

    private void clampIncline() {
        staticIncline = Utils.unsafeClamp(staticIncline, (float)(-Math.PI / 2.0), (float)(Math.PI / 2.0));
    }

    @Override
    public void setDelegate(RenderInfoProviderDelegate delegate)  {
        this.delegate = delegate;
    }

    @Override
    public InteractionInfo getInteractionInfo() {
        return new InteractionInfo(true, true);
    }

    @Override
    public synchronized TransitionInfo getTransitionInfo() {
        return new TransitionInfo(surface.GetPosition(), staticRotation, staticIncline);
    }

    @Override
    public RenderInfo getRenderInfo(Point3D direction, boolean vrMode, double deltaTime) {
        float rotation, incline, speed;
        synchronized (this) {
            rotation = staticRotation;
            incline = staticIncline;
            speed = linearModel.calculateSpeed((float)deltaTime, delegate, vrMode);
        }

        // Only heading turns the direction; incline is left out and To2D drops to the ground plane
        // before normalizing, so each step is speed·deltaTime long whether the view is level or
        // tilted, e.g. 1.5 × 0.02 = 0.03 units.
        Point2D step = Matrix4x4.Mul(direction.Minus(), Matrix4x4.GetRotate(-rotation, 0, 0, 1)).To2D().Normalized().Mul(-speed * deltaTime);
        // The surface decides the resulting position; the camera is built from what it reports,
        // not from the raw step.
        surface.UpdatePosition(step);
        Point3D position = surface.GetPosition();
        Matrix4x4 rendermatrix =
                Matrix4x4.SMul(
                        Matrix4x4.GetTranslate(position.X, position.Y, -position.Z),
                        Matrix4x4.GetRotate(rotation, 0, 0, 1),
                        Matrix4x4.GetRotate(incline, 1, 0, 0)
                );

        return new RenderInfo(
                rendermatrix,
                position,
                surface.GetVisibleMeshes(),
                false
        );
    }

    @Override
    public synchronized void updateMovementIntention(MovementIntention movementIntention) {
        linearModel.movementIntention = movementIntention;
    }

    @Override
    public synchronized void updatePanning(PointF delta) {
        staticRotation -= delta.x * radianPerPixel;
        // % keeps the dividend's sign, so heading stays within (-2π, 2π).
        staticRotation = (float)(staticRotation % (2.0 * Math.PI));

        staticIncline -= delta.y * radianPerPixel;
        clampIncline();
    }

    @Override
    public void updatePinch(float factor) {
        // No zoom
    }

    @Override
    public void transitWith(TransitionInfo info) {
        staticIncline = 0;
    }

    @Override
    public String getName() {
        return "Walk";
    }
}
