/*
 * Draws a skybox from a cube map: vertices are transformed by uMVMatrix and pinned to the far
 * plane, and the untransformed vertex position serves as the lookup direction into the
 * samplerCube, tinted by u_col. GetInstance picks sources through Utils.CheckGLSLVersion(3,0) and
 * keeps one lazily built program; unlike the six-sided variant it swallows failures without
 * logging and returns null.
 */
package io.dranedex.viewer.android.engine.shaders;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.utils.Utils;

public class SkyboxCubemapShader extends AbstractShader
{
    public final int mPosHandle,
            mColor,
            mMVPMatrixHandle;

    private static SkyboxCubemapShader instance=null;

    public SkyboxCubemapShader(boolean glsl300) throws Exception{
        // Because the direction is the model-space position, a cube centered on the origin samples
        // the face each vertex points to, so vertex (1,1,-1) looks toward the corner between +X,
        // +Y and -Z, and the matrix only moves where it lands on screen. P.xyww gives depth w/w =
        // 1.0 after the divide.
        super(glsl300?("attribute vec3 aVertexPosition;" +
                        "uniform mat4 uMVMatrix;" +
                        "varying highp vec3 vTextureCoord;" +
                        "void main(void){" +
                        "    vec4 P = uMVMatrix * vec4(aVertexPosition, 1.0);" +
                        "    gl_Position = P.xyww;" +
                        "    vTextureCoord = vec3(aVertexPosition.x, aVertexPosition.y, aVertexPosition.z);" +
                        "}"):"attribute vec3 aVertexPosition;" +
                        "uniform mat4 uMVMatrix;" +
                        "varying highp vec3 vTextureCoord;" +
                        "void main(void){" +
                        "    vec4 P = uMVMatrix * vec4(aVertexPosition, 1.0);" +
                        "    gl_Position = P.xyww;" +
                        "    vTextureCoord = vec3(aVertexPosition.x, aVertexPosition.y, aVertexPosition.z);" +
                        "}",glsl300?("#ifdef GL_ES\n" +
                        "precision highp float;\n" +
                        "#endif\n" +
                        "varying vec3 vTextureCoord;" +
                        "uniform samplerCube uSampler;" +
                        "uniform vec4 u_col;" +
                        "void main(void){" +
                        "    vec4 Col = textureCube(uSampler, vTextureCoord);" +
                        "   gl_FragColor = Col * u_col;" +
                        "}"):"#ifdef GL_ES\n" +
                        "precision highp float;\n" +
                        "#endif\n" +
                        "varying vec3 vTextureCoord;" +
                        "uniform samplerCube uSampler;" +
                        "uniform vec4 u_col;" +
                        "void main(void){" +
                        "    vec4 Col = textureCube(uSampler, vTextureCoord);" +
                        "   gl_FragColor = Col * u_col;" +
                        "}");

        // There is no texture coordinate attribute here; the vertex position alone drives the
        // lookup.
        mPosHandle= GLES20.glGetAttribLocation(mProgram, "aVertexPosition");
        mColor= GLES20.glGetUniformLocation(mProgram, "u_col");
        mMVPMatrixHandle= GLES20.glGetUniformLocation(mProgram, "uMVMatrix");




        int uSampler = GLES20.glGetUniformLocation(mProgram, "uSampler");
        // The program is still current from the superclass constructor, so this upload reaches it
        // without a Use call.
        GLES20.glUniform1i(uSampler,0); // sampler reads from texture unit 0
    }

    public void SetMatrix(Matrix4x4... mats){
        AbstractShader.SetMatrix(mMVPMatrixHandle,mats);
    }

    public static SkyboxCubemapShader GetInstance(){
        if(instance== null) {
            try {
                boolean glsl300= Utils.CheckGLSLVersion(3,0);
                instance = new SkyboxCubemapShader(glsl300);
                AddClearShaderFunction(new Runnable() {
                    @Override
                    public void run() {
                        // Dropping the reference makes the next GetInstance build a new program.
                        SkyboxCubemapShader.instance = null;
                    }
                });
            } catch (Exception e) {
                //Something goes wrong
            }
        }
        return instance;
    }
}
