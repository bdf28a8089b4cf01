/*
 * Checked exception the renderset container constructor throws for scene versions other than V1
 * and V2.
 */
package io.dranedex.viewer.android.engine.movement.exception;

public class UnsupportedVersionForRendersetContainerException extends Exception {
}
