/*
 * Checked exception for no interaction modes being loaded, with a fixed localized message.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

public class NoRenderingModesException extends Exception {
    @Override
    public String getLocalizedMessage() {
        return "no interaction modes loaded";
    }
}
