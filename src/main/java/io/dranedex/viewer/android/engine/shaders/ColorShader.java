/*
 * Draws geometry with one color per vertex: aColor is interpolated across each triangle and
 * written out unchanged, with no texture sampled. SetMatrix uploads the combined matrix, and
 * GetInstance keeps one lazily built program that the shared clear hook drops.
 */
package io.dranedex.viewer.android.engine.shaders;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;

/**
 * Shader for textures with colors as attributes for vertices
 */
public class ColorShader extends AbstractShader {
    public final int mPosHandle,
            mColor,
            mMVPMatrixHandle;

    private static ColorShader instance=null;

    public ColorShader() throws Exception {
        super("uniform mat4 uMVPMatrix;"+
                "attribute vec4 aPosition;"+
                "attribute vec4 aColor;"+
                "varying vec4 vColor;"+
                "void main() {"+
                "  vColor = aColor;"+
                "  gl_Position = uMVPMatrix * aPosition;"+
                "}",
                "precision highp float;"+
                "varying vec4 vColor;"+
                "void main() {"+
                "  gl_FragColor = vColor;"+
                "}");
        mPosHandle      = GetA("aPosition");
        // mColor is an attribute location, not a uniform, so colors are fed per vertex through
        // vertex attribute calls rather than glUniform.
        mColor   = GetA("aColor");
        mMVPMatrixHandle = GetU("uMVPMatrix");
    }

    public void SetMatrix(Matrix4x4... mats){
        AbstractShader.SetMatrix(mMVPMatrixHandle,mats);
    }

    /**
     * Returns null when building throws, and tries again on the next call.
     */
    public static ColorShader GetInstance(){
        if(instance== null) {
            try {
                instance = new ColorShader();
                AddClearShaderFunction(new Runnable() {
                    @Override
                    public void run() {
                        instance = null;
                    }
                });
            } catch (Exception e) {
                //Something goes wrong
            }
        }
        return instance;
    }
}
