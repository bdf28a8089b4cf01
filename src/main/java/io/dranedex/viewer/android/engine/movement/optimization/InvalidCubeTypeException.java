/*
 * Checked exception thrown while reading the cube tree when a decoded cube type is not 0, 1 or 2.
 */
package io.dranedex.viewer.android.engine.movement.optimization;

class InvalidCubeTypeException extends Exception {
}
