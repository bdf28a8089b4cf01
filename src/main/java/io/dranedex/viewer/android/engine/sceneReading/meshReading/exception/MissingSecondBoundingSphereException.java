/*
 * Checked marker exception, thrown when the second bounding sphere flag is false.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading.exception;

public class MissingSecondBoundingSphereException extends Exception {}
