/*
 * Checked exception for no interaction mode being selected, with a fixed localized message.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

public class NoRenderProviderException extends Exception {
    @Override
    public String getLocalizedMessage() {
        return "no interaction mode selected";
    }
}
