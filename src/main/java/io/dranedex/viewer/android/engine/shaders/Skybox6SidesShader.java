/*
 * Draws a skybox face with a 2D texture: vertices are transformed by uMVMatrix and pushed onto the
 * far plane, and each texel is tinted by u_col. The constructor picks sources by the glsl300 flag,
 * records attribute and uniform locations, and sets uSampler while the program is still current
 * from the AbstractShader constructor. GetInstance asks Utils.CheckGLSLVersion(3,0) for the flag,
 * logs a failure and then returns null.
 */
package io.dranedex.viewer.android.engine.shaders;

import android.opengl.GLES20;
import android.util.Log;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.utils.Utils;

/**
 * Shader which works with 6 textures, but sampler2D type
 */
public class Skybox6SidesShader extends AbstractShader
{
    public final int mPosHandle,
            mTexHandle,
            mColor,
            mMVPMatrixHandle;

    private static Skybox6SidesShader instance=null;

    /**
     * Writing P.xyww sets z equal to w, so after the perspective divide every vertex has depth
     * 1.0, the far end of the depth range, and the sky stays behind anything drawn closer. The
     * "#ifdef GL_ES" guard adds the precision statement only in ES builds, and the "\n" endings
     * are needed because preprocessor directives must sit on their own lines.
     */
    public Skybox6SidesShader(boolean glsl300) throws Exception{
        //TODO version is not used, not to create different shader files
        super(glsl300?("attribute vec3 aVertexPosition;"+
                        "attribute vec2 aTextureCoord;"+
                        "uniform mat4 uMVMatrix;"+
                        "varying highp vec2 vTextureCoord;"+
                        "void main(void){" +
                        "    vec4 P = uMVMatrix * vec4(aVertexPosition, 1.0);"+
                        "    gl_Position = P.xyww;"+
                        "    vTextureCoord = aTextureCoord;"+
                        "}"):
                "attribute vec3 aVertexPosition;"+
                        "attribute vec2 aTextureCoord;"+
                        "uniform mat4 uMVMatrix;"+
                        "varying highp vec2 vTextureCoord;"+
                        "void main(void){" +
                        "    vec4 P = uMVMatrix * vec4(aVertexPosition, 1.0);"+
                        "    gl_Position = P.xyww;"+
                        "    vTextureCoord = aTextureCoord;"+
                        "}",glsl300?("#ifdef GL_ES\n" +
                        "precision highp float;\n" +
                        "#endif\n" +
                        "varying vec2 vTextureCoord;"+
                        "uniform sampler2D uSampler;"+
                        "uniform vec4 u_col;"+
                        "void main(void){" +
                        "    vec4 Col = texture2D(uSampler, vTextureCoord);"+
                        "   gl_FragColor = Col * u_col;" +
                        "}"):"#ifdef GL_ES\n" +
                        "precision highp float;\n" +
                        "#endif\n" +
                        "varying vec2 vTextureCoord;"+
                        "uniform sampler2D uSampler;"+
                        "uniform vec4 u_col;"+
                        "void main(void){" +
                        "    vec4 Col = texture2D(uSampler, vTextureCoord);"+
                        "   gl_FragColor = Col * u_col;" +
                        "}");

        mPosHandle = GLES20.glGetAttribLocation(mProgram, "aVertexPosition" );
        mTexHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord" );
        mColor = GLES20.glGetUniformLocation(mProgram, "u_col" );
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMatrix" );


        int uSampler = GLES20.glGetUniformLocation(mProgram, "uSampler");
        // glUniform1i acts on the current program, which is this one because the superclass
        // constructor ended with glUseProgram; whatever 2D texture is bound to unit 0 at draw time
        // is what gets sampled.
        GLES20.glUniform1i(uSampler,0); // sampler reads from texture unit 0
    }

    public void SetMatrix(Matrix4x4... mats){
        AbstractShader.SetMatrix(mMVPMatrixHandle,mats);
    }




    public static Skybox6SidesShader GetInstance(){
        if(instance== null) {
            try {
                boolean glsl300= Utils.CheckGLSLVersion(3,0);
                instance = new Skybox6SidesShader(glsl300);
                AddClearShaderFunction(new Runnable() {
                    @Override
                    public void run() {
                        // Only the cached reference is dropped; the next GetInstance compiles a
                        // fresh program.
                        Log.d("TAG","SKYBOX SHADER RECYCLE");
                        Skybox6SidesShader.instance = null;
                    }
                });
            } catch (Exception e) {
                //Something goes wrong
                Log.e("SHADER_ERROR", "Skybox6SidesShader could not be created", e);
            }
        }
        return instance;
    }
}
