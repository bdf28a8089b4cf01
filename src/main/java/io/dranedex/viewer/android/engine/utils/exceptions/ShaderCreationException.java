/*
 * Checked exception whose message is the details string given at construction.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

public class ShaderCreationException extends Exception {
    public ShaderCreationException(String details) {
        super(details);
    }
}
