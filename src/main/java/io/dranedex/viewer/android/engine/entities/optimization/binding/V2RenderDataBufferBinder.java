/*
 * Uploads V2 mesh templates, whose vertices are interleaved blocks of typed components, into one
 * element region of a shared render data buffer and binds each component as a strided attribute.
 * The constructor derives each component's offset within a block from the component types.
 * loadMeshTemplate reads element bytes and then index bytes from a stream through a reuse buffer,
 * so the stream must supply them in that order. bindShaderAttributes then uses the component
 * offsets and block size for a draw.
 */
package io.dranedex.viewer.android.engine.entities.optimization.binding;

import io.dranedex.viewer.android.engine.MeshGL;
import io.dranedex.viewer.android.engine.entities.optimization.RenderDataBuffer;
import io.dranedex.viewer.android.engine.entities.optimization.RenderRange;
import io.dranedex.viewer.android.engine.entities.optimization.exception.InsufficientReuseBufferLengthException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.MeshComponentType;
import io.dranedex.viewer.android.engine.sceneReading.shaders.UnityShader;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.V2MeshTemplate;
import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidMeshClassException;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class V2RenderDataBufferBinder extends RenderDataBufferBinderBase {

    /**
     * Start of this binder's interleaved block region within element data.
     */
    protected int elementOffset;
    protected V2RenderDataBufferBinder.Component vertexComponent;
    protected V2RenderDataBufferBinder.Component normalComponent;
    protected V2RenderDataBufferBinder.Component tangentComponent;
    protected V2RenderDataBufferBinder.Component[] textureComponents;
    /**
     * Bytes per interleaved vertex, used as the attribute stride.
     */
    protected int blockSize;

    public V2RenderDataBufferBinder(RenderDataBuffer dataBuffer, int indexDataOffset, int elementOffset, MeshComponentType vertexType, MeshComponentType normalType, MeshComponentType tangentType, MeshComponentType[] textureTypes) {
        super(dataBuffer, indexDataOffset);

        this.elementOffset = elementOffset;

        // Position sits at offset 0, followed by normal, tangent and texture sets, each size
        // passed through sizeAlignedTo4; e.g. with a 4-byte type, position takes 12 bytes, so
        // normal starts at 12 and, with a 4-byte normal type, tangent starts at 24.
        vertexComponent = new Component(vertexType, 0);
        int currentOffset = V2MeshTemplate.sizeAlignedTo4(vertexType.getSize() * 3);
        normalComponent = new Component(normalType, currentOffset);
        currentOffset += V2MeshTemplate.sizeAlignedTo4(normalType.getSize() * 3);
        tangentComponent = new Component(tangentType, currentOffset);
        MeshComponentType previousType = tangentType;
        textureComponents = new Component[textureTypes.length];
        // Each texture offset is the previous component's offset plus that component's aligned
        // size; the first step moves past the four-value tangent, later steps past a two-value
        // texture set.
        for (int i = 0; i < textureTypes.length; i++) {
            MeshComponentType type = textureTypes[i];
            // skip the previous component: the tangent has 4 values, each texture coordinate set 2
            int componentCount = (i == 0) ? 4 : 2;
            currentOffset += V2MeshTemplate.sizeAlignedTo4(previousType.getSize() * componentCount);
            textureComponents[i] = new Component(type, currentOffset);
            previousType = type;
        }
        blockSize = V2MeshTemplate.calculateBlockLength(vertexType, normalType, tangentType, textureTypes);
    }

    /**
     * The stream must be positioned at this mesh's element data. Exactly elementDataLength bytes
     * are read and uploaded at startElement * blockLength past elementOffset, and the same reuse
     * buffer then receives indexDataLength bytes of indices.
     */
    public void loadMeshTemplate(MeshTemplate meshTemplate, InputStream meshLoader, ByteBuffer reuseBuffer) throws Exception {
        if (!(meshTemplate instanceof V2MeshTemplate))
            throw new InvalidMeshClassException();
        V2MeshTemplate v2MeshTemplate = (V2MeshTemplate) meshTemplate;
        RenderRange renderRange = v2MeshTemplate.getRenderRange();
        int elementDataLength = meshTemplate.getElementDataLength();
        // The limit caps both the read and the upload at this mesh's element bytes.
        reuseBuffer.limit(elementDataLength);
        Utils.readBytesToDirectBuffer(meshLoader, reuseBuffer, elementDataLength);
        loadElementData(reuseBuffer, elementOffset, renderRange.getStartElement(), v2MeshTemplate.getBlockLength());
        int indexDataLength = v2MeshTemplate.getIndexDataLength();
        // The limit is restored to capacity so the element length does not cap the index read.
        reuseBuffer.limit(reuseBuffer.capacity());
        Utils.readBytesToDirectBuffer(meshLoader, reuseBuffer, indexDataLength);
        loadIndexData(v2MeshTemplate, renderRange, reuseBuffer);
    }

    public void bindShaderAttributes(UnityShader shader) throws Exception {
        // All components share base offset elementOffset and stride blockSize; each component's
        // own offset selects its field.
        setupAttributeBuffer(shader.a_Pos, elementOffset, 3, blockSize, vertexComponent);
        setupAttributeBuffer(shader.a_Norm, elementOffset, 3, blockSize, normalComponent);
        setupAttributeBuffer(shader.a_Tang, elementOffset, 4, blockSize, tangentComponent);

        for (int i = 0; i < textureComponents.length; i++) {
            // Only two texture slots exist: the first set goes to a_Tex0 and every later set to
            // a_Tex1.
            int textureAttrIndex = (i == 0) ? shader.a_Tex0 : shader.a_Tex1;
            int compCount = 2;
            setupAttributeBuffer(textureAttrIndex, elementOffset, compCount, blockSize, textureComponents[i]);
        }
    }


    public void unbindShaderAttributes(UnityShader shader) throws Exception {
        disableAttributeBuffer(shader.a_Pos);
        disableAttributeBuffer(shader.a_Norm);
        disableAttributeBuffer(shader.a_Tang);
        disableAttributeBuffer(shader.a_Tex0);
        disableAttributeBuffer(shader.a_Tex1);
    }

    public void recycleBuffer() {
        dataBuffer.recycle();
    }

    /**
     * The reuse buffer is both source and destination of MeshGL.shiftIndexes, with the range's
     * start element as the last argument; then indexCount four-byte values are uploaded at
     * startIndex * 4 past indexDataOffset, e.g. start index 30 writes at indexDataOffset + 120.
     */
    private void loadIndexData(V2MeshTemplate mesh, RenderRange renderRange, ByteBuffer reuseBuffer) throws Exception {
        int sourceLength = mesh.getIndexCount() * 4;
        if (reuseBuffer.capacity() < sourceLength) {
            throw new InsufficientReuseBufferLengthException();
        }
        reuseBuffer.rewind();
        MeshGL.shiftIndexes(reuseBuffer, mesh.getIndexDataLength(), reuseBuffer, renderRange.getStartElement());
        reuseBuffer.rewind();
        reuseBuffer.limit(sourceLength);
        int offset = indexDataOffset + renderRange.getStartIndex() * (Integer.SIZE / 8);
        dataBuffer.loadIndexData(reuseBuffer, offset, true);
    }

    /**
     * Zero capacity means there is nothing to upload.
     */
    private void loadElementData(ByteBuffer elements, int bufferOffset, int elementOffset, int blockLength) throws Exception {
        if (elements.capacity() == 0)
            return;
        elements.rewind();
        dataBuffer.loadElementData(elements, bufferOffset + (elementOffset * blockLength), true);
    }

}
