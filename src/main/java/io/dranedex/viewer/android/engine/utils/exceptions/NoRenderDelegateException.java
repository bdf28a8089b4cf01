/*
 * Checked exception for a renderer lacking a delegate, with a fixed localized message.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

public class NoRenderDelegateException  extends Exception {

    @Override
    public String getLocalizedMessage() {
        return "renderer has no delegate";
    }

}
