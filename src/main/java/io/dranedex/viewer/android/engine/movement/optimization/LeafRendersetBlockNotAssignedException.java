/*
 * Checked exception thrown when a renderset lookup reaches a leaf that has no group block
 * assigned.
 */
package io.dranedex.viewer.android.engine.movement.optimization;

class LeafRendersetBlockNotAssignedException extends Exception {
}
