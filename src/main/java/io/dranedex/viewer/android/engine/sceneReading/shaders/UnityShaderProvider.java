/*
 * Contract for getting a shader for a material and releasing every shader handed out.
 */
package io.dranedex.viewer.android.engine.sceneReading.shaders;

import io.dranedex.viewer.android.engine.sceneReading.materials.Material;

public interface UnityShaderProvider {
    public void recycleShaders();
    public UnityShader provideShader(Material material) throws Exception;
}
