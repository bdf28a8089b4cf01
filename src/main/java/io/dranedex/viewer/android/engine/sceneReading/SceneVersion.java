/*
 * Scene file format versions that SceneReader detects from the header.
 */
package io.dranedex.viewer.android.engine.sceneReading;

public enum SceneVersion {
    V0, V1, V2
}
