package io.dranedex.viewer.android.engine.shaders;

import android.opengl.GLES20;

/**
 * The #extension directive must come before any other statement and sit on its own line, hence the
 * "\n". Attributes and matrix use the aPosition, aTexture and uMatrix names that AbstractTexShader
 * looks up.
 */
public class ExtTexShader extends AbstractTexShader {
    public final int mTexMatrixHandle;
    private static ExtTexShader instance=null;

    public ExtTexShader() throws Exception{
        super("uniform mat4 uMatrix;"+
                        "uniform mat4 uTexMatrix;"+
                        "attribute vec4 aPosition;"+ //a_Position
                        "attribute vec4 aTexture;"+  //a_TextureCoord
                        "varying vec2 vTextureVar;"+
                        "void main() {"+
                        "  gl_Position = uMatrix * aPosition;"+
                        "  vTextureVar = (uTexMatrix * aTexture).xy;"+
                        "}",
                "#extension GL_OES_EGL_image_external : require\n"+
                        "precision highp float;"+
                        "varying vec2 vTextureVar;"+
                        "uniform samplerExternalOES uSampler;"+
                        "void main() {"+
                        "  gl_FragColor = texture2D(uSampler, vTextureVar);"+
                        "}");
        // uTexMatrix transforms the full 4-component texture coordinate, and only .xy reaches the
        // fragment shader.
        mTexMatrixHandle     = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
    }

    public static ExtTexShader GetInstance(){
        if(instance== null) {
            try {
                instance = new ExtTexShader();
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

    /**
     * matr needs at least 16 floats in column-major order, since transpose is false.
     */
    public void SetTexMatrix(float[] matr) {
        GLES20.glUniformMatrix4fv(mTexMatrixHandle, 1, false, matr, 0);
    }
}
