/*
 * Checked marker exception, thrown when the bounding box presence flag is false.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading.exception;

public class MissingBoundingBoxException extends Exception {}
