/*
 * Declares the operations a binder offers for its region of a render data buffer: its offsets,
 * enabling and disabling shader attributes, and recycling.
 */
package io.dranedex.viewer.android.engine.entities.optimization.binding;

import io.dranedex.viewer.android.engine.entities.optimization.RenderDataBuffer;
import io.dranedex.viewer.android.engine.sceneReading.shaders.UnityShader;

public interface RenderDataBufferBinder {

    public RenderDataBuffer getDataBuffer();

    public int getIndexDataOffset();

    public void bindShaderAttributes(UnityShader shader) throws Exception;

    public void unbindShaderAttributes(UnityShader shader) throws Exception;

    public void recycleBuffer();

}
