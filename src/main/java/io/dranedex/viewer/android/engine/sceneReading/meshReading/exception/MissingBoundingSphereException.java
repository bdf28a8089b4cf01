/*
 * Checked marker exception, thrown when the first bounding sphere flag is false.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading.exception;

public class MissingBoundingSphereException extends Exception {}
