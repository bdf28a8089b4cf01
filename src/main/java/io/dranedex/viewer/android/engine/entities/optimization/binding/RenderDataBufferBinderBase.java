/*
 * Holds the data buffer and index offset that every binder carries, and supplies GLES20 helpers
 * used by subclasses. The helpers enable one vertex attribute array and point it at buffer data,
 * or disable it again. Subclasses call a setup helper from bindShaderAttributes and the disable
 * helper from unbindShaderAttributes, both keyed by the same shader attribute locations.
 */
package io.dranedex.viewer.android.engine.entities.optimization.binding;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.entities.optimization.RenderDataBuffer;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.MeshComponentType;

public abstract class RenderDataBufferBinderBase implements RenderDataBufferBinder {

    protected RenderDataBuffer dataBuffer;
    /**
     * Start of this binder's index region; loaders add the render range's start index times four
     * to it.
     */
    protected int indexDataOffset;

    public RenderDataBufferBinderBase(RenderDataBuffer dataBuffer, int indexDataOffset) {
        this.dataBuffer = dataBuffer;
        this.indexDataOffset = indexDataOffset;
    }

    public RenderDataBuffer getDataBuffer() {
        return dataBuffer;
    }

    public int getIndexDataOffset() {
        return indexDataOffset;
    }

    /**
     * Interleaved attribute setup: the pointer is baseOffset plus the component's offset, with
     * stride blockSize and the GL type and normalization taken from the component type; e.g. base
     * 1000, component offset 12 and block 32 give reads at 1012, 1044 and so on.
     */
    protected void setupAttributeBuffer(int shaderVariableLocation, int baseOffset, int componentCount, int blockSize, RenderDataBufferBinderBase.Component component) {
        // A negative location means the shader has no such attribute, so the attribute is neither
        // enabled nor pointed.
        if (shaderVariableLocation >= 0) {
            GLES20.glEnableVertexAttribArray(shaderVariableLocation);
            GLES20.glVertexAttribPointer(shaderVariableLocation, componentCount, component.type.getGLType(), component.type.isNormalized(), blockSize, baseOffset + component.offset);
        }
    }


    /**
     * Tightly packed float attribute: stride 0 tells GL the values follow each other with no gap.
     */
    protected void setupAttributeBuffer(int shaderVariableLocation, int baseOffset, int componentCount) {
        if (shaderVariableLocation >= 0) {
            GLES20.glEnableVertexAttribArray(shaderVariableLocation);
            GLES20.glVertexAttribPointer(shaderVariableLocation, componentCount, GLES20.GL_FLOAT, false, 0, baseOffset);
        }
    }

    protected void disableAttributeBuffer(int shaderVariableLocation) {
        if (shaderVariableLocation >= 0) {
            GLES20.glDisableVertexAttribArray(shaderVariableLocation);
        }
    }

    /**
     * Type and byte offset of one component inside an interleaved vertex block.
     */
    protected class Component {
        private MeshComponentType type;
        private int offset;

        Component(MeshComponentType type, int offset) {
            this.type = type;
            this.offset = offset;
        }
    }

}
