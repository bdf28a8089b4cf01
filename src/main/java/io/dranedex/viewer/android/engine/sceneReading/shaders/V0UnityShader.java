/*
 * Uploads a Unity-style material to a GLES 2.0 shader program. The constructor looks up attribute
 * and uniform locations by name and gives texture units only to the samplers the program declares.
 * Then, for each mesh union, loadMaterial sends the camera position, the lightmap, the texture
 * transforms, the reflection cubemap and the per-channel textures and colours. Locations of -1 are
 * treated as absent, and most uploads are skipped for them. A texture index is used only when it
 * falls inside the textures array, so a material index out of range just leaves that slot unbound.
 */
package io.dranedex.viewer.android.engine.sceneReading.shaders;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.entities.optimization.MeshUnion;
import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.sceneReading.materials.Material;
import io.dranedex.viewer.android.engine.sceneReading.materials.MaterialProperties;
import io.dranedex.viewer.android.engine.utils.exceptions.UnionHasNoMaterialException;

public class V0UnityShader extends UnityShader {

    /**
     * Texture unit numbers handed to bind(). Each stays -1 when the program has no sampler of that
     * name, and every binding step tests it before using it.
     */
    public int t_Albedo = -1;
    public int t_MetallicOrSpecular = -1;
    public int t_Normal = -1;
    public int t_DetailAlbedo = -1;
    public int t_DetailNormal = -1;
    public int t_Lightmap = -1;
    public int t_ReflectionCube1 = -1;
    public int t_ReflectionCube2 = -1;
    public int t_Emission = -1;

    /**
     * Uniform locations found by name in the constructor. Most uploads compare them against -1 so
     * that uniforms missing from the program are skipped.
     */
    public int u_MainTexTransform;
    public int u_DetailTexTransform;

    public int u_EnvBoxMax1;
    public int u_EnvBoxMin1;
    public int u_EnvCenter1;

    public int u_EnvBoxMax2;
    public int u_EnvBoxMin2;
    public int u_EnvCenter2;

    public int u_AlbedoColor;
    public int u_Smoothless;
    public int u_Metallic;
    public int u_SpecularColor;
    public int u_Cutout;

    public int u_ReflectionColorScale1;
    public int u_ReflectionColorScale2;

    public int u_LightmapScale;

    public int u_NormalScale;
    public int u_DetailNormalScale;
    public int u_EmissionColor;


    /**
     * glUniform1i writes to the program currently in use, so the sampler setup below expects this
     * program to be active when the constructor runs.
     */
    public V0UnityShader(String vertexCode, String fragmentCode) throws Exception {
        super(vertexCode, fragmentCode);
        a_Pos = GetA("aVertexPosition");
        a_Norm = GetA("aNormal");
        a_Tang = GetA("aTangent");
        a_Tex0 = GetA("aTextureCoord0");
        a_Tex1 = GetA("aTextureCoord1");

        a_CameraPos = GetU("uCameraPos");
        a_Mat = GetU("uMVMatrix");

        u_MainTexTransform = GetU("uMainTextureCoordTransform");
        u_DetailTexTransform = GetU("uDetailTextureCoordTransform");

        u_EnvBoxMax1 = GetU("uEnvBoxMax1");
        u_EnvBoxMin1 = GetU("uEnvBoxMin1");
        u_EnvCenter1 = GetU("uEnvCenter1");

        u_EnvBoxMax2 = GetU("uEnvBoxMax2");
        u_EnvBoxMin2 = GetU("uEnvBoxMin2");
        u_EnvCenter2 = GetU("uEnvCenter2");

        u_AlbedoColor = GetU("uAlbedoColor");
        u_Smoothless = GetU("uSmoothless");
        u_Metallic = GetU("uMetallic");
        u_SpecularColor = GetU("uSpecularColor");
        u_Cutout = GetU("uCutout");

        u_ReflectionColorScale1 = GetU("uReflectionColorScale1");
        u_ReflectionColorScale2 = GetU("uReflectionColorScale2");

        u_LightmapScale = GetU("uLightmapScale");

        u_NormalScale = GetU("uNormalScale");
        u_DetailNormalScale = GetU("uDetailNormalScale");

        u_EmissionColor = GetU("uEmissionColor");

        // Assign consecutive texture units to the samplers the shader actually declares
        int texId = 0;
        // Units are given out in the order of these checks, counting only the samplers that are
        // present. For example, a program that declares only AlbedoTexture and NormalTexture gets
        // t_Albedo = 0 and t_Normal = 1, and the other units stay -1.
        int local = GetU("AlbedoTexture");
        if (local != -1) {
            t_Albedo = texId++;
            GLES20.glUniform1i(local, t_Albedo);
        }

        local = GetU("MetallicOrSpecularTexture");
        if (local != -1) {
            t_MetallicOrSpecular = texId++;
            GLES20.glUniform1i(local, t_MetallicOrSpecular);
        }

        local = GetU("NormalTexture");
        if (local != -1) {
            t_Normal = texId++;
            GLES20.glUniform1i(local, t_Normal);
        }

        local = GetU("DetailAlbedoTexture");
        if (local != -1) {
            t_DetailAlbedo = texId++;
            GLES20.glUniform1i(local, t_DetailAlbedo);
        }

        local = GetU("DetailNormalTexture");
        if (local != -1) {
            t_DetailNormal = texId++;
            GLES20.glUniform1i(local, t_DetailNormal);
        }

        local = GetU("LightmapTexture");
        if (local != -1) {
            t_Lightmap = texId++;
            GLES20.glUniform1i(local, t_Lightmap);
        }

        local = GetU("ReflectionCube1");
        if (local != -1) {
            t_ReflectionCube1 = texId++;
            GLES20.glUniform1i(local, t_ReflectionCube1);
        }

        local = GetU("ReflectionCube2");
        if (local != -1) {
            t_ReflectionCube2 = texId++;
            GLES20.glUniform1i(local, t_ReflectionCube2);
        }

        local = GetU("EmissionTexture");
        if (local != -1) {
            t_Emission = texId++;
            GLES20.glUniform1i(local, t_Emission);
        }
    }

    @Override
    public void loadMaterial(MeshUnion union, Point3D camera, Texture[] textures) throws Exception {
        // A union without a material cannot be drawn, so this throws before any uniform is
        // touched.
        Material material = union.getMaterial();
        if(material == null){
          throw new UnionHasNoMaterialException();
        }

        MaterialProperties mat = material.getMaterialProperties();

        if (a_CameraPos != -1)
            GLES20.glUniform3f(a_CameraPos, (float) camera.X, (float) camera.Y, (float) camera.Z);

        // The lightmap goes through the same path as loadLightmap, which does nothing when the
        // index is negative or out of range.
        loadLightmap(material.getLightmapTextureIndex(), textures);

        // The transform is packed into a single vec4: the x and y scales first, then the x and y
        // offsets.
        if (u_MainTexTransform != -1)
            GLES20.glUniform4f(u_MainTexTransform, mat.mainScaleX, mat.mainScaleY, mat.mainOffsetX, mat.mainOffsetY);

        if (u_DetailTexTransform != -1)
            GLES20.glUniform4f(u_DetailTexTransform, mat.secondaryScaleX, mat.secondaryScaleY, mat.secondaryOffsetX, mat.secondaryOffsetY);

        /**
         *  Reflection set up
         */
        if (textures.length > 0 && mat.usesReflection() && material.getReflectionProbe() != null) {
            // The reflection block runs only when there is at least one texture, the material asks
            // for reflections and a probe is attached.
            ReflectionProbe probe = material.getReflectionProbe();

            Texture cubemapTex = textures[probe.texture];

            // The mip level grows as the surface gets rougher. Smoothness 1 gives 0.5, smoothness
            // 0.5 gives 0.5 + 0.5 × (2.1 + 6) = 4.55, and smoothness 0 gives 6.5. Level 0 is used
            // when a metallic/specular texture supplies the roughness instead.
            double level = (mat.metallicOrSpecularTexIndex >= 0)
                    ? 0
                    : 0.5 + (1 - mat.smoothness) * (mat.smoothness * 4.2 + 6);
            cubemapTex.bind(t_ReflectionCube1, level, Texture.Type.Reflection);
            // For box projection, the box corners and the probe centre are sent relative to the
            // camera, so the shader gets camera-space offsets rather than world positions.
            if (probe.boxProjection && u_EnvCenter1 != -1) {
                Point3D p = material.getReflectionBoxMin().Sub(camera);
                GLES20.glUniform3f(u_EnvBoxMin1,
                        (float) p.X, (float) p.Y, (float) p.Z);
                p = material.getReflectionBoxMax().Sub(camera);
                GLES20.glUniform3f(u_EnvBoxMax1,
                        (float) p.X, (float) p.Y, (float) p.Z);
                p = probe.position.Sub(camera);
                GLES20.glUniform3f(u_EnvCenter1,
                        (float) p.X, (float) p.Y, (float) p.Z);
            }

            // The cubemap's own scale is sent as a grey vec3 so the shader can scale the sampled
            // reflection.
            float scale = cubemapTex.getScale();
            GLES20.glUniform3f(u_ReflectionColorScale1, scale, scale, scale);
        }

        // Colour bytes run from 0 to 255, so 1/255 maps them into 0..1. This factor is then
        // multiplied by the albedo and detail-albedo texture scales and finally applied to the
        // albedo RGB.
        float scale = 1.0f / 255.0f;
        if (t_Albedo >= 0 && mat.albedoTexIndex >= 0 && mat.albedoTexIndex < textures.length) {
            scale *= textures[mat.albedoTexIndex].getScale();
            textures[mat.albedoTexIndex].bind(t_Albedo, Texture.Type.Albedo);
        }

        // Metallic and smoothness come either from the texture or from the constant uniforms
        // below, never from both.
        if (mat.metallicOrSpecularTexIndex >= 0) {
            if (t_MetallicOrSpecular >= 0 && mat.metallicOrSpecularTexIndex < textures.length) {
                textures[mat.metallicOrSpecularTexIndex].bind(t_MetallicOrSpecular, Texture.Type.MetallicOrSpecular);
            }
        } else {
            GLES20.glUniform1f(u_Smoothless, mat.smoothness);
            if (u_Metallic != -1) GLES20.glUniform1f(u_Metallic, mat.metallic);
            // specularColor holds packed 0xRRGGBB bytes. For example, 0x336699 becomes (0.2, 0.4,
            // 0.6).
            if (u_SpecularColor != -1)
                GLES20.glUniform3f(u_SpecularColor, ((mat.specularColor >> 16) & 0xFF) / 255.0f, ((mat.specularColor >> 8) & 0xFF) / 255.0f, ((mat.specularColor) & 0xFF) / 255.0f);
        }

        // The normal strength is sent only when a normal map is actually bound.
        if (t_Normal >= 0 && mat.normalTexIndex >= 0 && mat.normalTexIndex < textures.length) {
            textures[mat.normalTexIndex].bind(t_Normal, Texture.Type.Normal);
            GLES20.glUniform1f(u_NormalScale, mat.normalScale);
        }

        // The emission colour uses the same 0xRRGGBB unpacking as the specular colour, and it is
        // sent even when no emission texture is bound.
        if (u_EmissionColor != -1)
            GLES20.glUniform3f(u_EmissionColor, ((mat.emissionColor >> 16) & 0xFF) / 255.0f, ((mat.emissionColor >> 8) & 0xFF) / 255.0f, ((mat.emissionColor) & 0xFF) / 255.0f);

        if (t_Emission >= 0 && mat.emissionTexIndex >= 0 && mat.emissionTexIndex < textures.length) {
            textures[mat.emissionTexIndex].bind(t_Emission, Texture.Type.Emission);
        }

        // The detail albedo doubles the colour scale. With both texture scales at 1, a red byte of
        // 255 ends up as 255 × (1/255) × 2 = 2.0.
        if (t_DetailAlbedo >= 0 && mat.detailAlbedoTexIndex >= 0 && mat.detailAlbedoTexIndex < textures.length) {
            scale *= textures[mat.detailAlbedoTexIndex].getScale() * 2.0d;
            textures[mat.detailAlbedoTexIndex].bind(t_DetailAlbedo, Texture.Type.DetailAlbedo);
        }

        if (t_DetailNormal >= 0 && mat.detailNormalTexIndex >= 0 && mat.detailNormalTexIndex < textures.length) {
            textures[mat.detailNormalTexIndex].bind(t_DetailNormal, Texture.Type.DetailNormal);
            GLES20.glUniform1f(u_DetailNormalScale, mat.detailNormalScale);
        }

        // The cutout threshold is sent whenever the program declares it, whether or not the
        // material uses alpha testing.
        if (u_Cutout != -1) {
            GLES20.glUniform1f(u_Cutout, mat.cutout);
        }

        // RGB uses the accumulated scale, but alpha comes from the top byte divided by 255 only.
        // For example, 0x80FF0000 with no textures gives (1.0, 0, 0, 0.502).
        GLES20.glUniform4f(u_AlbedoColor,
                scale * ((mat.albedoColor >> 16) & 0xFF),
                scale * ((mat.albedoColor >> 8) & 0xFF),
                scale * ((mat.albedoColor) & 0xFF),
                ((mat.albedoColor >> 24) & 0xFF) / 255.0f);

    }

    /**
     * Binds the lightmap texture and sends its scale as a grey vec3. It does nothing when the
     * program has no lightmap sampler or the index lies outside the textures array.
     */
    public void loadLightmap(int index, Texture[] textures) throws Exception {
        if (t_Lightmap >= 0 && index >= 0 && index < textures.length) {
            Texture texture = textures[index];

            GLES20.glUniform3f(u_LightmapScale, texture.getScale(), texture.getScale(), texture.getScale());
            texture.bind(t_Lightmap, Texture.Type.Lightmap);

        }
    }
}
