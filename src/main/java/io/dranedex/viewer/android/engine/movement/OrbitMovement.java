/*
 * Orbiting camera that circles rotationCenter at a variable distance, with elevation further
 * limited by a clamping plane height. Panning sets rotation and elevation, pinching scales the
 * distance, and the movement intention moves it in or out through a LinearMovementModel, all under
 * the object's lock. getRenderInfo snapshots these and places the camera either from the VR head
 * direction or from rotation and elevation, then looks up the render set for that point. The
 * constructor validates the distances and throws a separate checked exception for each
 * inconsistent setting.
 */
package io.dranedex.viewer.android.engine.movement;

import android.graphics.PointF;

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

public class OrbitMovement implements RenderInfoProvider {
    private static float M_PI_2 = (float)(Math.PI / 2.0);
    private static float radianPerPixel = (float)(2 * Math.PI / 1200.0);

    private RenderInfoProviderDelegate delegate;

    private float staticRotation = 0.0f;
    private float staticElevation = 0.0f;

    private Point3D currentPoint = new Point3D(0, 0, 0);

    /**
     * Sign of VR travel: true shrinks the distance for positive speed; clampDistance flips it at
     * each bound, so VR travel bounces between minimum and maximum.
     */
    private boolean enclosingInVRMode = true;
    private Point3D rotationCenter;
    private RendersetContainer rendersetContainer;

    /**
     * Center Z minus plane height; clampElevation keeps distance·sin(elevation) at or below it.
     */
    private float elevationClampingHeight;

    private float maximumDistance;
    private float minimumDistance;
    private float enclosingDistance;
    private float storedEnclosingDistance;

    private LinearMovementModel linearModel;

    private boolean movementAllowed;

    public OrbitMovement(Point3D rotationCenter, float enclosingDistance, float minimumDistance, float maximumDistance, float planeHeight, RendersetContainer rendersetContainer) throws Exception {
        this.rotationCenter = rotationCenter;
        this.rendersetContainer = rendersetContainer;

        this.elevationClampingHeight = (float)this.rotationCenter.Z - planeHeight;
        this.maximumDistance = maximumDistance;

        // Negative when the plane height exceeds the center's Z; the minimum is then raised just
        // past that gap so clampElevation's asin argument stays above -1. Example: center Z 10 and
        // plane 12 give -2, so a minimum of 1 becomes 2.01.
        if (this.elevationClampingHeight < 0.0f) {
            float absoluteDistanceToClampingHeight = Math.abs(this.elevationClampingHeight);

            if (absoluteDistanceToClampingHeight > maximumDistance)
                throw new ClampingPlaneHeightExceedsSphereRadiusException();
            else
                this.minimumDistance = (float)Math.max(absoluteDistanceToClampingHeight + 0.01, minimumDistance);
        }
        else
            this.minimumDistance = minimumDistance;

        // These checks use the possibly raised minimum.
        if (this.minimumDistance > maximumDistance)
            throw new MinimumOrbitGreaterThanMaximumException();

        if (this.minimumDistance > enclosingDistance || enclosingDistance > maximumDistance)
            throw new InitialOrbitExceedsBoundsException();

        this.enclosingDistance = enclosingDistance;
        this.storedEnclosingDistance = this.enclosingDistance;
        linearModel = new LinearMovementModel(3.0f, 10.0f);
        movementAllowed = minimumDistance != maximumDistance;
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
    public TransitionInfo getTransitionInfo() {
        return new TransitionInfo(currentPoint, staticRotation, staticElevation);
    }

    @Override
    public RenderInfo getRenderInfo(Point3D direction, boolean vrMode, double deltaTime){
        float rotation, elevation, distance;
        synchronized (this) {
            rotation = staticRotation;
            elevation = staticElevation;
            // The model's speed times deltaTime becomes this frame's change in distance; outside
            // VR, forward intention shrinks it, e.g. speed 3 over 0.02 moves 0.06 closer.
            distance = linearModel.calculateSpeed((float)deltaTime, delegate, vrMode) * (float)deltaTime;
            if (vrMode) {
                enclosingDistance += enclosingInVRMode ? -distance : distance;
            } else {
                enclosingDistance += -distance;
            }
            // Clamping also re-limits elevation, since the allowed elevation depends on distance;
            // distance then holds the clamped orbit radius for the rest of the frame.
            clampDistance();
            distance = enclosingDistance;
        }

        // In VR the camera sits opposite the head direction (turned by rotation) from the center,
        // so looking along that direction faces the center; stored elevation is not used.
        if (vrMode) {
            direction = Matrix4x4.Mul(direction, Matrix4x4.GetRotate(rotation, 0, 0, 1));
            direction.Normalize();
            currentPoint = rotationCenter.Add(direction.Mul(-distance));
            Matrix4x4 viewMatrix =
            Matrix4x4.SMul(
                    Matrix4x4.GetTranslate(currentPoint.X, currentPoint.Y, -currentPoint.Z),
                    Matrix4x4.GetRotate(-rotation, 0,0,1)
            );

            return new RenderInfo(
                    viewMatrix,
                    currentPoint,
                    getCurrentRenderset(),
                    false
            );
        } else {

            // Transforming the origin through this chain gives a point at the orbit distance from
            // rotationCenter, tilted by elevation and turned by rotation.
            Matrix4x4 baseMatrix = Matrix4x4.SMul(
                    Matrix4x4.GetTranslate(0, distance, 0),
                    Matrix4x4.GetRotate(-elevation, 1, 0, 0),
                    Matrix4x4.GetRotate(-rotation, 0, 0, 1),
                    Matrix4x4.GetTranslate(rotationCenter.X, rotationCenter.Y, rotationCenter.Z)
            );

            Point3D position = Matrix4x4.Mul(Point3D.zeroPoint(), baseMatrix);
            Matrix4x4 viewMatrix =
                    Matrix4x4.SMul(
                            Matrix4x4.GetTranslate(position.X, position.Y, -position.Z),
                            Matrix4x4.GetRotate(rotation, 0,0,1),
                            Matrix4x4.GetRotate(-elevation, 1,0 , 0),
                            Matrix4x4.GetRotate(-M_PI_2, 0, 0, 1)
                    );
            currentPoint.Assign(position.X, position.Y, position.Z);

            return new RenderInfo(
                    viewMatrix,
                    currentPoint,
                    getCurrentRenderset(),
                    true
            );

        }

    }


    /**
     * Any lookup failure is swallowed and yields null, which reaches RenderInfo unchanged.
     */
    private SortedSet<Integer> getCurrentRenderset() {
        SortedSet<Integer> renderset = null;
        try {
            renderset = rendersetContainer.findRenderset(currentPoint);
        } catch (Exception ignored) {}
        return renderset;
    }

    @Override
    public synchronized void updateMovementIntention(MovementIntention movementIntention) {
        linearModel.movementIntention = movementIntention;
    }

    @Override
    public synchronized void updatePanning(PointF delta) {
        // Rotation grows with positive x drag here, the opposite sign of the flight and walk
        // modes; % keeps it within (-2π, 2π).
        staticRotation += delta.x * radianPerPixel;
        staticRotation %= (float)(2 * Math.PI);

        staticElevation -= delta.y * radianPerPixel;
        clampElevation();
    }

    @Override
    public synchronized void updatePinch(float factor) {
        // A factor of 0.5 halves the distance; the clamp then bounds it and may flip the VR travel
        // direction as a side effect.
        enclosingDistance *= factor;
        clampDistance();
    }

    @Override
    public synchronized void transitWith(TransitionInfo info) {
        staticRotation = info.rotation;
        staticElevation = info.incline;
        clampElevation();
    }

    private void clampDistance() {
        if (enclosingDistance > maximumDistance) {
            enclosingInVRMode = !enclosingInVRMode;
            enclosingDistance = maximumDistance;
        }
        else if (enclosingDistance < minimumDistance) {
            enclosingInVRMode = !enclosingInVRMode;
            enclosingDistance = minimumDistance;
        }

        clampElevation();
    }

    private void clampElevation() {
        staticElevation = Utils.unsafeClamp(staticElevation, -M_PI_2, M_PI_2);

        // This runs only when distance·sin(elevation) exceeds the limit; since sin ≤ 1 that means
        // limit < distance, keeping the asin argument below 1. Example: limit 5 and distance 10
        // cap elevation at asin(0.5) = π/6.
        if ((float)Math.sin(staticElevation) * enclosingDistance > elevationClampingHeight)
            staticElevation = (float)Math.asin(elevationClampingHeight / enclosingDistance);
    }

    @Override
    public String getName() {
        return "Orbit";
    }
}
