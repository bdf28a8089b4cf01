/*
 * Checked exception that keeps its text in its own field and returns it only from
 * getLocalizedMessage, not getMessage.
 */
package io.dranedex.viewer.android.regular.Activity.exception;

public class LoginRequestException extends Exception {
    private String message;

    public LoginRequestException(String message) {
        this.message = message;
    }

    @Override
    public String getLocalizedMessage() {
        return this.message;
    }
}
