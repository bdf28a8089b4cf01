/*
 * Sizes a V0 binder for a mesh union by summing, over each adopted template, the byte capacities
 * of its five attribute arrays and its index data. The five attribute regions are then laid end to
 * end starting at elementDataOffset. The returned tuple holds the binder plus offsets just past
 * its index and element data, so binders for successive unions can pack into the same buffer.
 */
package io.dranedex.viewer.android.engine.entities.optimization.binding;

import io.dranedex.viewer.android.engine.entities.optimization.RenderDataBuffer;
import io.dranedex.viewer.android.engine.entities.optimization.exception.AttemptToCreateBinderWithNoMeshesException;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshUnionTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.V0MeshTemplate;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidMeshClassException;

public class V0RenderDataBufferBinderFactory implements RenderDataBufferBinderFactory {

    /**
     * Templates of the whole scene; a union's adopted indexes select from this array.
     */
    private MeshTemplate[] meshTemplates;

    public V0RenderDataBufferBinderFactory(MeshTemplate[] meshTemplates) {
        this.meshTemplates = meshTemplates;
    }

    public RenderDataBufferBinderFactory.BinderTuple createBinder(MeshUnionTemplate meshUnionTemplate, RenderDataBuffer dataBuffer, int indexDataOffset, int elementDataOffset) throws Exception {
        Integer[] adoptedIndexes = meshUnionTemplate.getAdoptedTemplateIndexes();
        // An empty union is rejected instead of producing a binder with zero-sized regions.
        if (adoptedIndexes.length == 0) {
            throw new AttemptToCreateBinderWithNoMeshesException();
        }
        int lengthVertexData = 0;
        int lengthNormalData = 0;
        int lengthTangentData = 0;
        int lengthTextureData0 = 0;
        int lengthTextureData1 = 0;
        int indexDataLength = 0;
        for (int meshTemplateIndex : adoptedIndexes) {
            MeshTemplate meshTemplate = meshTemplates[meshTemplateIndex];
            // A single non-V0 template aborts the whole binder.
            if (!(meshTemplate instanceof V0MeshTemplate))
                throw new InvalidMeshClassException();
            V0MeshTemplate v0MeshTemplate = (V0MeshTemplate) meshTemplate;
            lengthVertexData += v0MeshTemplate.getVertexData().capacity();
            lengthNormalData += v0MeshTemplate.getNormalData().capacity();
            lengthTangentData += v0MeshTemplate.getTangentData().capacity();
            lengthTextureData0 += v0MeshTemplate.getTexture0Data().capacity();
            lengthTextureData1 += v0MeshTemplate.getTexture1Data().capacity();
            // Index bytes are counted at two per index (Character.SIZE / 8).
            indexDataLength += v0MeshTemplate.getIndexDataLength() * (Character.SIZE / 8);
        }
        // Region order is vertex, normal, tangent, texture0, texture1; e.g. offset 0 with 1200
        // vertex bytes and 1200 normal bytes puts normals at 1200 and tangents at 2400.
        int vertexDataOffset = elementDataOffset;
        int normalDataOffset = vertexDataOffset + lengthVertexData;
        int tangentDataOffset = normalDataOffset + lengthNormalData;
        int texture0DataOffset = tangentDataOffset + lengthTangentData;
        int texture1DataOffset = texture0DataOffset + lengthTextureData0;
        int resultingElementOffset = texture1DataOffset + lengthTextureData1;
        V0RenderDataBufferBinder binder = new V0RenderDataBufferBinder(dataBuffer, indexDataOffset, vertexDataOffset, normalDataOffset, tangentDataOffset, texture0DataOffset, texture1DataOffset);
        // The next index offset advances by the summed index bytes, and the next element offset
        // sits just past texture set 1.
        return new RenderDataBufferBinderFactory.BinderTuple(binder, indexDataOffset + indexDataLength, resultingElementOffset);
    }

}
