/*
 * Checked exception for insufficient RAM, separate from Java's OutOfMemoryError, with a fixed
 * message.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

public class OutOfMemoryException extends Exception {
    @Override
    public String getLocalizedMessage() {
        return "insufficient RAM";
    }
}
