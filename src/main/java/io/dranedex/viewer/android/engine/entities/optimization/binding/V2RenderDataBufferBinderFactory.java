/*
 * Builds one V2 binder for a mesh union whose element region starts at elementDataOffset and spans
 * the summed element data lengths of its adopted templates. The component types given to the
 * binder come only from the last adopted template, because each loop pass overwrites them. The
 * returned tuple holds the offsets just past this union's index and element data, for placing the
 * next binder.
 */
package io.dranedex.viewer.android.engine.entities.optimization.binding;

import io.dranedex.viewer.android.engine.entities.optimization.RenderDataBuffer;
import io.dranedex.viewer.android.engine.entities.optimization.exception.AttemptToCreateBinderWithNoMeshesException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.MeshComponentType;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshUnionTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.V2MeshTemplate;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidMeshClassException;

public class V2RenderDataBufferBinderFactory implements RenderDataBufferBinderFactory {

    private MeshTemplate[] meshTemplates;

    public V2RenderDataBufferBinderFactory(MeshTemplate[] meshTemplates) {
        this.meshTemplates = meshTemplates;
    }

    public RenderDataBufferBinderFactory.BinderTuple createBinder(MeshUnionTemplate meshUnionTemplate, RenderDataBuffer dataBuffer, int indexDataOffset, int elementDataOffset) throws Exception {
        Integer[] adoptedIndexes = meshUnionTemplate.getAdoptedTemplateIndexes();
        // Rejecting an empty union also keeps the component types from reaching the binder
        // constructor as null.
        if (adoptedIndexes.length == 0) {
            throw new AttemptToCreateBinderWithNoMeshesException();
        }
        int indexDataLength = 0;
        int elementDataLength = 0;
        MeshComponentType vertexType = null;
        MeshComponentType normalType = null;
        MeshComponentType tangentType = null;
        MeshComponentType[] textureTypes = null;
        for (int meshTemplateIndex : adoptedIndexes) {
            MeshTemplate meshTemplate = meshTemplates[meshTemplateIndex];
            if (!(meshTemplate instanceof V2MeshTemplate))
                throw new InvalidMeshClassException();
            V2MeshTemplate v2MeshTemplate = (V2MeshTemplate) meshTemplate;


            // Overwritten on each pass, so the final adopted template decides the single layout
            // and stride used for the whole union.
            vertexType = v2MeshTemplate.getVertexType();
            normalType = v2MeshTemplate.getNormalType();
            tangentType = v2MeshTemplate.getTangentType();
            textureTypes = v2MeshTemplate.getTextureTypes();
            // Index bytes are counted at two per index, while element bytes are taken as the
            // template's full element data length.
            indexDataLength += v2MeshTemplate.getIndexDataLength() * (Character.SIZE / 8);
            elementDataLength += v2MeshTemplate.getElementDataLength();
        }
        // E.g. elementDataOffset 4096 with two meshes of 3200 element bytes each gives 10496 as
        // the next element offset.
        int resultingElementOffset = elementDataOffset + elementDataLength;
        V2RenderDataBufferBinder binder = new V2RenderDataBufferBinder(dataBuffer, indexDataOffset, elementDataOffset, vertexType, normalType, tangentType, textureTypes);
        return new RenderDataBufferBinderFactory.BinderTuple(binder, indexDataOffset + indexDataLength, resultingElementOffset);
    }

}
