/*
 * Checked exception thrown when an octree node is given a child array whose length is not eight.
 */
package io.dranedex.viewer.android.engine.movement.optimization;

class InvalidChildrenCountInNodeInitializerException extends Exception {
}
