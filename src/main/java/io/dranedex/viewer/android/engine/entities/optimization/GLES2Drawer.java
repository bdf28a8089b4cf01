/*
 * Draws each range as triangles with one glDrawElements call and checks for a GL error after every
 * call.
 */
package io.dranedex.viewer.android.engine.entities.optimization;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.utils.GLUtils;
import io.dranedex.viewer.android.engine.utils.exceptions.DrawException;

import java.util.ArrayList;

class GLES2Drawer implements Drawer {
    @Override
    public void draw(ArrayList<RenderRange> ranges, final int indexDataOffset) throws Exception {
        for (RenderRange range : ranges) {
            // Indices are 32-bit unsigned, so the start index is multiplied by 4 to get a byte
            // offset. For example, start index 10 with data offset 256 reads from byte 296.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, range.getIndexLength(), GLES20.GL_UNSIGNED_INT, range.getStartIndex() * 4 + indexDataOffset);
            GLUtils.glCheckError(DrawException.class);
        }
    }
}
