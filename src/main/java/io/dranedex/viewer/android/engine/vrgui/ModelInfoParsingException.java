package io.dranedex.viewer.android.engine.vrgui;

public class ModelInfoParsingException extends Exception {
    public ModelInfoParsingException(String message) {
        super(message);
    }
}
