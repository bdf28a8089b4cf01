/*
 * Checked marker exception for a known mesh component type that reports itself unsupported.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading.exception;

public class MeshComponentTypeNotSupportedException extends Exception {}
