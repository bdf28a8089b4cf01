/*
 * Eases a scalar speed toward a target set by the movement intention, with top speed and easing
 * rate fixed at construction.
 */
package io.dranedex.viewer.android.engine.movement;

import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProviderDelegate;

class LinearMovementModel {
    public MovementIntention movementIntention = MovementIntention.None;

    private float speed;
    public float getSpeed() {
        return speed;
    }
    private float maxSpeed;
    private float acceleration;

    public LinearMovementModel(float maxSpeed, float acceleration) {
        this.maxSpeed = maxSpeed;
        this.acceleration = acceleration;
    }

    public float calculateSpeed(float deltaTime, RenderInfoProviderDelegate delegate, boolean inVRMode) {
        float multiplier = 1.0f;
        if (delegate != null) {
            multiplier = delegate.getSpeedMultiplier();
        }

        float targetSpeed = movementIntention.multiplier * maxSpeed;
        // VR mode returns the target directly, skipping easing and leaving the stored speed
        // untouched.
        if (inVRMode) {
            return targetSpeed * multiplier;
        }

        // Each call closes acceleration·deltaTime of the gap: with rate 10 and deltaTime 0.016,
        // speed goes 0, 0.48, 0.88 toward 3; a fraction above 1 overshoots, which the clamp below
        // caps.
        speed = speed + (targetSpeed - speed) * (acceleration * deltaTime);
        if (Math.abs(speed) > maxSpeed) {
            speed = maxSpeed * Math.signum(speed);
        }
        if (Math.abs(speed) < 1e-2) {
            speed = 0;
        }
        return speed * multiplier;
    }
}
