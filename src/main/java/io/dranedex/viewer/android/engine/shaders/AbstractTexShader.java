package io.dranedex.viewer.android.engine.shaders;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;

/**
 * Shader class for simple textured 3d models
 */
public class AbstractTexShader extends AbstractShader {


    protected static final String aPosName="aPosition",
            aTexName="aTexture",
            uMatName="uMatrix",
            uSamplerName="uSampler";

    // locations are looked up once, not every frame
    public final int aPos     = GetA(aPosName),
            aTex      = GetA(aTexName),
            uMat      = GetU(uMatName);

    public AbstractTexShader(String vshader, String fshader) throws Exception {
        super(vshader, fshader);
        // Field initializers have already run after super() linked the program, so aPos, aTex and
        // uMat are valid here. The program is still current, so this glUniform1i applies to it.
        int uSampler = GetU(uSamplerName);
        GLES20.glUniform1i(uSampler, 0);  //texture unit 0
    }

    public void SetMatrix(Matrix4x4... mats){
       AbstractTexShader.SetMatrix(uMat,mats);
    }
}
