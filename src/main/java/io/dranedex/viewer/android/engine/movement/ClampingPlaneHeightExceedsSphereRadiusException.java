/*
 * Checked exception thrown by OrbitMovement when the plane height exceeds the center's Z by more
 * than the maximum distance.
 */
package io.dranedex.viewer.android.engine.movement;

class ClampingPlaneHeightExceedsSphereRadiusException extends Exception
{
    public ClampingPlaneHeightExceedsSphereRadiusException(){}
}
