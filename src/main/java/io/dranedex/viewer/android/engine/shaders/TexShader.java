/*
 * Draws a 2D texture from unit 0 scaled componentwise by uColorScale, on top of the location
 * lookups and sampler setup done by AbstractTexShader. The SetColor overloads take alpha first,
 * either as floats or as a packed ARGB int, and write to whichever program is current.
 */
package io.dranedex.viewer.android.engine.shaders;

import android.opengl.GLES20;

//default image shader with one texture scaled by a color
public class TexShader extends AbstractTexShader {

    protected static final String uColorScaleName="uColorScale";

    final int uColorScale;

    public TexShader() throws Exception {
        super("uniform mat4 uMatrix;"+
                        "attribute vec4 aPosition;"+
                        "attribute vec2 aTexture;"+
                        "varying vec2 vTextureVar;"+
                        "void main() {"+
                        "  gl_Position = uMatrix * aPosition;"+
                        "  vTextureVar = aTexture;"+
                        "}",
                        "precision highp float;"+
                        "varying vec2 vTextureVar;"+
                        "uniform sampler2D uSampler;"+
                        "uniform vec4 uColorScale;"+
                        "void main() {"+
                        "  gl_FragColor = texture2D(uSampler, vTextureVar) * uColorScale;"+
                        "}");
        uColorScale = GetU(uColorScaleName);
    }

    /**
     * Arguments arrive as a, r, g, b but the GLSL vec4 is ordered r, g, b, a, hence the
     * reordering.
     */
    public void SetColor(float a, float r, float g, float b){
        GLES20.glUniform4f(uColorScale, r, g, b, a);
    }

    public void SetColor(int icolor){
        // Roughly 1/255, so 255 maps to 0.9996; 0x80FFFFFF yields alpha 0.50 and three channels of
        // 0.9996, drawing the texture half transparent.
        float p=0.00392f;
        SetColor(((icolor>>24)&255)*p,
                ((icolor>>16)&255)*p,
                ((icolor>>8)&255)*p,
                ((icolor)&255)*p);
    }

    private static TexShader instance=null;


    /**
     * Returns null if building throws, and tries again on the next call.
     */
    public static TexShader GetInstance(){
        if(instance== null) {
            try {
                instance = new TexShader();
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
