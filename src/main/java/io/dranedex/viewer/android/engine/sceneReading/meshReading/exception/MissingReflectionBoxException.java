/*
 * Checked marker exception, thrown when the reflection box presence flag is false.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading.exception;

public class MissingReflectionBoxException extends Exception {}
