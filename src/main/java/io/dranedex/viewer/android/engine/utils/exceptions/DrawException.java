/*
 * Model passes this class to GLUtils.glCheckError around each union draw.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

public class DrawException extends Exception {
    @Override
    public String getLocalizedMessage() {
        return "draw failed";
    }
}
