/*
 * Thrown by OrbitMovement when the starting distance lies outside its minimum–maximum range.
 */
package io.dranedex.viewer.android.engine.movement;

class InitialOrbitExceedsBoundsException extends Exception
{
    public InitialOrbitExceedsBoundsException(){}
}
