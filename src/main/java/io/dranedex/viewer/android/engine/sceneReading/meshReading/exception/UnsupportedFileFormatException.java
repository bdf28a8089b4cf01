/*
 * Marker exception extending Exception, declaring no fields or constructors.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading.exception;

public class UnsupportedFileFormatException extends Exception {}
