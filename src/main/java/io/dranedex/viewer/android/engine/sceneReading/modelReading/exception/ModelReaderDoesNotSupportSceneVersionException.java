/*
 * Checked exception type that carries no extra data or message.
 */
package io.dranedex.viewer.android.engine.sceneReading.modelReading.exception;

public class ModelReaderDoesNotSupportSceneVersionException extends Exception {
}
