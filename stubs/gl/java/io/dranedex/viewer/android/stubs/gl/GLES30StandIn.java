// Stand-in for the GPU's OpenGL ES 3.0 driver: the GLES30 calls of its own that the engine makes
// (GLES30 inherits the GLES20 ones, which GLES20StandIn answers).
package io.dranedex.viewer.android.stubs.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES30.class)
public class GLES30StandIn {

    @Implementation
    protected static void glDrawRangeElements(int mode, int start, int end, int count, int type, int offset) {
        synchronized (GLES20StandIn.class) {
            if (end < start) GLES20StandIn.setError(GLES20.GL_INVALID_VALUE);
            else GLES20StandIn.drawElements("glDrawRangeElements", mode, count, type, offset);
        }
    }
}
