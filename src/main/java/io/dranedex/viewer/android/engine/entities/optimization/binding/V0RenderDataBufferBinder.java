/*
 * Uploads V0 mesh templates, which keep each attribute in its own array, into a shared render data
 * buffer and binds those arrays as tightly packed float attributes. Each attribute kind owns one
 * contiguous region whose start comes from the constructor. A mesh's data is written into each
 * region at its render range's start element, so several meshes fill the same regions side by
 * side. loadMeshTemplate uploads indices, applies the lightmap transform and then uploads the
 * attributes; bindShaderAttributes and unbindShaderAttributes enable and disable the five
 * attributes around a draw.
 */
package io.dranedex.viewer.android.engine.entities.optimization.binding;

import io.dranedex.viewer.android.engine.MeshGL;
import io.dranedex.viewer.android.engine.entities.optimization.RenderDataBuffer;
import io.dranedex.viewer.android.engine.entities.optimization.RenderRange;
import io.dranedex.viewer.android.engine.entities.optimization.exception.InsufficientReuseBufferLengthException;
import io.dranedex.viewer.android.engine.sceneReading.shaders.UnityShader;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.V0MeshTemplate;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidMeshClassException;
import io.dranedex.viewer.android.engine.utils.exceptions.MeshHasNoRenderRangeException;

import java.nio.ByteBuffer;

public class V0RenderDataBufferBinder extends RenderDataBufferBinderBase {

    /**
     * Byte offsets where each attribute region starts in element data;
     * V0RenderDataBufferBinderFactory places them end to end in this order.
     */
    protected int vertexDataOffset;
    protected int normalDataOffset;
    protected int tangentDataOffset;
    protected int texture0DataOffset;
    protected int texture1DataOffset;

    public V0RenderDataBufferBinder(RenderDataBuffer dataBuffer, int indexDataOffset, int vertexDataOffset, int normalDataOffset, int tangentDataOffset, int texture0DataOffset, int texture1DataOffset) {
        super(dataBuffer, indexDataOffset);

        this.vertexDataOffset = vertexDataOffset;
        this.normalDataOffset = normalDataOffset;
        this.tangentDataOffset = tangentDataOffset;
        this.texture0DataOffset = texture0DataOffset;
        this.texture1DataOffset = texture1DataOffset;
    }

    /**
     * Rejects templates that are not V0 or that have no render range. The lightmap transform runs
     * before the texture uploads, so the uploaded coordinates already include the lightmap scale
     * and offset.
     */
    public void loadMeshTemplate(MeshTemplate meshTemplate, ByteBuffer reuseBuffer) throws Exception {
        if (!(meshTemplate instanceof V0MeshTemplate))
            throw new InvalidMeshClassException();
        V0MeshTemplate v0MeshTemplate = (V0MeshTemplate) meshTemplate;
        RenderRange renderRange = meshTemplate.getRenderRange();
        if (renderRange == null) {
            throw new MeshHasNoRenderRangeException();
        }
        loadIndexData(v0MeshTemplate, renderRange, reuseBuffer);
        applyLightmapTransformation(v0MeshTemplate);
        // Element sizes in bytes: three floats are 12 bytes, so start element 100 writes positions
        // at vertexDataOffset + 1200.
        loadElementData(v0MeshTemplate.getVertexData(), vertexDataOffset, renderRange.getStartElement(), 3 * Float.SIZE / 8);
        loadElementData(v0MeshTemplate.getNormalData(), normalDataOffset, renderRange.getStartElement(), 3 * Float.SIZE / 8);
        // Tangents are four floats (16 bytes per element) and each texture set two floats (8
        // bytes).
        loadElementData(v0MeshTemplate.getTangentData(), tangentDataOffset, renderRange.getStartElement(), 4 * Float.SIZE / 8);
        loadElementData(v0MeshTemplate.getTexture0Data(), texture0DataOffset, renderRange.getStartElement(), 2 * Float.SIZE / 8);
        loadElementData(v0MeshTemplate.getTexture1Data(), texture1DataOffset, renderRange.getStartElement(), 2 * Float.SIZE / 8);
    }

    public void bindShaderAttributes(UnityShader shader) throws Exception {
        // Stride 0 and float type match the packed per-attribute regions written by
        // loadElementData.
        setupAttributeBuffer(shader.a_Pos, vertexDataOffset, 3);
        setupAttributeBuffer(shader.a_Norm, normalDataOffset, 3);
        setupAttributeBuffer(shader.a_Tang, tangentDataOffset, 4);
        setupAttributeBuffer(shader.a_Tex0, texture0DataOffset, 2);
        setupAttributeBuffer(shader.a_Tex1, texture1DataOffset, 2);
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
     * Passes the template's indices, the reuse buffer and the range's start element to
     * MeshGL.shiftIndexes, then uploads indexCount four-byte values at startIndex * 4 past
     * indexDataOffset; e.g. start index 50 writes at indexDataOffset + 200.
     */
    private void loadIndexData(V0MeshTemplate mesh, RenderRange renderRange, ByteBuffer reuseBuffer) throws Exception {
        if (reuseBuffer.capacity() < mesh.getIndexDataLength() * 2) {
            throw new InsufficientReuseBufferLengthException();
        }
        // The first rewind lets shiftIndexes write from position 0; the second rewind plus the
        // limit make the upload send exactly indexCount * 4 bytes.
        reuseBuffer.rewind();
        MeshGL.shiftIndexes(mesh.getIndexData(), mesh.getIndexData().capacity(), reuseBuffer, renderRange.getStartElement());
        reuseBuffer.rewind();
        reuseBuffer.limit(mesh.getIndexCount() * (Integer.SIZE / 8));
        int offset = indexDataOffset + renderRange.getStartIndex() * (Integer.SIZE / 8);
        dataBuffer.loadIndexData(reuseBuffer, offset, true);
    }

    /**
     * Zero capacity means the mesh lacks this attribute, so its part of the region is left as is;
     * otherwise the upload starts from position 0 at elementOffset * elementLength bytes into the
     * region.
     */
    private void loadElementData(ByteBuffer data, int dataOffset, int elementOffset, int elementLength) throws Exception {
        if (data.capacity() == 0)
            return;
        data.rewind();
        dataBuffer.loadElementData(data, dataOffset + (elementOffset * elementLength), true);
    }

    /**
     * Texture set 1 holds lightmap coordinates, with set 0 used when set 1 is empty; the scale and
     * offset are applied only when the lightmap index is non-negative.
     */
    private void applyLightmapTransformation(V0MeshTemplate mesh) {
        ByteBuffer lightmapCoordinates = mesh.getTexture1Data();
        if (lightmapCoordinates.capacity() <= 0)
            lightmapCoordinates = mesh.getTexture0Data();
        if (mesh.getLightmap().index >= 0) {
            MeshGL.blendLighmapCoordinates(lightmapCoordinates, lightmapCoordinates.capacity(), mesh.getLightmap().scaleX, mesh.getLightmap().offsetX, mesh.getLightmap().scaleY, mesh.getLightmap().offsetY);
        }
    }

}
