/*
 * Thrown by OrbitMovement when the possibly raised minimum distance exceeds the maximum.
 */
package io.dranedex.viewer.android.engine.movement;

class MinimumOrbitGreaterThanMaximumException extends Exception
{
    public MinimumOrbitGreaterThanMaximumException()
    {}
}
