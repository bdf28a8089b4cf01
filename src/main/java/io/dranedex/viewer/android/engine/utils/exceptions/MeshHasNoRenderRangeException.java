/*
 * Checked exception for a mesh without a render range; it overrides the localized message.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

public class MeshHasNoRenderRangeException extends Exception {
    @Override
    public String getLocalizedMessage() {
        return "";
    }
}
