package io.dranedex.viewer.android.engine.entities.optimization;

import android.opengl.GLES20;
import android.opengl.GLES30;

import io.dranedex.viewer.android.engine.utils.GLUtils;
import io.dranedex.viewer.android.engine.utils.exceptions.DrawException;

import java.util.ArrayList;

class GLES3Drawer implements Drawer {

    @Override
    public void draw(ArrayList<RenderRange> ranges, final int indexDataOffset) throws Exception {
        for (RenderRange range : ranges) {
            // Uses the same 4-bytes-per-index offset as the GLES2 drawer. Any GL error after a draw
            // throws DrawException.
            GLES30.glDrawRangeElements(GLES20.GL_TRIANGLES, range.getStartElement(), range.getEndElement(), range.getIndexLength(), GLES20.GL_UNSIGNED_INT, range.getStartIndex() * 4 + indexDataOffset);
            GLUtils.glCheckError(DrawException.class);
        }
    }
}
