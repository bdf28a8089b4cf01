/*
 * Draws a filled disc with a soft rim: the vertex stage passes texture coordinates through, and
 * the fragment stage compares their distance from (0,0) with the inner and outer radii held in
 * uBorderSize. GetInstance lazily builds one shared program and registers a clear hook, so after
 * AbstractShader.ClearAllShaders the next call compiles a new one.
 */
package io.dranedex.viewer.android.engine.shaders;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;

public class CircleShader extends AbstractShader {

    // External parameters, those are public fields for performance reasons
    public final int mPosHandle,
            mTexHandle,
            mMVPMatrixHandle,
            mColor,
            mBorderSize;

    private static CircleShader instance=null;


    public CircleShader()throws Exception {
        // Between the radii alpha fades linearly: inner 0.8, outer 1.0 and a coordinate at length
        // 0.9 give uColor.a*(0.9-1.0)/(0.8-1.0), which is half alpha; with equal radii the middle
        // branch is never reached, so it never divides by zero.
        super("uniform mat4 uMVPMatrix;"+
                "attribute vec4 aPosition;"+
                "attribute vec2 aTexture;"+
                "varying vec2 vTexture;"+
                "void main() {"+
                "  gl_Position = uMVPMatrix * aPosition;"+
                "  vTexture = aTexture;"+
                "}",
                "precision highp float;"+
                "uniform vec4 uColor;"+
                "uniform vec2 uBorderSize;"+ //inner and outer radius of the fading border
                "varying vec2 vTexture;"+
                "void main() {"+
                " float SqrL = vTexture.x*vTexture.x+vTexture.y*vTexture.y;"+
                " if(SqrL<=uBorderSize.x*uBorderSize.x)"+
                "  gl_FragColor = uColor;"+
                " else if(SqrL>=uBorderSize.y*uBorderSize.y)"+
                "  gl_FragColor = vec4(0,0,0,0);"+
                " else"+
                "  gl_FragColor = vec4(uColor.r,uColor.g,uColor.b,uColor.a*(sqrt(SqrL)-uBorderSize.y)/(uBorderSize.x-uBorderSize.y));"+
                "}");
        // Locations are read straight from the linked program; GL returns -1 for a name the
        // compiler did not keep as active.
        mPosHandle      = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexHandle      = GLES20.glGetAttribLocation(mProgram, "aTexture");
        mMVPMatrixHandle= GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mColor=GLES20.glGetUniformLocation(mProgram, "uColor");
        mBorderSize=GLES20.glGetUniformLocation(mProgram, "uBorderSize");
    }


    public void SetMatrix(Matrix4x4... mats){
        AbstractShader.SetMatrix(mMVPMatrixHandle,mats);
    }

    public static CircleShader GetInstance(){
        if(instance== null) {
            try {
                instance = new CircleShader();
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
