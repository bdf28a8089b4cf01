/*
 * Checked exception thrown when a group block still holds no decoded rendersets after decoding was
 * requested.
 */
package io.dranedex.viewer.android.engine.movement.optimization;

class NoRendersetsInBlockAfterDecodingException extends Exception {
}
