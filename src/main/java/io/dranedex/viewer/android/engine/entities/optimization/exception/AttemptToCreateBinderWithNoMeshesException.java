/*
 * Checked exception without a message or fields; only its type carries meaning.
 */
package io.dranedex.viewer.android.engine.entities.optimization.exception;

public class AttemptToCreateBinderWithNoMeshesException extends Exception {
}
