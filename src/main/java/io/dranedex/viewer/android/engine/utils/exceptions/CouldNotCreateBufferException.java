/*
 * Checked exception for failed buffer storage creation, with a fixed localized message.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

public class CouldNotCreateBufferException extends Exception {
    @Override
    public String getLocalizedMessage() {
        return "unable to create buffer storage";
    }

}
