/*
 * Owns one GL index buffer and one GL vertex-data buffer of fixed byte sizes, and draws triangle
 * ranges from them. Each buffer is created lazily on the first load into it; after that,
 * loadIndexData and loadElementData copy bytes into it at a given offset. draw binds both buffers
 * when asked, lets the binder set up shader attributes, and passes the ranges to a drawer chosen
 * by GL version at construction.
 */
package io.dranedex.viewer.android.engine.entities.optimization;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.entities.optimization.binding.RenderDataBufferBinder;
import io.dranedex.viewer.android.engine.entities.optimization.exception.LoadElementsOutOfRangeException;
import io.dranedex.viewer.android.engine.entities.optimization.exception.LoadIndexesOutOfRangeException;
import io.dranedex.viewer.android.engine.entities.optimization.exception.ZeroOrNegativeElementDataLengthException;
import io.dranedex.viewer.android.engine.entities.optimization.exception.ZeroOrNegativeIndexDataLengthException;
import io.dranedex.viewer.android.engine.sceneReading.shaders.UnityShader;
import io.dranedex.viewer.android.engine.utils.GLUtils;
import io.dranedex.viewer.android.engine.utils.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RenderDataBuffer {
    private String dataConfig;
    private int indexSize;
    private int elementSize;

    /**
     * Zero means no GL buffer exists yet; the create methods and recycle both depend on this.
     */
    private int indexBuffer = 0;
    private int elementBuffer = 0;
    private Drawer drawer;


    public RenderDataBuffer(int indexSize, int elementSize, String dataConfig) throws Exception {
        this.indexSize = indexSize;
        this.elementSize = elementSize;
        this.dataConfig = dataConfig;

        // GLES 3.0 or higher gets the drawer using glDrawRangeElements, while older contexts use
        // glDrawElements.
        if (Utils.CheckGLVersion(3, 0))
            drawer = new GLES3Drawer();
        else
            drawer = new GLES2Drawer();

        // Sizes are byte counts and must be positive, since each one is passed as the allocation
        // size of its buffer.
        if (indexSize <= 0) {
            throw new ZeroOrNegativeIndexDataLengthException();
        }

        if (elementSize <= 0) {
            throw new ZeroOrNegativeElementDataLengthException();
        }
    }
    private void createIndexBufferIfNeeded() throws Exception {
        // The buffer is generated once and the helper is given indexSize as its size. Later loads
        // then fill it piece by piece with glBufferSubData.
        if (indexBuffer == 0) {
            indexBuffer = GLUtils.glGenBuffer();
            GLUtils.glBufferBindOfSize(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer, indexSize, GLES20.GL_STATIC_DRAW);
        }
    }
    private void createElementBufferIfNeeded() throws Exception {
        if (elementBuffer == 0) {
            elementBuffer = GLUtils.glGenBuffer();
            GLUtils.glBufferBindOfSize(GLES20.GL_ARRAY_BUFFER, elementBuffer, elementSize, GLES20.GL_STATIC_DRAW);
        }
    }

    public void loadIndexData(ByteBuffer ib, int offset, boolean needToBind) throws Exception {
        int limit = ib.limit();
        // The write must fit the allocation. With indexSize 1000, a 400-byte buffer at offset 700
        // ends at 1100 and is rejected before any GL call.
        if (limit + offset > indexSize)
            throw new LoadIndexesOutOfRangeException();
        createIndexBufferIfNeeded();
        // When needToBind is false, the caller must already have this buffer bound, because
        // glBufferSubData writes to whatever is bound to the target.
        if (needToBind)
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glBufferSubData(GLES20.GL_ELEMENT_ARRAY_BUFFER, offset, limit, ib);
    }

    public void loadElementData(ByteBuffer vb, int offset, boolean needToBind) throws Exception {
        int limit = vb.limit();
        if (limit + offset > elementSize)
            throw new LoadElementsOutOfRangeException();
        createElementBufferIfNeeded();
        if (needToBind)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, elementBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset, limit, vb);
    }

    public void recycle() {
        // Each id is deleted at most once and reset to 0, so recycle can be repeated and a later
        // load creates a fresh buffer.
        if (indexBuffer > 0) {
            GLES20.glDeleteBuffers(1, new int[]{indexBuffer}, 0);
            indexBuffer = 0;
        }
        if (elementBuffer > 0) {
            GLES20.glDeleteBuffers(1, new int[]{elementBuffer}, 0);
            elementBuffer = 0;
        }
    }

    public void draw(ArrayList<RenderRange> ranges, UnityShader shader, RenderDataBufferBinder binder, boolean needToBind) throws Exception {
        // An empty list returns before any binding or attribute setup, so no unbind happens
        // either.
        if (ranges.size() == 0)
            return;
        try {
            if (needToBind) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, elementBuffer);
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
            }
            binder.bindShaderAttributes(shader);
            // The binder's index data offset is added to each range's byte offset inside the
            // drawer.
            drawer.draw(ranges, binder.getIndexDataOffset());
        } catch (Exception e) {
            throw e;
        } finally {
            // Attributes are unbound even if binding or drawing throws, and the exception still
            // reaches the caller.
            binder.unbindShaderAttributes(shader);
        }
    }
}
