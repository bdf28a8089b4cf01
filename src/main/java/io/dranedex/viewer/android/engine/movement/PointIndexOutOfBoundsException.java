/*
 * Package-private checked exception, thrown when a wall line names an out-of-range point index.
 */
package io.dranedex.viewer.android.engine.movement;

class PointIndexOutOfBoundsException extends Exception { }
