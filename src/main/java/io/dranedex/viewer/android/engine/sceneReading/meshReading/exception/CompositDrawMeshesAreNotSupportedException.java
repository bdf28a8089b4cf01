/*
 * Checked marker exception; V2MeshReader throws it when the draw-part count is not one.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading.exception;

public class CompositDrawMeshesAreNotSupportedException extends Exception {}
