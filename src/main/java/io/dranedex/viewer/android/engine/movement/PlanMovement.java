/*
 * Holds a viewer above a fixed horizontal slice plane, either as a top-down plan or, in VR, as a
 * view that moves forward unless the ray points steeply down. Each getRenderInfo call advances the
 * horizontal point along the ray and the height, each with its own speed model, then clamps the
 * height and returns a view matrix with the constant render set. Panning and pinching change the
 * same point and height under the object's lock. Reaching a height bound flips the VR vertical
 * direction.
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

import java.util.SortedSet;

public class PlanMovement implements RenderInfoProvider {

    // TODO: Render Set must be differencing as with each step it can grow a lot

    // Current position
    private Point3D currentPoint = new Point3D(0, 0, 0);
    // Current state
    private boolean enclosingInVRMode = true;

    // Height from display
    private float height;
    // Height bounds
    private float minimumHeight;
    private float maximumHeight;
    // Geometry slice height
    private float sliceHeight;

    // Render Set
    private SortedSet<Integer> renderSet;

    private RenderInfoProviderDelegate delegate;

    /**
     * The pan scale grows with height: at height 10, a 100-pixel drag moves 100 * 10 * 0.0025 =
     * 2.5 units.
     */
    private static float meterPerPixel = 2.5f / 1000;
    private LinearMovementModel verticalLinearModel;
    private LinearMovementModel horizontalLinearModel;

    // Constant part of displacement point
    private Point2D displacementPoint;

    /**
     * Only X and Y of startPoint are used. Both checks run before any height is stored, and equal
     * bounds are allowed.
     */
    public PlanMovement(SortedSet<Integer> set, float slicePlanePosition, float startingHeightFromPlane, float minimumHeightFromPlane, float maximumHeightFromPlane, Point3D startPoint) throws MinimumHeightGreaterThanMaximumException, InitialHeightExceedsBoundsException{
        sliceHeight = slicePlanePosition;
        renderSet = set;

        displacementPoint = startPoint.To2D();

        // Initialize bounds
        if (minimumHeightFromPlane > maximumHeightFromPlane) throw new MinimumHeightGreaterThanMaximumException();
        if (minimumHeightFromPlane > startingHeightFromPlane || startingHeightFromPlane > maximumHeightFromPlane) throw new InitialHeightExceedsBoundsException();
        minimumHeight = minimumHeightFromPlane;
        maximumHeight = maximumHeightFromPlane;
        height = startingHeightFromPlane;

        verticalLinearModel = new LinearMovementModel(3, 10);
        horizontalLinearModel = new LinearMovementModel(3, 10);
    }

    @Override
    public void setDelegate(RenderInfoProviderDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public InteractionInfo getInteractionInfo() {
        return new InteractionInfo(false, true);
    }

    @Override
    public TransitionInfo getTransitionInfo() {
        return new TransitionInfo(currentPoint, 0, 0);
    }

    /**
     * About -0.707: in VR, a ray whose Z is at or below this (more than 45° below horizontal for a
     * unit ray) stops horizontal motion.
     */
    private static float vrMovementInitiationBorder = (float)-Math.sin(Math.PI / 4);

    @Override
    public RenderInfo getRenderInfo(Point3D gotRay, boolean vrMode, double timeDiff) {
        // Height captured while holding the lock
        float currentHeight;

        // Height, position and the VR flag also change in the synchronized pan and pinch handlers,
        // so this lock keeps one frame's update from interleaving with them.
        synchronized(this) {

            // Calculate speed and interpret it to horizontal change
            float horizontalSpeed = horizontalLinearModel.calculateSpeed((float)timeDiff, this.delegate, vrMode);
            // The horizontal intention set at the end of this block takes effect from the next
            // frame.
            displacementPoint.Inc(gotRay.To2D().Mul(horizontalSpeed * timeDiff));

            float verticalSpeed = verticalLinearModel.calculateSpeed((float)timeDiff, this.delegate, vrMode) * (float)timeDiff;
            if (vrMode) {
                // Example: with the flag true and verticalSpeed 0.3, height drops by 0.3; once
                // clampHeight hits the minimum the flag flips and later frames raise the height.
                height += (enclosingInVRMode ? -verticalSpeed : verticalSpeed);
            } else {
                // Outside VR the direction flag is ignored.
                height += -verticalSpeed;
            }

            clampHeight();
            // Captured inside the lock so the returned height matches this frame's point.
            currentHeight = height;

            currentPoint = new Point3D(displacementPoint.X, displacementPoint.Y, sliceHeight + height);

            if (vrMode) {
                // TODO: use radians
                if (gotRay.Z <= vrMovementInitiationBorder) {
                    horizontalLinearModel.movementIntention = MovementIntention.None;
                } else {
                    horizontalLinearModel.movementIntention = MovementIntention.Forward;
                }
            } else {
                horizontalLinearModel.movementIntention = MovementIntention.None;
            }
        }

        if (vrMode) {
            Matrix4x4 currentSpace;
            // if VR mode
            currentSpace = Matrix4x4.GetTranslate(currentPoint.X, currentPoint.Y, -currentPoint.Z);

            // Return render information
            return new RenderInfo(
                    currentSpace,
                    currentPoint,
                    renderSet,
                    false,
                    currentHeight
            );
        } else {
            Matrix4x4 currentSpace;
            // if normal mode
            currentSpace = Matrix4x4.SMul(
                    Matrix4x4.GetTranslate(currentPoint.X, currentPoint.Y, -currentPoint.Z),
                    Matrix4x4.GetRotate(Math.PI / 2, 1, 0, 0)
            );

            // Return render information
            return new RenderInfo(
                    currentSpace,
                    currentPoint,
                    renderSet,
                    true,
                    currentHeight
            );
        }
    }

    @Override
    public void updateMovementIntention(MovementIntention intention) {
        verticalLinearModel.movementIntention = intention;
    }

    @Override
    synchronized public void updatePanning(PointF offset) {
        // Screen Y is negated to match plan Y.
        Point2D mul = new Point2D(offset.x, -offset.y);
        float k = height * meterPerPixel;
        mul = mul.Mul(k);
        displacementPoint.Inc(mul);
    }

    @Override
    synchronized public void updatePinch(float scale) {
        // Example: scale 2.0 at height 5 gives 10 before clamping; clamping here can also flip the
        // VR direction flag.
        height *= scale;
        clampHeight();
    }

    @Override
    public void transitWith(TransitionInfo info) {
        // Takes over only the horizontal position and keeps the current height; this runs without
        // the lock.
        displacementPoint = new Point2D(info.position.X, info.position.Y);
    }

    /**
     * Each time height goes past a bound it is set to that bound and enclosingInVRMode toggles, so
     * later VR frames move the other way.
     */
    private void clampHeight() {
        if (height > maximumHeight) {
            enclosingInVRMode = !enclosingInVRMode;
            height = maximumHeight;
        } else if (height < minimumHeight) {
            enclosingInVRMode = !enclosingInVRMode;
            height = minimumHeight;
        }
    }

    @Override
    public String getName() {
        return "Floor plan";
    }
}
