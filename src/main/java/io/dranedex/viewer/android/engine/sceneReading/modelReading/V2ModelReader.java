/*
 * Reads a scene model from one input stream and assembles it into ModelProperties.
 * readModelProperties drives the work: it reads materials, reflection probes and mesh templates,
 * gives the templates texture channel configurations, groups them into mesh unions and creates
 * render buffers for those unions. It then streams each template's data through its union's binder
 * before loading textures, the optional skybox and the inside camera rotation. Counts read from
 * the stream pass through toCount, which rejects values that do not fit an int.
 */
package io.dranedex.viewer.android.engine.sceneReading.modelReading;

import android.util.Log;

import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.entities.Skybox;
import io.dranedex.viewer.android.engine.entities.optimization.binding.RenderDataBufferBinder;
import io.dranedex.viewer.android.engine.entities.optimization.binding.V2RenderDataBufferBinder;
import io.dranedex.viewer.android.engine.entities.optimization.binding.V2RenderDataBufferBinderFactory;
import io.dranedex.viewer.android.engine.entities.optimization.textures.ChannelConfiguration;
import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.sceneReading.ModelProperties;
import io.dranedex.viewer.android.engine.sceneReading.SceneReader;
import io.dranedex.viewer.android.engine.sceneReading.SceneVersion;
import io.dranedex.viewer.android.engine.sceneReading.TextureReader;
import io.dranedex.viewer.android.engine.sceneReading.arrangement.MeshArranger;
import io.dranedex.viewer.android.engine.sceneReading.arrangement.RenderDataBufferArranger;
import io.dranedex.viewer.android.engine.sceneReading.materials.MaterialProperties;
import io.dranedex.viewer.android.engine.sceneReading.materials.V2MaterialPropertyReader;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.V2MeshReader;
import io.dranedex.viewer.android.engine.sceneReading.shaders.UnityShaderProvider;
import io.dranedex.viewer.android.engine.sceneReading.shaders.V2UnityShaderProvider;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshUnionTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.V2MeshTemplate;
import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidBinderClassException;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidMeshClassException;
import io.dranedex.viewer.android.engine.utils.exceptions.MeshTemplateHasNoAdopterException;
import io.dranedex.viewer.android.engine.utils.exceptions.UnionHasNoBinderException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class V2ModelReader extends ModelReaderBase implements ModelReader {

    public V2ModelReader(SceneVersion version, SceneReader.LoadingStats stats) throws Exception {
        super(version, stats);
    }

    @Override
    public ModelProperties readModelProperties(InputStream stream, TextureDataProvider textureDataProvider, boolean flipModel) throws Exception {
        // The reader and the raw stream wrap the same input, and each section is consumed in the
        // order it is stored, so these steps cannot be reordered. Later steps also depend on
        // earlier ones: mesh reading takes the material table and probes, and loadData throws
        // unless every union already has a binder.
        ConvenientStreamReader reader = new ConvenientStreamReader(stream);

        MaterialProperties[] materials = readMaterialProperties(stream);
        ReflectionTuple reflectionTuple = readReflections(reader);
        MeshTemplate[] meshTemplates = readMeshTemplates(reader, materials, reflectionTuple.reflectionProbes);
        TextureReader texturesReader = new TextureReader(textureDataProvider, reflectionTuple.separateMipmapIndexes, version);
        assignMaterialPropertiesToMeshTemplates(meshTemplates, texturesReader.readConfigurations());
        MeshArranger.ArrangementTuple arrangementTuple = arrangeMeshTemplates(meshTemplates);
        MeshUnionTemplate[] unions = arrangementTuple.meshUnionTemplates;
        Integer[] accessList = arrangementTuple.accessList;
        createBuffersForUnions(unions, meshTemplates, stream);
        // The same direct native-order buffer is handed to loadData and then to the texture
        // reader, so both steps share one allocation.
        ByteBuffer indexBuffer = ByteBuffer.allocateDirect(70291456).order(ByteOrder.nativeOrder());
        loadData(meshTemplates, stream, indexBuffer);
        Texture[] textures = texturesReader.readAndLoadTextures(indexBuffer, stats);
        UnityShaderProvider shaderProvider = createShaderProvider(textures);
        Skybox skybox = readSkybox(reader);
        Matrix4x4 insideCameraRotation = new Matrix4x4(reader.getStream());
        indexBuffer.limit(0);
        return new ModelProperties(meshTemplates, unions, accessList, reflectionTuple.reflectionProbes, skybox, insideCameraRotation, textures, flipModel, shaderProvider);
    }

    private MaterialProperties[] readMaterialProperties(InputStream stream) throws Exception {
        ConvenientStreamReader reader = new ConvenientStreamReader(stream);
        // The material count comes first as an unsigned LEB128 value, and materials are then read
        // one after another, so each array index matches the stored order.
        int numberOfMaterials = toCount(reader.readUintLEB128());
        V2MaterialPropertyReader materialPropertyReader = new V2MaterialPropertyReader();
        List<MaterialProperties> materials = new ArrayList<>();
        for(int i=0;i<numberOfMaterials;i++){
            materials.add(materialPropertyReader.readMaterial(reader));
        }
        return materials.toArray(new MaterialProperties[0]);
    }

    /**
     * Narrows a count read from the stream to an int and throws IOException for negatives or
     * values above Integer.MAX_VALUE; for example 3000000000 fails, while 0 gives an empty loop
     * and an empty array.
     */
    private static int toCount(long count) throws IOException {
        if (count < 0 || count > Integer.MAX_VALUE) {
            throw new IOException("Invalid element count: " + count);
        }
        return (int) count;
    }

    private MeshTemplate[] readMeshTemplates(ConvenientStreamReader reader, MaterialProperties[] materialPropertiesTable, ReflectionProbe[] reflectionProbes) throws Exception {
        int numberOfMeshesInRoom = toCount(reader.readUintLEB128());

        V2MeshReader meshReader = new V2MeshReader(materialPropertiesTable, reflectionProbes);
        List<MeshTemplate> mt = new ArrayList<>();
        for (int i = 0; i < numberOfMeshesInRoom; i++) {
            mt.add(meshReader.readMeshTemplate(reader));
        }
        return mt.toArray(new MeshTemplate[0]);
    }

    private Integer[] readLightmaps(ConvenientStreamReader reader) throws Exception {
        // This count is read as a signed 32-bit value, so a negative stored count is rejected by
        // toCount.
        int len = toCount(reader.readInt32());
        List<Integer> lMaps = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            lMaps.add(reader.readInt32() - 1); //stored indexes are shifted by one, convert to 0 based
        }
        return lMaps.toArray(new Integer[0]);
    }

    /**
     * The useSeparateMipmaps used here is the inherited field. The set drops texture indexes
     * shared by several probes.
     */
    private ReflectionTuple readReflections(ConvenientStreamReader reader) throws Exception {
        int len = toCount(reader.readUintLEB128());
        List<ReflectionProbe> reflectionProbes = new ArrayList<>();
        HashSet<Integer> separateMipmapIndexes = new HashSet<>();
        for (int i = 0; i < len; i++) {
            // Each probe is passed its position i in the stream.
            ReflectionProbe reflectionProbe = ReflectionProbe.readReflectionProbeV2(reader, i);
            reflectionProbes.add(reflectionProbe);
            if(useSeparateMipmaps) {
                separateMipmapIndexes.add(reflectionProbe.texture);
            }
        }
        ReflectionTuple tuple = new ReflectionTuple();
        tuple.reflectionProbes = reflectionProbes.toArray(new ReflectionProbe[0]);
        tuple.separateMipmapIndexes = separateMipmapIndexes;
        return tuple;
    }

    private Skybox readSkybox(ConvenientStreamReader reader) throws Exception {
        // A boolean flag comes before the skybox data. When it is false nothing more is read and
        // null is returned, which ModelProperties then receives as the skybox.
        boolean hasSkybox = reader.readBool();
        if(hasSkybox) {
            return Skybox.readSkyboxV2(reader.getStream());
        } else {
            return null;
        }
    }

    private UnityShaderProvider createShaderProvider(Texture[] textures) {
        return new V2UnityShaderProvider(textures);
    }

    private void assignMaterialPropertiesToMeshTemplates(MeshTemplate[] meshTemplates, ChannelConfiguration[] channelConfigs) throws Exception {
        // Every template must be a V2MeshTemplate. The first one that is not aborts with
        // InvalidMeshClassException, and the templates before it stay assigned.
        for(MeshTemplate template : meshTemplates) {
            if(template instanceof V2MeshTemplate) {
                ((V2MeshTemplate)template).assignMaterialParameters(channelConfigs);
            } else {
                throw new InvalidMeshClassException();
            }
        }

    }

    private MeshArranger.ArrangementTuple arrangeMeshTemplates(MeshTemplate[] meshTemplates) throws Exception {
        MeshArranger meshArranger = new MeshArranger(meshTemplates);
        MeshArranger.ArrangementTuple unions = meshArranger.arrangeTemplatesToUnions();
        // For example, 40 templates grouped into 6 unions log as "40 arranged to 6 unions".
        Log.d("V2ModelReader", meshTemplates.length + " arranged to " + unions.meshUnionTemplates.length + " unions");
        return unions;
    }

    private void createBuffersForUnions(MeshUnionTemplate[] unions, MeshTemplate[] templates, InputStream stream) throws Exception {
        // Both size arguments are 16 MiB (16 * 1024 * 1024 = 16,777,216 bytes), and the binder
        // factory is given the full template array.
        RenderDataBufferArranger renderDataBufferArranger = new RenderDataBufferArranger(16 * 1024 * 1024, 16 * 1024 * 1024, new V2RenderDataBufferBinderFactory(templates));
        renderDataBufferArranger.arrangeUnionTemplatesAndCreateBuffers(unions);
    }

    private void loadData(MeshTemplate[] templates, InputStream stream, ByteBuffer indexBuffer) throws Exception {
        // Templates load in array order, which is the order readMeshTemplates read them, and each
        // load reads on from the shared stream. A template with no union, a union with no binder,
        // or a binder of another class stops loading with its own exception.
        for(MeshTemplate template : templates) {
            MeshUnionTemplate union = template.getAdopterUnion();
            if(union == null) {
                throw new MeshTemplateHasNoAdopterException();
            }
            RenderDataBufferBinder binder = union.getBinder();
            if(binder == null) {
                throw new UnionHasNoBinderException();
            }
            if(!(binder instanceof V2RenderDataBufferBinder)) {
                throw new InvalidBinderClassException();
            }
            ((V2RenderDataBufferBinder) binder).loadMeshTemplate(template, stream, indexBuffer);
        }
   }
}
