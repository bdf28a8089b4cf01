/*
 * Checked exception for an unsupported skybox type; carries no message or data.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

public class InvalidSkyboxTypeException extends Exception {
}
