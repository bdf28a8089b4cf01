package io.dranedex.viewer.android.regular.Activity.exception;

/**
 * A server answer with a status other than 200. As in LoginRequestException, the text is returned
 * by getLocalizedMessage.
 */
public class InvalidHttpResponseCodeException extends Exception {
    private String message;

    /**
     * The message already names the code, as the callers build it.
     */
    public InvalidHttpResponseCodeException(int code, String message) {
        this.message = message;
    }

    @Override
    public String getLocalizedMessage() {
        return this.message;
    }
}
