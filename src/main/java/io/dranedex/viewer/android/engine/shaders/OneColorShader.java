/*
 * Fills geometry with one flat color: positions go through uMVPMatrix and every fragment gets
 * uColor. SetMatrix and SetColor upload uniforms to whichever program is current, so Use must come
 * first if another shader was bound since.
 */
package io.dranedex.viewer.android.engine.shaders;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;

/**
 * Shader which creates everything in one color
 */
public class OneColorShader extends AbstractShader {

    public final int mPosHandle,
            mMVPMatrixHandle,
            mColor;

    private static OneColorShader instance=null;

    public OneColorShader() throws Exception {
        super("uniform mat4 uMVPMatrix;"+
                        "attribute vec4 vPosition;"+
                        "void main() {  gl_Position = uMVPMatrix * vPosition;}",
                "precision highp float;"+
                        "uniform vec4 uColor;"+
                        "void main() {  gl_FragColor = uColor;}"
        );
        // The position attribute is named vPosition here, unlike aPosition in the other shaders.
        mPosHandle      = GetA("vPosition");
        mMVPMatrixHandle= GetU("uMVPMatrix");
        mColor=GetU("uColor");
    }

    public void SetMatrix(Matrix4x4... mats){
        AbstractShader.SetMatrix(mMVPMatrixHandle,mats);
    }

    public void SetColor(int icolor){
        // Roughly 1/255, so a full channel of 255 gives 0.9996 rather than 1.0.
        float p=0.00392f;
        // The int is packed as ARGB; 0x80FF0000 becomes red 0.9996, green 0, blue 0 and alpha
        // 128*0.00392 = 0.50.
        GLES20.glUniform4f(mColor,  ((icolor>>16)&255)*p,
                ((icolor>>8)&255)*p,
                (icolor&255)*p,
        ((icolor>>24)&255)*p);

    }


    public static OneColorShader GetInstance(){
        if(instance== null) {
            try {
                instance = new OneColorShader();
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
