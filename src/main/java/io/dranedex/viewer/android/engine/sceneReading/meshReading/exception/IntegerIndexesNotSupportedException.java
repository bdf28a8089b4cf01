/*
 * Checked marker exception; V2MeshReader throws it for vertex counts of 65536 or more.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading.exception;

public class IntegerIndexesNotSupportedException extends Exception {}
