/*
 * Checked marker exception for a mesh component code outside zero to ten.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading.exception;

public class UnknownMeshComponentTypeException extends Exception {}
