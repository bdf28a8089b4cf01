package io.dranedex.viewer.android.regular.Activity.exception;

/**
 * A server answer with a status other than 200. As in LoginRequestException, the text is returned
 * by getLocalizedMessage.
 */
public class InvalidHttpResponseCodeException extends Exception {
    private int code;
    private String message;

    public InvalidHttpResponseCodeException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getLocalizedMessage() {
        return this.message;
    }
}
