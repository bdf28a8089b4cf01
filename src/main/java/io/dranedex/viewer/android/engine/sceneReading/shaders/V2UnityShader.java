/*
 * Feeds one material's settings into a GLES 2.0 shader program in a Unity-like form. The
 * constructor looks up each attribute and uniform location once and gives every sampler array a
 * block of texture units; the t_ fields keep the first unit of each block. loadMaterial is then
 * called per mesh to set the camera position, the texture transforms, the lightmap, the
 * reflection, the surface textures and colours, and the cutout. Every texture index in the
 * material is looked up in the Texture array passed to that call. Because glUniform1i writes to
 * whichever program is current, the unit assignment in the constructor relies on this program
 * being in use at that point.
 */
package io.dranedex.viewer.android.engine.sceneReading.shaders;

import android.opengl.GLES20;
import android.util.Log;

import io.dranedex.viewer.android.engine.entities.Lightmap;
import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.entities.optimization.MeshUnion;
import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.sceneReading.materials.Material;
import io.dranedex.viewer.android.engine.sceneReading.materials.V2Material;
import io.dranedex.viewer.android.engine.utils.exceptions.CouldNotGetTextureException;

public class V2UnityShader extends UnityShader{

    /**
     * Uniform locations from GetU, where -1 means the shader lacks that uniform; some are checked
     * before use, and the rest are passed straight to GLES20, which ignores location -1.
     */
    public int u_MainTexTransform;
    public int u_DetailTexTransform;
    public int u_LightmapTexTransform;
    public int u_EnvBoxMax1;
    public int u_EnvBoxMin1;
    public int u_EnvCenter1;
    public int u_AlbedoColor;
    public int u_Smoothness;
    public int u_ReflectionMipmap;
    public int u_Metallic;
    public int u_SpecularColor;
    public int u_Cutout;
    public int u_ReflectionColorScale;
    public int u_LightmapScale;
    public int u_NormalScale;
    public int u_DetailNormalScale;
    public int u_EmissionColor;
    public int u_MetallicOrSpecularTextureScale;
    public int u_NormalTextureScale;
    public int u_DetailNormalTextureScale;
    public int u_EmissionTextureScale;

    /**
     * First texture unit of each sampler group, or -1 when the shader declares no sampler with
     * that name and suffix _0.
     */
    public int t_Albedo = -1;
    public int t_MetallicOrSpecular = -1;
    public int t_Normal = -1;
    public int t_DetailAlbedo = -1;
    public int t_DetailNormal = -1;
    public int t_Lightmap = -1;
    public int t_Reflection = -1;
    public int t_Emission = -1;

    public String vertexShaderSource;
    public String fragmentShaderSource;

    private int reservedTextureCount = 0; //next free texture unit, used by getTexture

    /**
     * Keeps both sources and looks up every location; the sampler groups are reserved last, so
     * reservedTextureCount ends up as the total number of units used.
     */
    public V2UnityShader(String vertexShaderSource, String fragmentShaderSource) throws Exception {
        super(vertexShaderSource, fragmentShaderSource);
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;

        a_Pos = GetA( "aVertexPosition" );
        a_Norm = GetA( "aNormal" );
        a_Tang = GetA( "aTangent" );
        a_Tex0 = GetA("aTextureCoord0");
        a_Tex1 = GetA("aTextureCoord1");
        a_CameraPos = GetU("uCameraPos");
        //Update the float matrix location for drawing shapes
        a_Mat = GetU("uMVMatrix");

        u_MainTexTransform = GetU("uMainTextureCoordTransform");
        u_DetailTexTransform = GetU("uDetailTextureCoordTransform");
        u_LightmapTexTransform = GetU("uLightmapTextureCoordTransform");
        u_EnvBoxMax1 = GetU("uEnvBoxMax1");
        u_EnvBoxMin1 = GetU("uEnvBoxMin1");
        u_EnvCenter1 = GetU("uEnvCenter1");
        u_AlbedoColor = GetU("uAlbedoColor");
        u_Smoothness = GetU("uSmoothness");
        u_ReflectionMipmap = GetU("ReflectionMipmap");
        u_Metallic = GetU("uMetallic");
        u_SpecularColor = GetU("uSpecularColor");
        u_Cutout = GetU("uCutout");
        u_ReflectionColorScale = GetU("uReflectionColorScale");
        u_LightmapScale = GetU("uLightmapScale");
        u_NormalScale = GetU("uNormalScale");
        u_DetailNormalScale = GetU("uDetailNormalScale");
        u_EmissionColor = GetU("uEmissionColor");
        u_MetallicOrSpecularTextureScale = GetU("uMetallicOrSpecularTextureScale");
        u_NormalTextureScale = GetU("uNormalTextureScale");
        u_DetailNormalTextureScale = GetU("uDetailNormalTextureScale");
        u_EmissionTextureScale = GetU("uEmissionTextureScale");

        // The order of these calls sets the unit numbers: if AlbedoTexture_0 and AlbedoTexture_1
        // both exist, albedo takes units 0 and 1 and MetallicOrSpecularTexture_0 starts at unit 2.
        t_Albedo = getTexture("AlbedoTexture");
        t_MetallicOrSpecular = getTexture("MetallicOrSpecularTexture");
        t_Normal = getTexture("NormalTexture");
        t_DetailAlbedo = getTexture("DetailAlbedoTexture");
        t_DetailNormal = getTexture("DetailNormalTexture");
        t_Lightmap = getTexture("LightmapTexture");
        t_Reflection = getTexture("ReflectionTexture");
        t_Emission = getTexture("EmissionTexture");


    }

    /**
     * Probes varName_0, varName_1 and so on until GetU returns -1, and points each found sampler
     * at the next free unit. If _0 is missing the loop stops at once and -1 is returned, even when
     * _1 exists.
     */
    private int getTexture(String varName) {
        // get texture; ok if they don't exist
        int firstUnit = -1;
        int idx = 0;
        int id;
        while((id = GetU(varName + "_" + idx)) != -1){
            if(idx == 0){
                // remember the first texture unit
                firstUnit = reservedTextureCount;
            }
            // reserve a texture unit
            GLES20.glUniform1i ( id, reservedTextureCount);
            reservedTextureCount++;
            idx++;
        }

        return firstUnit;
    }

    @Override
    public void loadMaterial(MeshUnion mesh, Point3D cameraPos, Texture[] tex) throws Exception {
        Material mat = mesh.getMaterial();
        // Decides whether the texture scale factors are squared by convertColor before they reach
        // the shader.
        boolean linearLighting = mat.getMaterialProperties().linearLighting;

        if(a_CameraPos >= 0){
            GLES20.glUniform3f(a_CameraPos, (float) cameraPos.X,(float) cameraPos.Y, (float) cameraPos.Z);
        }

        loadTransformations(mat);

        // Lightmap.
        if(u_LightmapTexTransform >= 0){
            // Only a V2Material carries a lightmap transform; a negative lm.index leaves the
            // previous transform in place.
            if(mat instanceof V2Material){
                Lightmap lm = ((V2Material) mat).getLightmap();
                if(lm.index >= 0)
                    GLES20.glUniform4f(u_LightmapTexTransform, lm.scaleX,lm.scaleY,lm.offsetX,lm.offsetY );

            }
        }

        // The lightmap texture is bound separately from the transform; a negative index skips it.
        loadLightmap(mat.getLightmapTextureIndex(), tex, linearLighting);

        if(mat.getMaterialProperties().usesReflection()){
            loadReflection(mat, tex, cameraPos, linearLighting);
        }

        // Collects the multipliers from the albedo and detail albedo textures, which are applied
        // to the RGB of uAlbedoColor at the end. With linear lighting, an albedo scale of 0.5
        // gives 0.25, and a detail scale of 0.5 gives 2 × 0.25 = 0.5, so the final factor is
        // 0.125.
        double albedoColorIntensity = 1.0;
        // Albedo
        if(mat.getMaterialProperties().albedoTexIndex >= 0){
            // Throws CouldNotGetTextureException when the index is outside tex; the uniforms set
            // so far stay set.
            Texture albedo = obtainTexture(mat.getMaterialProperties().albedoTexIndex, tex);
            albedoColorIntensity *= convertColor(albedo.getScale(), linearLighting);
            albedo.bind(t_Albedo, Texture.Type.Albedo);
        }

        // Metallic or specular
        if(mat.getMaterialProperties().metallicOrSpecularTexIndex >= 0){
            Texture metallicOrSpecular = obtainTexture(mat.getMaterialProperties().metallicOrSpecularTexIndex, tex);
            metallicOrSpecular.bind(t_MetallicOrSpecular, Texture.Type.MetallicOrSpecular);
            if(u_MetallicOrSpecularTextureScale >= 0) {
                GLES20.glUniform1f(u_MetallicOrSpecularTextureScale, convertColor(metallicOrSpecular.getScale(), linearLighting));
            }
        }else{
            if(u_Metallic >= 0)
                GLES20.glUniform1f(u_Metallic, mat.getMaterialProperties().metallic);
            if(u_SpecularColor >= 0)
                GLES20.glUniform3f(u_SpecularColor, (float) mat.specularColor.X, (float) mat.specularColor.Y, (float) mat.specularColor.Z);
        }
        // Smoothness is sent on every call, unlike most other uniforms here.
        GLES20.glUniform1f(u_Smoothness, mat.getMaterialProperties().smoothness);

        // Normal map
        if(mat.getMaterialProperties().normalTexIndex >= 0){
            Texture normal = obtainTexture(mat.getMaterialProperties().normalTexIndex, tex);
            normal.bind(t_Normal, Texture.Type.Normal);
            GLES20.glUniform1f(u_NormalScale, mat.getMaterialProperties().normalScale);
            // The normal texture scale is doubled before upload, and it is not passed through
            // convertColor.
            GLES20.glUniform1f(u_NormalTextureScale, normal.getScale() * 2.0f);
        }

        // Emission color.
        if(u_EmissionColor >= 0){
            GLES20.glUniform3f(u_EmissionColor, (float) mat.emissionColor.X, (float) mat.emissionColor.Y, (float) mat.emissionColor.Z);
        }

        // Emission texture.
        if(mat.getMaterialProperties().emissionTexIndex >= 0){
            Texture emission = obtainTexture(mat.getMaterialProperties().emissionTexIndex, tex);
            emission.bind(t_Emission, Texture.Type.Emission);
            GLES20.glUniform1f(u_EmissionTextureScale, emission.getScale());
        }

        // Detail albedo
        if(mat.getMaterialProperties().detailAlbedoTexIndex >= 0){
            Texture detailAlbedo = obtainTexture(mat.getMaterialProperties().detailAlbedoTexIndex, tex);
            // The detail texture's factor is doubled, so a detail scale of 0.5 leaves the albedo
            // unchanged in gamma mode.
            albedoColorIntensity *= 2.0 * convertColor(detailAlbedo.getScale(), linearLighting);
            detailAlbedo.bind(t_DetailAlbedo, Texture.Type.DetailAlbedo);
        }

        // Detail normal.
        if(mat.getMaterialProperties().detailNormalTexIndex >= 0){
            Texture detailNormal = obtainTexture(mat.getMaterialProperties().detailNormalTexIndex, tex);
            detailNormal.bind(t_DetailNormal, Texture.Type.DetailNormal);
            GLES20.glUniform1f(u_DetailNormalScale, mat.getMaterialProperties().detailNormalScale);
            GLES20.glUniform1f(u_DetailNormalTextureScale, detailNormal.getScale() * 2.0f);
        }

        if(u_Cutout >= 0){
            GLES20.glUniform1f(u_Cutout, mat.getMaterialProperties().cutout);
        }

        // Only RGB carries the texture intensity; alpha W is sent unscaled.
        GLES20.glUniform4f(u_AlbedoColor,(float) (mat.albedoColor.X * albedoColorIntensity), (float) (mat.albedoColor.Y * albedoColorIntensity), (float) (mat.albedoColor.Z * albedoColorIntensity), (float) mat.albedoColor.W);
    }

    /**
     * Binds the lightmap to its unit and sends its scale, adjusted for linear lighting. A null
     * index throws NullPointerException when it is unboxed in the comparison.
     */
    public void loadLightmap(Integer lightmapIndex, Texture[] tex, boolean linearLighting) throws Exception {
        if(lightmapIndex < 0) return;
        // Lightmap
        if(t_Lightmap >= 0){
            Texture lightmap = obtainTexture(lightmapIndex, tex);
            float scale = convertColor(lightmap.getScale(), linearLighting);
            lightmap.bind(t_Lightmap, Texture.Type.Lightmap);
            GLES20.glUniform1f(u_LightmapScale, scale);
        }
    }

    /**
     * Bounds-checks the material's index against the array supplied to this draw; it logs, then
     * throws rather than return null.
     */
    private Texture obtainTexture(int textureIndex, Texture[] textures) throws Exception {
        if(textureIndex < 0 || textureIndex >= textures.length){
            Log.d("TAG", "Failed to obtain texture " + textureIndex);
             throw new CouldNotGetTextureException();
        }
        return textures[textureIndex];
    }

    /**
     * Packs scale X/Y and offset X/Y into one vec4 each for the main UV set and the detail UV set.
     */
    private void loadTransformations(Material mat) throws Exception {
        // Main transform
        if(u_MainTexTransform != -1) {
            GLES20.glUniform4f(u_MainTexTransform, mat.getMaterialProperties().mainScaleX, mat.getMaterialProperties().mainScaleY, mat.getMaterialProperties().mainOffsetX, mat.getMaterialProperties().mainOffsetY);
        }
        if(u_DetailTexTransform != -1) {
            GLES20.glUniform4f(u_DetailTexTransform, mat.getMaterialProperties().secondaryScaleX, mat.getMaterialProperties().secondaryScaleY, mat.getMaterialProperties().secondaryOffsetX, mat.getMaterialProperties().secondaryOffsetY);
        }
    }



    /**
     * Sets the reflection mip level, binds the probe's texture and, for box projection, sends the
     * box bounds and probe centre relative to the camera.
     */
    private void loadReflection(Material mat, Texture[] tex, Point3D cameraPos, boolean linear) throws Exception {
        //Reflection.
        double cube_mip_level = 6 + (4.2 * (mat.getMaterialProperties().smoothness)) ;
        cube_mip_level *= 1.0 - mat.getMaterialProperties().smoothness;

        // No mipmap level when a metallic/specular texture is used
        if(mat.getMaterialProperties().metallicOrSpecularTexIndex >= 0)
            cube_mip_level = 0;

        // The mip level is written even when the material has no probe.
        if(u_ReflectionMipmap != -1)
            GLES20.glUniform1f(u_ReflectionMipmap, (float) cube_mip_level);

        ReflectionProbe reflProbe = mat.getReflectionProbe();
        if(reflProbe != null){
            // The probe's texture field is an index into the same array as the material's other
            // textures.
            Texture reflectionTex = obtainTexture(reflProbe.texture, tex);
            reflectionTex.bind(t_Reflection, cube_mip_level, Texture.Type.Reflection);

            if(reflProbe.boxProjection){
                // All three box uniforms are gated on uEnvCenter1 alone; the values are
                // camera-relative because each point has cameraPos subtracted.
                if(u_EnvCenter1 >= 0){
                    Point3D boxMin = mat.getReflectionBoxMin().Sub(cameraPos);
                    GLES20.glUniform3f(u_EnvBoxMin1, (float) boxMin.X, (float) boxMin.Y, (float) boxMin.Z);
                    Point3D boxMax = mat.getReflectionBoxMax().Sub(cameraPos);
                    GLES20.glUniform3f(u_EnvBoxMax1, (float) boxMax.X, (float) boxMax.Y, (float) boxMax.Z);
                    Point3D offset = reflProbe.position.Sub(cameraPos);
                    GLES20.glUniform3f(u_EnvCenter1, (float) offset.X, (float) offset.Y, (float) offset.Z);
                }
            }

            float scale = convertColor(reflectionTex.getScale(), linear);
            GLES20.glUniform1f(u_ReflectionColorScale, scale);
        }
    }

    /**
     * With linear lighting the value is squared (0.5 becomes 0.25); otherwise it is returned
     * unchanged.
     */
    private float convertColor(float color, boolean linear) {
        return linear ? (float) Math.pow(color, 2.0) : color;
    }


}
