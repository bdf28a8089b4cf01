/*
 * Checked exception thrown when the decoded cube tree has an empty root, leaving nothing to
 * search.
 */
package io.dranedex.viewer.android.engine.movement.optimization;

class MissingRootCubeException extends Exception {
}
