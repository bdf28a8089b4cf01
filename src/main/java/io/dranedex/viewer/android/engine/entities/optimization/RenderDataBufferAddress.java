/*
 * Points at one data buffer and records the offsets of the vertex, normal, tangent and two
 * texture-coordinate blocks inside it. recycleBuffer frees that buffer's GL objects, which affects
 * every address holding the same buffer.
 */
package io.dranedex.viewer.android.engine.entities.optimization;

public class RenderDataBufferAddress {

    public int vertexDataOffset;
    public int normalDataOffset;
    public int tangentDataOffset;
    public int texture0DataOffset;
    public int texture1DataOffset;
    private RenderDataBuffer dataBuffer;

    public RenderDataBuffer getDataBuffer() {
        return dataBuffer;
    }

    public RenderDataBufferAddress(RenderDataBuffer dataBuffer, int vertexDataOffset, int normalDataOffset, int tangentDataOffset,
                                   int texture0DataOffset, int texture1DataOffset) throws Exception {
        // Rejecting null here means getDataBuffer and recycleBuffer never see a null buffer.
        if (dataBuffer == null)
            throw new NullPointerException("Buffer cannot be null");
        this.dataBuffer = dataBuffer;
        this.vertexDataOffset = vertexDataOffset;
        this.normalDataOffset = normalDataOffset;
        this.tangentDataOffset = tangentDataOffset;
        this.texture0DataOffset = texture0DataOffset;
        this.texture1DataOffset = texture1DataOffset;
    }

    public void recycleBuffer() {
        dataBuffer.recycle();
    }
}
