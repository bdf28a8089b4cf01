/*
 * Checked exception for a mesh class mismatch, with a fixed localized message.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

public class InvalidMeshClassException extends Exception {
    @Override
    public String getLocalizedMessage() {
        return "mesh class mismatch";
    }
}
