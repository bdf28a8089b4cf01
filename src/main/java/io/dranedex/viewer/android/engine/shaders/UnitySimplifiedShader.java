/*
 * Colors geometry from its own coordinates instead of from a material: each model-space position
 * passes to the fragment stage, which outputs the sine of x, y and z as red, green and blue with
 * alpha 0.2. The constructor fills the inherited a_Pos and a_Mat locations, and loadMaterial is
 * left empty.
 */
package io.dranedex.viewer.android.engine.shaders;

import io.dranedex.viewer.android.engine.entities.optimization.MeshUnion;
import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.sceneReading.shaders.UnityShader;

public class UnitySimplifiedShader extends UnityShader
{

    /**
     * A vertex at (0, 1.571, 3.142) comes out as about (0, 1, 0), plain green at alpha 0.2.
     */
    public UnitySimplifiedShader()throws Exception {
        super("attribute vec3 aVertexPosition;" +
                "uniform mat4 uMVMatrix;" +
                "varying vec3 vPos;" +
                "void main(void){" +
                "    vPos = aVertexPosition;" +
                "    gl_Position = uMVMatrix * vec4(aVertexPosition, 1.0);" +
                "}",
                "#ifdef GL_ES\n" +
                        "precision highp float;\n" +
                        "#endif\n" +
                        "varying vec3 vPos;" +
                        "void main(void){" +
                        "    gl_FragColor = vec4(sin(vPos.x), sin(vPos.y), sin(vPos.z), 0.2);" +
                        "}");
        a_Pos = GetA("aVertexPosition");
        a_Mat = GetU("uMVMatrix");
    }


    @Override
    public void loadMaterial(MeshUnion u, Point3D c, Texture[] texs) throws Exception{
        // colors come from vertex positions, no material to load
    }
}
