/*
 * Checked marker exception, thrown when a count read from a stream is negative.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading.exception;

public class InvalidStructuresCountException extends Exception {}
