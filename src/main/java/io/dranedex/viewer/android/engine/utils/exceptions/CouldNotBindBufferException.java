package io.dranedex.viewer.android.engine.utils.exceptions;

/**
 * Checked exception for a failed buffer bind, with a fixed localized message.
 */
public class CouldNotBindBufferException extends Exception {
    @Override
    public String getLocalizedMessage() {
        return "unable to bind buffer";
    }
}
