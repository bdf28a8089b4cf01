/*
 * Lists the encodings a mesh vertex attribute's components can have. Each constant pairs an OpenGL
 * ES type constant with a normalization flag and a byte size per component. Support and presence
 * of data are computed once per constant when the enum is initialized, and getIdentifier gives
 * each constant a one-character code.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.utils.GLUtils;
import io.dranedex.viewer.android.engine.utils.Utils;

public enum MeshComponentType {
    /**
     * NONE carries GL type 0 and size 0, marking an attribute with no data.
     */
    NONE(0, false, 0), SIGNED_BYTE(GLES20.GL_BYTE, false, 1), SIGNED_BYTE_NORMALIZED(GLES20.GL_BYTE, true, 1), UNSIGNED_BYTE(GLES20.GL_UNSIGNED_BYTE, false, 1), UNSIGNED_BYTE_NORMALIZED( GLES20.GL_UNSIGNED_BYTE, true, 1), 
    SIGNED_SHORT( GLES20.GL_SHORT, false, 2), SIGNED_SHORT_NORMALIZED( GLES20.GL_SHORT, true, 2), UNSIGNED_SHORT(GLES20.GL_UNSIGNED_SHORT, false, 2), UNSIGNED_SHORT_NORMALIZED(GLES20.GL_UNSIGNED_SHORT, true, 2), FLOAT32(GLES20.GL_FLOAT, false, 4), FLOAT16(GLUtils.GL_HALF_FLOAT_OES, false, 2);

    private int glType;
    private boolean normalized;
    private int size;
    /**
     * Defaults to true; only the half-float constant consults Utils.gles3OrExtension with the
     * vertex half-float extension name.
     */
    private boolean supported = true;
    private boolean hasData;

    MeshComponentType(int glType, boolean normalized, int size) {
        this.glType = glType;
        this.normalized = normalized;
        this.size = size;
        
        // half float type
        if (glType == GLUtils.GL_HALF_FLOAT_OES){
            supported = Utils.gles3OrExtension("GL_OES_vertex_half_float");
        }

        // Only NONE has type 0, so every other constant reports data.
        hasData = glType != 0;
    }

    public int getGLType(){
        return glType;
    }

    public boolean isNormalized(){
        return normalized;
    }

    public int getSize() {
        return size;
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean hasData() {
        return hasData;
    }

    /**
     * Returns one character per constant; the empty string is returned only for a constant without
     * a case.
     */
    public String getIdentifier(){
        switch (this){
            case NONE: return "n";
            case SIGNED_BYTE: return "1";
            case SIGNED_BYTE_NORMALIZED: return "2";
            case UNSIGNED_BYTE: return "3";
            case UNSIGNED_BYTE_NORMALIZED: return "4";
            case SIGNED_SHORT: return "5";
            case SIGNED_SHORT_NORMALIZED: return "6";
            case UNSIGNED_SHORT: return "7";
            case UNSIGNED_SHORT_NORMALIZED: return "8";
            case FLOAT32: return "9";
            case FLOAT16: return "h";
        }
        return "";
    }
}
