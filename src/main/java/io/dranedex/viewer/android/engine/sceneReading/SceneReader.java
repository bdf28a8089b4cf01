/*
 * Parses a scene geometry stream into a renderable Model plus its movement providers and loading
 * stats. readModelAndModes first reads the header to find the format version: a missing signature
 * means V0, otherwise a marker byte, a zero field and a version number follow. It then hands the
 * same stream to a version-specific model reader, builds meshes and unions from the resulting
 * properties, and finally lets RenderModesReader read the modes that follow. Because createModel
 * queries OpenGL ES limits, the work must run on a thread with a current GLES 3.0 context.
 */
package io.dranedex.viewer.android.engine.sceneReading;

import android.opengl.GLES30;

import io.dranedex.viewer.android.engine.entities.Mesh;
import io.dranedex.viewer.android.engine.entities.optimization.MeshUnion;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProvider;
import io.dranedex.viewer.android.engine.sceneReading.modelReading.ModelReader;
import io.dranedex.viewer.android.engine.sceneReading.modelReading.ModelReaderBase;
import io.dranedex.viewer.android.engine.sceneReading.modelReading.V0ModelReader;
import io.dranedex.viewer.android.engine.sceneReading.modelReading.V2ModelReader;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshUnionTemplate;
import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;
import io.dranedex.viewer.android.engine.utils.Model;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidFileUsedAsGeometryException;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidGeometryHeaderException;
import io.dranedex.viewer.android.engine.utils.exceptions.SceneVersionNotInitialized;
import io.dranedex.viewer.android.engine.utils.exceptions.UnsupportedGeometryFormatVersion;

import java.io.InputStream;

public class SceneReader {
    private InputStream geometryStream;
    private ModelReaderBase.TextureDataProvider textureDataProvider;

    public SceneReader(InputStream geometryStream, ModelReaderBase.TextureDataProvider textureDataProvider) {
        this.geometryStream = geometryStream;
        this.textureDataProvider = textureDataProvider;
    }

    /**
     * All three stages consume geometryStream in order (header, model properties, modes), so each
     * stage must run after the previous one and the stream cannot be reused.
     */
    public SceneTuple readModelAndModes(boolean flipModel) throws Exception {
        ConvenientStreamReader csr = new ConvenientStreamReader(geometryStream);
        int firstNumber = csr.readInt32();
        SceneVersion readVersion;
        // Files without the header signature are treated as the oldest format
        if (firstNumber != 1701728854) {
            // The first int has already been consumed here, so it is forwarded to the model reader
            // as firstNumber rather than lost.
            readVersion = SceneVersion.V0;
        } else {
            // After the signature, a single byte with value 116 is required; any other value means
            // a broken header.
            if (csr.readUInt8() != 116)
                throw new InvalidGeometryHeaderException();
            // An unsigned LEB128 value that must be 0, otherwise the file is rejected as not being
            // geometry.
            int shouldBeZero = csr.readUintLEB128();
            if (shouldBeZero != 0)
                throw new InvalidFileUsedAsGeometryException();
            // The version is also LEB128-encoded; only 1 and 2 are accepted.
            int value = csr.readUintLEB128();
            switch (value) {
                case 1:
                    readVersion = SceneVersion.V1;
                    break;
                case 2:
                    readVersion = SceneVersion.V2;
                    break;
                default:
                    throw new UnsupportedGeometryFormatVersion();
            }
        }
        if (readVersion == null)
            throw new SceneVersionNotInitialized();
        // The model reader may record quality changes here, and the same object is returned to the
        // caller in the tuple.
        LoadingStats stats = new LoadingStats();
        ModelReader modelReader = getModelReader(readVersion, firstNumber, stats);
        ModelProperties modelProperties = modelReader.readModelProperties(geometryStream, textureDataProvider, flipModel);
        Model resultModel = createModel(modelProperties);
        RenderModesReader rmReader = new RenderModesReader(readVersion);
        RenderInfoProvider[] providers = rmReader.readModes(geometryStream, modelProperties);
        return new SceneTuple(resultModel, providers, stats);
    }

    /**
     * Inner, non-static class, so each tuple is tied to the SceneReader that produced it.
     */
    public class SceneTuple
    {
        public Model model;
        public RenderInfoProvider[] providers;
        public LoadingStats stats;

        public SceneTuple(Model model,  RenderInfoProvider[] providers, LoadingStats stats) {
            this.model = model;
            this.providers = providers;
            this.stats = stats;
        }
    }

    public class LoadingStats {
        public boolean decreasedTextureQuality;
    }

    /**
     * Meshes are built one per template in the same index order, so mesh indices match those used
     * by the access list and plan view. Every union is limited by the device's GL element index
     * and vertex limits.
     */
    private Model createModel(ModelProperties modelProperties) throws Exception {
        int elementsLimitation = getIndexCountLimitation();
        int verticesLimitation = getElementCountLimitation();
        MeshTemplate[] meshTemplates = modelProperties.getMeshTemplates();
        Mesh[] meshes = new Mesh[meshTemplates.length];
        for (int i = 0; i < meshes.length; i++) {
            meshes[i] = new Mesh(meshTemplates[i]);
        }
        MeshUnionTemplate[] unionTemplates = modelProperties.getUnionTemplates();
        MeshUnion[] unions = new MeshUnion[unionTemplates.length];
        for (int i = 0; i < unions.length; i++) {
            unions[i] = new MeshUnion(unionTemplates[i], elementsLimitation, verticesLimitation);
        }
        return new Model(meshes, unions, modelProperties.getAccessList(), modelProperties.getSkybox(), modelProperties.getMatrix(), modelProperties.getTextures(), modelProperties.getFlipModel(), modelProperties.getShaderProvider());
    }

    /**
     * glGetIntegerv writes one value into the one-element array, and that value is returned.
     */
    private int getIndexCountLimitation() {
        int[] params = new int[1];
        GLES30.glGetIntegerv(GLES30.GL_MAX_ELEMENTS_INDICES, params, 0);
        return params[0];
    }

    /**
     * Returns GL_MAX_ELEMENTS_VERTICES, which createModel passes to unions as the vertex limit.
     */
    private int getElementCountLimitation() {
        int[] params = new int[1];
        GLES30.glGetIntegerv(GLES30.GL_MAX_ELEMENTS_VERTICES, params, 0);
        return params[0];
    }

    /**
     * V0 and V1 share one reader and only it receives firstNumber; V2 has its own reader.
     */
    private ModelReader getModelReader(SceneVersion sceneVersion, int firstNumber, LoadingStats stats) throws Exception {
        switch (sceneVersion) {
            case V0:
            case V1:
                return new V0ModelReader(sceneVersion, stats, firstNumber);
            case V2:
                return new V2ModelReader(sceneVersion, stats);
            default:
                return null;
        }
    }
}
