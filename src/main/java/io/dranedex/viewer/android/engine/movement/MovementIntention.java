/*
 * Signed factor on maximum speed: forward full speed, backward reversed, none stops.
 */
package io.dranedex.viewer.android.engine.movement;

public enum  MovementIntention {
    None(0.0f),
    Forward(1.0f),
    Backward(-1.0f);

    public final float multiplier;

    private MovementIntention(float multiplier) {
        this.multiplier = multiplier;
    }
}
