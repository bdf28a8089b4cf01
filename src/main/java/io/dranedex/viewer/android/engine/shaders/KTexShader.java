/*
 * Draws a 2D texture from unit 0 with each texel multiplied componentwise by the uMultiplier
 * color, so (1,1,1,0.5) keeps the colors and halves the alpha. Position, texture and matrix
 * locations come from AbstractTexShader, which also points the sampler at unit 0; this class adds
 * only the uMultiplier location, which callers fill with glUniform4f while the program is in use.
 */
package io.dranedex.viewer.android.engine.shaders;

import android.opengl.GLES20;

public class KTexShader extends AbstractTexShader
{
    public final int mMultiplier;

    private static KTexShader instance=null;

    public KTexShader() throws Exception{
        super("uniform mat4 uMatrix;"+
                        "attribute vec4 aPosition;"+ //a_Position
                        "attribute vec2 aTexture;"+  //a_TextureCoord
                        "varying vec2 vTextureVar;"+
                        "void main() {"+
                        "  gl_Position = uMatrix * aPosition;"+
                        "  vTextureVar = aTexture;"+
                        "}",
                        "precision highp float;"+
                        "varying vec2 vTextureVar;"+
                        "uniform sampler2D uSampler;"+
                        "uniform vec4 uMultiplier;"+
                        "void main() {"+
                        "  vec4 c = texture2D(uSampler, vTextureVar);"+
                        "  gl_FragColor = c * uMultiplier;"+
                        "}");
        mMultiplier = GLES20.glGetUniformLocation(mProgram, "uMultiplier");
    }

    /**
     * Returns null if building throws, and tries again on the next call.
     */
    public static KTexShader GetInstance(){
        if(instance== null) {
            try {
                instance = new KTexShader();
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
