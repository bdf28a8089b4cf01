/*
 * Connects a compiled vertex/fragment shader pair to scene materials: the constructor looks up
 * attribute and uniform locations by name and gives each sampler uniform found in the shader its
 * own texture unit. For each mesh, loadMaterial uploads camera position, texture-coordinate
 * transforms, lightmap, optional reflection probe, surface parameters and albedo color, binding
 * each referenced texture to its sampler's unit. Texture indices from the material are resolved
 * against the caller's texture array, and an index outside it raises CouldNotGetTextureException.
 * Uniforms missing from the shader keep location -1, and most writes check for that first.
 */
package io.dranedex.viewer.android.engine.sceneReading.shaders;

import android.opengl.GLES20;
import android.util.Log;

import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.entities.optimization.MeshUnion;
import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.sceneReading.materials.Material;
import io.dranedex.viewer.android.engine.utils.exceptions.CouldNotGetTextureException;

// Manager of the shader program run by OpenGL
public class V1UnityShader extends UnityShader {
    /**
     * Uniform locations filled once in the constructor from GetU, with -1 meaning the shader does
     * not declare that name.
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
    // Texture units assigned to the samplers, -1 when the sampler is absent
    public int t_Albedo = -1;
    public int t_MetallicOrSpecular = -1;
    public int t_Normal = -1;
    public int t_DetailAlbedo = -1;
    public int t_DetailNormal = -1;
    public int t_Lightmap = -1;
    public int t_Reflection = -1;
    public int t_Emission = -1;


    /**
     * The glUniform1i calls below apply to whichever GL program is current when the constructor
     * runs.
     */
    public V1UnityShader(String vSh, String fSh) throws Exception {
        super(vSh, fSh);

        this.a_Pos = GetA("aVertexPosition");
        this.a_Norm = GetA("aNormal");
        this.a_Tang = GetA("aTangent");
        this.a_Tex0 = GetA("aTextureCoord0");
        this.a_Tex1 = GetA("aTextureCoord1");
        this.a_CameraPos = GetU("uCameraPos");
        this.a_Mat = GetU("uMVMatrix");

        this.u_MainTexTransform = GetU("uMainTextureCoordTransform");
        this.u_DetailTexTransform = GetU("uDetailTextureCoordTransform");
        this.u_LightmapTexTransform = GetU("uLightmapTextureCoordTransform");
        this.u_EnvBoxMax1 = GetU("uEnvBoxMax1");
        this.u_EnvBoxMin1 = GetU("uEnvBoxMin1");
        this.u_EnvCenter1 = GetU("uEnvCenter1");
        this.u_AlbedoColor = GetU("uAlbedoColor");
        this.u_Smoothness = GetU("Smoothness");
        this.u_ReflectionMipmap = GetU("ReflectionMipmap");
        this.u_Metallic = GetU("uMetallic");
        this.u_SpecularColor = GetU("uSpecularColor");
        this.u_Cutout = GetU("uCutout");
        this.u_ReflectionColorScale = GetU("uReflectionColorScale");
        this.u_LightmapScale = GetU("uLightmapScale");
        this.u_NormalScale = GetU("uNormalScale");
        this.u_DetailNormalScale = GetU("uDetailNormalScale");
        this.u_EmissionColor = GetU("uEmissionColor");
        this.u_MetallicOrSpecularTextureScale = GetU("uMetallicOrSpecularTextureScale");

        // Units are handed out in a fixed order and only to samplers the shader declares, so
        // numbering stays dense: a shader with only AlbedoTexture, NormalTexture and
        // LightmapTexture gets units 0, 1 and 2.
        int nextTextureUnit = 0;
        int loc;
        if ((loc = GetU("AlbedoTexture")) != -1) {
            t_Albedo = nextTextureUnit++;
            GLES20.glUniform1i(loc, t_Albedo);
        }

        if ((loc = GetU("MetallicOrSpecularTexture")) != -1) {
            t_MetallicOrSpecular = nextTextureUnit++;
            GLES20.glUniform1i(loc, t_MetallicOrSpecular);
        }

        if ((loc = GetU("NormalTexture")) != -1) {
            t_Normal = nextTextureUnit++;
            GLES20.glUniform1i(loc, t_Normal);
        }

        if ((loc = GetU("DetailAlbedoTexture")) != -1) {
            t_DetailAlbedo = nextTextureUnit++;
            GLES20.glUniform1i(loc, t_DetailAlbedo);
        }

        if ((loc = GetU("DetailNormalTexture")) != -1) {
            t_DetailNormal = nextTextureUnit++;
            GLES20.glUniform1i(loc, t_DetailNormal);
        }

        if ((loc = GetU("LightmapTexture")) != -1) {
            t_Lightmap = nextTextureUnit++;
            GLES20.glUniform1i(loc, t_Lightmap);
        }

        if ((loc = GetU("ReflectionTexture")) != -1) {
            t_Reflection = nextTextureUnit++;
            GLES20.glUniform1i(loc, t_Reflection);
        }

        if ((loc = GetU("EmissionTexture")) != -1) {
            t_Emission = nextTextureUnit++;
            GLES20.glUniform1i(loc, t_Emission);
        }
    }

    /**
     * Must run for each mesh before drawing, since every value written here persists in the
     * program until the next material overwrites it.
     */
    @Override
    public void loadMaterial(MeshUnion mesh, Point3D cameraPos, Texture[] textures) throws Exception {

        Material mat = mesh.getMaterial();

        if (a_CameraPos >= 0)
            GLES20.glUniform3f(a_CameraPos, (float)cameraPos.X, (float)cameraPos.Y, (float)cameraPos.Z);

        loadTransformations(mat);
        // A negative lightmap index makes loadLightmap return without binding anything.
        loadLightmap(mat.getLightmapTextureIndex(), textures);
        // Reflection uniforms and the cube texture are only written when the material's properties
        // report reflection use; otherwise the previous mesh's values remain.
        if (mat.getMaterialProperties().usesReflection())
            loadReflection(mat, textures, cameraPos);

        // Base diffuse color
        double scaleColor = 1.0;
        Texture tex;

        // The albedo texture's scale is squared through convertColor and folded into scaleColor,
        // which later multiplies the albedo RGB.
        if (mat.getMaterialProperties().albedoTexIndex >= 0) {
            tex = obtainTexture(mat.getMaterialProperties().albedoTexIndex, textures);
            scaleColor *= this.convertColor(tex.getScale());
            tex.bind(t_Albedo, Texture.Type.Albedo);
        }

        if (mat.getMaterialProperties().metallicOrSpecularTexIndex >= 0) {
            tex = obtainTexture(mat.getMaterialProperties().metallicOrSpecularTexIndex, textures);
            tex.bind(t_MetallicOrSpecular, Texture.Type.MetallicOrSpecular);

            // With a metallic/specular texture, the scalar smoothness, metallic and specular
            // uniforms below are not written at all.
            if (u_MetallicOrSpecularTextureScale >= 0)
                GLES20.glUniform1f(u_MetallicOrSpecularTextureScale, this.convertColor(tex.getScale()));
        } else {
            // Without a metallic/specular texture, the constant smoothness, metallic and specular
            // color stand in for it.
            GLES20.glUniform1f(u_Smoothness, mat.getMaterialProperties().smoothness);

            if (u_Metallic >= 0)
                GLES20.glUniform1f(u_Metallic, mat.getMaterialProperties().metallic);

            if (u_SpecularColor >= 0)
                GLES20.glUniform3f(u_SpecularColor, (float) mat.specularColor.X, (float) mat.specularColor.Y, (float) mat.specularColor.Z);
        }

        if (mat.getMaterialProperties().normalTexIndex >= 0) {
            tex = obtainTexture(mat.getMaterialProperties().normalTexIndex, textures);
            tex.bind(t_Normal, Texture.Type.Normal);
            // The normal scale uniform is only set when a normal texture is bound.
            GLES20.glUniform1f(u_NormalScale, mat.getMaterialProperties().normalScale);
        }

        // Emission
        if (u_EmissionColor >= 0)
            GLES20.glUniform3f(u_EmissionColor, (float) mat.emissionColor.X, (float) mat.emissionColor.Y, (float) mat.emissionColor.Z);

        // Emission color is uploaded whether or not an emission texture exists.
        if (mat.getMaterialProperties().emissionTexIndex >= 0) {
            tex = obtainTexture(mat.getMaterialProperties().emissionTexIndex, textures);
            tex.bind(t_Emission, Texture.Type.Emission);
        }

        // Secondary texture
        if (mat.getMaterialProperties().detailAlbedoTexIndex >= 0) {
            tex = obtainTexture(mat.getMaterialProperties().detailAlbedoTexIndex, textures);
            // The detail scale is squared and doubled: an albedo scale of 0.5 and detail scale of
            // 1.0 give scaleColor = 0.25 × 2 × 1 = 0.5.
            scaleColor *= 2.0 * this.convertColor(tex.getScale());
            tex.bind(t_DetailAlbedo, Texture.Type.DetailAlbedo);
        }

        if (mat.getMaterialProperties().detailNormalTexIndex >= 0) {
            tex = obtainTexture(mat.getMaterialProperties().detailNormalTexIndex, textures);
            tex.bind(t_DetailNormal, Texture.Type.DetailNormal);
            GLES20.glUniform1f(u_DetailNormalScale, mat.getMaterialProperties().detailNormalScale);
        }

        if (u_Cutout >= 0) {
            GLES20.glUniform1f(u_Cutout, mat.getMaterialProperties().cutout);
        }

        // Only RGB is multiplied by scaleColor; alpha passes through from the material unchanged.
        GLES20.glUniform4f(u_AlbedoColor, (float) (mat.albedoColor.X * scaleColor),
                (float) (mat.albedoColor.Y * scaleColor), (float) (mat.albedoColor.Z * scaleColor),
                (float) mat.albedoColor.W);
    }

    /**
     * Binds the lightmap only when the shader has a lightmap sampler; a valid index is otherwise
     * ignored, and the lightmap scale uniform receives the squared texture scale.
     */
    public void loadLightmap(Integer lightmapTexIndex, Texture[] textures) throws Exception {
        if (lightmapTexIndex < 0)
            return;

        if (t_Lightmap >= 0) {
            Texture tex = obtainTexture(lightmapTexIndex, textures);
            float scaleColor = this.convertColor(tex.getScale());
            tex.bind(t_Lightmap, Texture.Type.Lightmap);
            GLES20.glUniform1f(u_LightmapScale, scaleColor);
        }
    }

    /**
     * Logs and throws for an index below zero or beyond the array, so a bad material index stops
     * loadMaterial partway through its uploads.
     */
    private Texture obtainTexture(int texIndex, Texture[] textures) throws Exception {
        if (texIndex < 0 || texIndex >= textures.length) {
            Log.d("TAG", "Failed to obtain texture " + texIndex);
            throw new CouldNotGetTextureException();
        }
        return textures[texIndex];
    }

    /**
     * Packs scale X, scale Y, offset X and offset Y into one vec4 for the main and detail texture
     * coordinates.
     */
    private void loadTransformations(Material mat) throws Exception {
        if (u_MainTexTransform != -1)
            GLES20.glUniform4f(u_MainTexTransform, mat.getMaterialProperties().mainScaleX, mat.getMaterialProperties().mainScaleY,
                mat.getMaterialProperties().mainOffsetX, mat.getMaterialProperties().mainOffsetY);

        if (u_DetailTexTransform != -1)
            GLES20.glUniform4f(u_DetailTexTransform, mat.getMaterialProperties().secondaryScaleX, mat.getMaterialProperties().secondaryScaleY,
                mat.getMaterialProperties().secondaryOffsetX, mat.getMaterialProperties().secondaryOffsetY);
    }

    private void loadReflection(Material mat, Texture[] textures, Point3D cameraPos) throws Exception {
        Point3D p;
        // Reflection mip level derived from the smoothness
        double mip = (6.0 + 4.2 * mat.getMaterialProperties().smoothness) * (1.0 - mat.getMaterialProperties().smoothness);

        // A metallic/specular texture disables the reflection mip level
        if (mat.getMaterialProperties().metallicOrSpecularTexIndex >= 0)
            mip = 0;

        // The same mip value is also passed to tex.bind below, so it applies even if the shader
        // has no ReflectionMipmap uniform.
        if (this.u_ReflectionMipmap != -1)
            GLES20.glUniform1f(this.u_ReflectionMipmap, (float) mip);

        // ReflectionProbe gives the index of the cube texture to use
        ReflectionProbe probe = mat.getReflectionProbe();

        // Without a probe, only the mip uniform is written and no cube texture is bound.
        if (probe != null) {
            Texture tex = obtainTexture(probe.texture, textures);
            tex.bind(this.t_Reflection, mip, Texture.Type.Reflection);

            // Box bounds and probe center are sent relative to the camera; the check covers only
            // the center location, so the min and max writes still run when those locations are
            // -1.
            if (probe.boxProjection && this.u_EnvCenter1 >= 0) {
                p = mat.getReflectionBoxMin().Sub(cameraPos);
                GLES20.glUniform3f(this.u_EnvBoxMin1, (float) p.X, (float) p.Y, (float) p.Z);

                p = mat.getReflectionBoxMax().Sub(cameraPos);
                GLES20.glUniform3f(this.u_EnvBoxMax1, (float) p.X, (float) p.Y, (float) p.Z);

                p = probe.position.Sub(cameraPos);
                GLES20.glUniform3f(this.u_EnvCenter1, (float) p.X, (float) p.Y, (float) p.Z);
            }

            // Reflection color scale is the squared texture scale, like the other texture scales.
            GLES20.glUniform1f(this.u_ReflectionColorScale, this.convertColor(tex.getScale()));
        }
    }

    /**
     * Squares the value, so 0.5 becomes 0.25 and 2.0 becomes 4.0; every texture scale read in this
     * class passes through here.
     */
    private float convertColor(float c) {
        return (float)Math.pow(c, 2.0);
    }
}
