/*
 * Holds the results of reading a scene's model section, from mesh and union templates to textures,
 * shader provider and orientation flag. SceneReader builds a Model from it and RenderModesReader
 * reads mesh bounds from it to build plan view. The constructor and getters hand the same
 * references back and forth, so callers share these arrays rather than owning copies.
 */
package io.dranedex.viewer.android.engine.sceneReading;

import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.entities.Skybox;
import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.sceneReading.shaders.UnityShaderProvider;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshUnionTemplate;

public class ModelProperties {
    private MeshTemplate[] meshTemplates;
    private MeshUnionTemplate[] unionTemplates;
    private Integer[] accessList;
    private ReflectionProbe[] reflectionProbes;
    private Skybox skybox;
    private Matrix4x4 matrix;
    private Texture[] textures;
    /**
     * Passed on both to the Model and, for V0 scenes, to PlainMovement, so both see the same
     * orientation choice.
     */
    private boolean flipModel;
    private UnityShaderProvider shaderProvider;

    public MeshTemplate[] getMeshTemplates() { return meshTemplates; }
    public MeshUnionTemplate[] getUnionTemplates() { return unionTemplates; }
    public Integer[] getAccessList() { return accessList; }
    public ReflectionProbe[] getReflectionProbes() { return reflectionProbes; }
    public Skybox getSkybox() { return skybox; }
    public Matrix4x4 getMatrix() { return matrix; }
    public Texture[] getTextures() { return textures; }
    public boolean getFlipModel() { return flipModel; }
    public UnityShaderProvider getShaderProvider() { return shaderProvider; }

    /**
     * Stores each argument as given, so arrays passed in here are the ones later returned by the
     * getters.
     */
    public ModelProperties(MeshTemplate[] meshTemplates, MeshUnionTemplate[] unionTemplates, Integer[] accessList, ReflectionProbe[] reflectionProbes, Skybox skybox, Matrix4x4 matrix, Texture[] textures, boolean flipModel, UnityShaderProvider shaderProvider) {
        this.meshTemplates = meshTemplates;
        this.unionTemplates = unionTemplates;
        this.accessList = accessList;
        this.reflectionProbes = reflectionProbes;
        this.skybox = skybox;
        this.matrix = matrix;
        this.textures = textures;
        this.flipModel = flipModel;
        this.shaderProvider = shaderProvider;
    }
}
