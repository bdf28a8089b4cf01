/*
 * Abstract shader base that passes vertex and fragment source to AbstractShader and holds integer
 * locations for the position, normal, tangent, two texture coordinate, material and camera
 * position inputs. Each location starts at -1 until it is set. Subclasses implement loadMaterial
 * to apply a mesh union's material using the camera origin and the texture array.
 */
package io.dranedex.viewer.android.engine.sceneReading.shaders;

import io.dranedex.viewer.android.engine.entities.optimization.MeshUnion;
import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.shaders.AbstractShader;

public abstract class UnityShader extends AbstractShader {
    public int a_Pos = -1;
    public int a_Norm = -1;
    public int a_Tang = -1;
    public int a_Tex0 = -1;
    public int a_Tex1 = -1;
    public int a_Mat = -1;
    public int a_CameraPos = -1;

    public UnityShader(String vertexShaderCode, String fragmentShaderCode) throws Exception {
        super(vertexShaderCode, fragmentShaderCode);
    }

    public abstract void loadMaterial(MeshUnion meshUnion, Point3D cameraOrigin, Texture[] textures) throws Exception;
}
