/*
 * Free-flight camera that moves through the scene along wherever the view points. Panning turns
 * heading and incline, and a movement intention drives a LinearMovementModel; these setters and
 * the snapshot at the start of getRenderInfo share the object's lock. Each getRenderInfo call
 * advances the shared position by speed times deltaTime along the turned view direction. It then
 * builds the view matrix from position, heading and incline and asks the RendersetContainer which
 * meshes to draw at that position.
 */
package io.dranedex.viewer.android.engine.movement;

import android.graphics.PointF;
import android.util.Log;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.movement.optimization.RendersetContainer;
import io.dranedex.viewer.android.engine.movement.renderInfo.InteractionInfo;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfo;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProvider;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProviderDelegate;
import io.dranedex.viewer.android.engine.movement.renderInfo.TransitionInfo;
import io.dranedex.viewer.android.engine.utils.Utils;

import java.util.SortedSet;

public class FlightMovement implements RenderInfoProvider {
    /**
     * Drag sensitivity: 1200 pixels of drag make a full 2π turn, so a 300-pixel drag turns a
     * quarter circle.
     */
    private static float radianPerPixel = (float)(2 * Math.PI / 1200.0);

    private RenderInfoProviderDelegate delegate;

    private Point3D currentPosition = new Point3D(0,0, 0);
    private float staticRotation = 0.0f;
    private float staticIncline;

    /**
     * Top speed 3 and easing rate 10, the same pair OrbitMovement uses for its distance changes.
     */
    private LinearMovementModel linearModel = new LinearMovementModel(3.0f, 10.0f);
    private RendersetContainer container;

    public FlightMovement(RendersetContainer container) {
        this.container = container;
    }

    /**
     * Passes bounds of ±π/2 to Utils.unsafeClamp, limiting tilt to straight up or straight down.
     */
    private void clampIncline() {
        staticIncline = Utils.unsafeClamp(staticIncline, (float)(-Math.PI / 2.0), (float)(Math.PI / 2.0));
    }

    @Override
    public void setDelegate(RenderInfoProviderDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public InteractionInfo getInteractionInfo() {
        return new InteractionInfo(true, true);
    }

    @Override
    public TransitionInfo getTransitionInfo() {
        return new TransitionInfo(currentPosition, staticRotation, staticIncline);
    }

    @Override
    public RenderInfo getRenderInfo(Point3D direction, boolean vrMode, double deltaTime) {
        float rotation, incline, speed;
        // Angles and speed are copied under the lock so a concurrent pan or intention change
        // cannot mix old and new values within one frame; calculateSpeed also advances the model's
        // eased speed here.
        synchronized (this) {
            rotation = staticRotation;
            incline = staticIncline;
            speed = linearModel.calculateSpeed((float)deltaTime, this.delegate, vrMode);
        }

        Matrix4x4[] stack = new Matrix4x4[]{
                Matrix4x4.GetRotate(incline, 1, 0, 0),
                Matrix4x4.GetRotate(-rotation, 0, 0, 1)
        };
        // The input direction is turned by incline and heading, normalized so only its orientation
        // matters, and scaled by speed times deltaTime; at speed 3 and deltaTime 0.02 the position
        // moves 0.06 units.
        direction = Matrix4x4.Mul(direction, Matrix4x4.SMul(stack)).Normalized().Mul(speed * deltaTime);
        currentPosition.Inc(direction);

        Matrix4x4 viewMatrix =
                Matrix4x4.SMul(
                        Matrix4x4.GetTranslate(currentPosition.X, currentPosition.Y, -currentPosition.Z),
                        Matrix4x4.GetRotate(rotation, 0, 0, 1),
                        Matrix4x4.GetRotate(incline, 1, 0, 0)
                );

        SortedSet<Integer> renderset = null;
        // A failed lookup is logged and leaves renderset null, which goes into the RenderInfo
        // instead of aborting the frame.
        try {
            renderset = container.findRenderset(currentPosition);
        } catch (Exception e) {
            Log.e("TAG", "Could not find render set");
        }

        return new RenderInfo(
            viewMatrix,
            currentPosition,
            renderset,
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
        // Java's % keeps the sign of the dividend, so heading stays within (-2π, 2π) rather than
        // [0, 2π).
        staticRotation = (float)(staticRotation % (2.0 * Math.PI));

        staticIncline -= delta.y * radianPerPixel;
        clampIncline();
    }

    @Override
    public synchronized void updatePinch(float factor) {
    }

    /**
     * Adopts the position, heading and incline handed over by the previous mode, then bounds the
     * incline to this mode's ±π/2.
     */
    @Override
    public synchronized void transitWith(TransitionInfo info) {
        currentPosition = info.position;
        staticRotation = info.rotation;
        staticIncline = info.incline;
        clampIncline();
    }

    @Override
    public String getName() {
        return "Free flight";
    }
}
