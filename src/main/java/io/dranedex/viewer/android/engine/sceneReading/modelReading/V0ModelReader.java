/*
 * Reads a V0 or V1 scene model stream into ModelProperties and uploads its geometry and textures.
 * readModelProperties consumes sections in a fixed order: meshes, materials, lightmaps, reflection
 * probes, skybox, the centering matrix and a trailing float. It then binds materials to meshes,
 * groups meshes into unions and creates render buffers for those unions. Each mesh is streamed
 * into its binder through one shared direct ByteBuffer, and textures are read through the same
 * buffer. The version chosen at construction picks the mesh reader, the material reader flag, the
 * texture reader mode and the shader provider.
 */
package io.dranedex.viewer.android.engine.sceneReading.modelReading;

import android.util.Log;

import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.entities.Skybox;
import io.dranedex.viewer.android.engine.entities.optimization.binding.RenderDataBufferBinder;
import io.dranedex.viewer.android.engine.entities.optimization.binding.V0RenderDataBufferBinder;
import io.dranedex.viewer.android.engine.entities.optimization.binding.V0RenderDataBufferBinderFactory;
import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.sceneReading.ModelProperties;
import io.dranedex.viewer.android.engine.sceneReading.SceneReader;
import io.dranedex.viewer.android.engine.sceneReading.SceneVersion;
import io.dranedex.viewer.android.engine.sceneReading.TextureReader;
import io.dranedex.viewer.android.engine.sceneReading.arrangement.MeshArranger;
import io.dranedex.viewer.android.engine.sceneReading.arrangement.RenderDataBufferArranger;
import io.dranedex.viewer.android.engine.sceneReading.materials.MaterialProperties;
import io.dranedex.viewer.android.engine.sceneReading.materials.V0MaterialPropertyReader;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.MeshReader;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.V0MeshReader;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.V1MeshReader;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.InvalidStructuresCountException;
import io.dranedex.viewer.android.engine.sceneReading.modelReading.exception.InvalidMaterialIndexException;
import io.dranedex.viewer.android.engine.sceneReading.modelReading.exception.ModelReaderDoesNotSupportSceneVersionException;
import io.dranedex.viewer.android.engine.sceneReading.shaders.UnityShaderProvider;
import io.dranedex.viewer.android.engine.sceneReading.shaders.V0UnityShaderProvider;
import io.dranedex.viewer.android.engine.sceneReading.shaders.V1UnityShaderProvider;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshUnionTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.V0MeshTemplate;
import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidBinderClassException;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidMeshClassException;
import io.dranedex.viewer.android.engine.utils.exceptions.UnionHasNoBinderException;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;

public class V0ModelReader extends ModelReaderBase implements ModelReader
{

    /* MEMBERS =========================================================================================================*/

    private MeshReader meshReader;
    /**
     * Mesh count given by the caller and used as-is for V0; for V1, readModelProperties overwrites
     * it with the count stored at the start of the stream.
     */
    private int meshCount;

    /* CONSTRUCTORS ====================================================================================================*/

    public V0ModelReader(SceneVersion version, SceneReader.LoadingStats stats, int meshCount) throws Exception
    {
        super(version, stats);
        this.meshCount = meshCount;
        // The version fixes which mesh reader parses records; versions other than V0 and V1 throw,
        // so no reader is built for them.
        switch (version)
        {
            case V0:
                meshReader = new V0MeshReader();
                break;
            case V1:
                meshReader = new V1MeshReader();
                break;
            default:
                throw new ModelReaderDoesNotSupportSceneVersionException();
        }
    }

    /* PUBLIC METHODS ==================================================================================================*/

    @Override
    public ModelProperties readModelProperties(InputStream stream, TextureDataProvider textureDataProvider, boolean flipModel) throws Exception
    {
        ConvenientStreamReader convStream = new ConvenientStreamReader(stream);
        MeshTemplate[] meshTemplates;
        MeshUnionTemplate[] meshUnions;
        MaterialProperties[] materialProperties;
        Skybox skybox;
        ReflectionProbe[] reflectionProbes;
        HashSet<Integer> separateMipmapIndexes;
        Texture[] textures;

        Matrix4x4 centerTransform;

        // In V1 streams, the mesh count comes first as a 32-bit integer.
        if(version == SceneVersion.V1) meshCount = convStream.readInt32();

        // Sections are read one after another from the same input, so this order must match the
        // stream layout; materials go through the raw stream with their own wrapper.
        meshTemplates = readMeshTemplates(meshCount, convStream);
        materialProperties = readMaterialProperties(stream);
        Integer[] lightmaps = readLightmaps(convStream);
        ReflectionTuple reflectionTuple = readReflections(convStream);
        reflectionProbes = reflectionTuple.reflectionProbes;
        separateMipmapIndexes = reflectionTuple.separateMipmapIndexes;
        // Built after the reflections because it needs the set of probe texture indexes; texture
        // bytes come from textureDataProvider, not from this stream.
        TextureReader textureReader = new TextureReader(textureDataProvider, separateMipmapIndexes, version);
        skybox = readSkybox(convStream);

        // The centering matrix follows the skybox section and is read directly from the underlying
        // stream.
        centerTransform = new Matrix4x4(convStream.getStream());
        // trailing float, value not used
        convStream.readFloat32();

        // Runs only after meshes, materials, reflections and lightmaps have all been read, because
        // the templates are matched against those arrays, and it runs before arranging.
        assignMaterialPropertiesToMeshTemplates(meshTemplates, materialProperties, reflectionProbes, lightmaps);
        Integer[] idxToUnion;

        // The arranger groups templates into unions, and its accessList is returned as idxToUnion
        // in the result.
        MeshArranger.ArrangementTuple arrangeResult = arrangeMeshTemplates(meshTemplates, reflectionProbes);
        meshUnions = arrangeResult.meshUnionTemplates;
        idxToUnion = arrangeResult.accessList;

        // Buffers must be created before loadData, which throws for any union left without a
        // binder.
        createBuffersForUnions(meshUnions, meshTemplates);

        // One direct buffer in native byte order is passed to loadData and then to
        // readAndLoadTextures, so it is allocated once per call.
        ByteBuffer buffer = ByteBuffer
                .allocateDirect(70291456)
                .order(ByteOrder.nativeOrder());

        loadData(meshUnions, buffer);
        UnityShaderProvider shaderProvider = createShaderProvider();
        // Textures load after the geometry, reusing the same buffer.
        textures = textureReader.readAndLoadTextures(buffer, stats);

        return new ModelProperties(meshTemplates, meshUnions, idxToUnion,
                reflectionProbes, skybox, centerTransform,
                textures, flipModel, shaderProvider);
    }

    /* PRIVATE METHODS =================================================================================================*/

    private MeshTemplate[] readMeshTemplates(int meshCount, ConvenientStreamReader stream) throws Exception
    {
        // A negative count throws and zero yields an empty array; otherwise meshReader parses that
        // many records in sequence.
        if(meshCount < 0) throw new InvalidStructuresCountException();
        ArrayList<MeshTemplate> templates = new ArrayList<>();

        for (int m=0; m<meshCount; m++)
            templates.add(meshReader.readMeshTemplate(stream));

        return templates.toArray(new MeshTemplate[0]);
    }

    private MaterialProperties[] readMaterialProperties(InputStream stream) throws Exception
    {
        // Wraps the raw stream separately. The material count is a 32-bit integer, and the reader
        // is told whether the stream is V1.
        ConvenientStreamReader convStream = new ConvenientStreamReader(stream);
        int materialCount = convStream.readInt32();

        V0MaterialPropertyReader matPropertyReader = new V0MaterialPropertyReader(version == SceneVersion.V1);
        if(materialCount < 0) throw new InvalidStructuresCountException();
        ArrayList<MaterialProperties> materials = new ArrayList<>();

        for(int m=0; m<materialCount; m++)
            materials.add(matPropertyReader.readMaterial(convStream));

        return materials.toArray(new MaterialProperties[0]);
    }

    /**
     * Reads a 32-bit count and that many 32-bit indexes, each lowered by one: stored 0 becomes -1
     * and stored 4 becomes 3. A negative count throws.
     */
    private Integer[] readLightmaps(ConvenientStreamReader stream) throws Exception
    {
        ArrayList<Integer> result;
        int lightMapCount;
        lightMapCount = stream.readInt32();
        if(lightMapCount < 0) throw new InvalidStructuresCountException();
        result = new ArrayList<>();
        // stored indexes are shifted by one
        for(int i=0; i<lightMapCount; ++i) result.add(stream.readInt32()-1);
        return result.toArray(new Integer[0]);
    }

    /**
     * Reads a 32-bit count of probes, parsing each with its position r. When useSeparateMipmaps is
     * set, each probe's texture index goes into a set, so a texture shared by two probes appears
     * once; otherwise the set stays empty.
     */
    private ReflectionTuple readReflections(ConvenientStreamReader stream) throws Exception
    {
        ReflectionTuple tuple = new ReflectionTuple();
        int reflCount = stream.readInt32();
        if(reflCount < 0) throw new InvalidStructuresCountException();
        ArrayList<ReflectionProbe> reflectionProbes = new ArrayList<>();
        HashSet<Integer> separateMipmapIndexes = new HashSet<>();

        for(int r=0; r<reflCount; r++)
        {
            ReflectionProbe probe = ReflectionProbe.readReflectionProbeV0(stream, r);
            reflectionProbes.add(probe);
            if(useSeparateMipmaps) separateMipmapIndexes.add(probe.texture);
        }

        tuple.reflectionProbes = reflectionProbes.toArray(new ReflectionProbe[0]);
        tuple.separateMipmapIndexes = separateMipmapIndexes;

        return tuple;
    }

    /**
     * A 32-bit flag decides presence: a positive value reads the skybox from the raw stream, while
     * zero or a negative value returns null with nothing more consumed.
     */
    private Skybox readSkybox(ConvenientStreamReader stream) throws Exception
    {
        if(stream.readInt32() > 0)
        {
            return Skybox.readSkyboxV0(stream.getStream());
        }
        return null;
    }

    /**
     * Returns the provider for V0 or V1, and null for any other version, which the constructor
     * already rejects.
     */
    private UnityShaderProvider createShaderProvider()
    {
        UnityShaderProvider provider = null;
        switch (version)
        {
            case V0:
                provider = new V0UnityShaderProvider();
                break;
            case V1:
                provider = new V1UnityShaderProvider();
                break;
        }
        return provider;
    }

    /**
     * Every template must be a V0MeshTemplate with a material index inside materialProperties; the
     * probe and lightmap arrays are passed whole to assignMaterialParameters.
     */
    private void assignMaterialPropertiesToMeshTemplates(
            MeshTemplate[] templates,
            MaterialProperties[] materialProperties,
            ReflectionProbe[] reflectionProbes,
            Integer[] lightmaps
    ) throws Exception
    {
        for(MeshTemplate template : templates)
        {
            if(!(template instanceof V0MeshTemplate)) throw new InvalidMeshClassException();
            V0MeshTemplate castedTemplate = (V0MeshTemplate) template;

            int matIndex = castedTemplate.getMaterialIndex();
            if(matIndex < 0 || matIndex >= materialProperties.length) throw new InvalidMaterialIndexException();
            castedTemplate.assignMaterialParameters(materialProperties[matIndex], reflectionProbes, lightmaps);
        }
    }

    /**
     * Delegates grouping to MeshArranger and logs how many templates went into how many unions.
     */
    private MeshArranger.ArrangementTuple arrangeMeshTemplates(MeshTemplate[] templates, ReflectionProbe[] reflectionProbes) throws Exception
    {
        MeshArranger.ArrangementTuple result;
        MeshArranger meshArranger = new MeshArranger(templates);
        result = meshArranger.arrangeTemplatesToUnions();

        Log.d("V0ModelReader", templates.length + " arranged to " + result.meshUnionTemplates.length + " unions");

        return result;
    }

    private void createBuffersForUnions(MeshUnionTemplate[] unionTemplates, MeshTemplate[] meshTemplates) throws Exception
    {
        // Passes two sizes of 16 * 1024 * 1024 = 16,777,216 bytes and a binder factory built over
        // all mesh templates; after this call, loadData expects each union to carry a binder.
        RenderDataBufferArranger renderDataBufferArranger = new RenderDataBufferArranger(
                16 * 1024 * 1024,
                16 * 1024 * 1024,
                new V0RenderDataBufferBinderFactory(meshTemplates)
        );
        renderDataBufferArranger.arrangeUnionTemplatesAndCreateBuffers(unionTemplates);
    }

    /**
     * For each union, the binder must be non-null and a V0RenderDataBufferBinder; every adopted
     * mesh is then loaded through the shared buffer.
     */
    private void loadData(MeshUnionTemplate[] unionTemplates, ByteBuffer buffer) throws Exception
    {
        for (MeshUnionTemplate unionTemplate : unionTemplates)
        {
            RenderDataBufferBinder rdb = unionTemplate.getBinder();
            if(rdb == null) throw new UnionHasNoBinderException();
            if(!(rdb instanceof V0RenderDataBufferBinder)) throw new InvalidBinderClassException();

            MeshTemplate[] meshTemplates = unionTemplate.getAdoptedMeshes();

            // Load models to VBO
            for(MeshTemplate meshTemplate : meshTemplates)
            {
                ((V0RenderDataBufferBinder) rdb).loadMeshTemplate(meshTemplate, buffer);
                // Stored data is recycled only after that mesh has been loaded into the binder.
                meshTemplate.recycleStoredData();
            }
        }
    }
}
