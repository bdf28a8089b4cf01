/*
 * Builds GLSL ES vertex and fragment shader source for one material by joining conditional
 * snippets, and returns the pair as a V2UnityShader. createShader reads the material's properties
 * and texture channels and resolves texture indices through the array given to the constructor,
 * using getTexture. It then derives flags for GLSL 3 support, reflection, normal mapping and
 * render type, and IF keeps or drops each snippet according to those flags. Each texture's uniform
 * declaration and sampling expression come from its GLCompositTexture, through TextureDeclaration
 * and TextureCall. Both shaders gate each shared varying on the same flag, so every varying the
 * vertex shader writes is declared in the fragment shader under the same condition.
 */
package io.dranedex.viewer.android.engine.sceneReading.shaders;

import android.util.Log;

import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.entities.optimization.textures.GLCompositTexture;
import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.sceneReading.materials.Material;
import io.dranedex.viewer.android.engine.sceneReading.materials.MaterialProperties;
import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidTextureClassException;

/**
 * Shader provider whose texture lookups resolve material texture indices against one fixed texture
 * array.
 */
public class V2UnityShaderProvider extends UnityShaderProviderBase {

    /**
     * Indexed by the texture index fields of MaterialProperties and by the material's lightmap and
     * reflection-probe texture indices.
     */
    private Texture[] textures;

    /**
     * Keeps the given array reference as is; getTexture reads it on every shader build.
     */
    public V2UnityShaderProvider(Texture[] textures) {
        this.textures = textures;
    }

    /**
     * Flags are all computed first, then both sources are built in one expression each. A varying,
     * uniform or local is referenced only under a flag that also declares it.
     */
    @Override
    protected UnityShader createShader(Material material) throws Exception {


        MaterialProperties mprop = material.getMaterialProperties();

        // Only the low 24 colour bits count, so an emission colour of 0xFF000000 gives no emission
        // term, while 0x000001 enables it.
        boolean hasEmission = (mprop.emissionColor & 0xFFFFFF) > 0;
        boolean hasEmissionTexture = hasEmission && (mprop.emissionTexIndex >= 0);

        // Channel 0 or 1 picks aTextureCoord0 or aTextureCoord1 for that texture, and a negative
        // channel means the texture has no coordinates.
        int mainTex = material.getMainTextureChannel();
        int detailTex = material.getDetailTextureChannel();
        int lightTex = material.getLightmapTextureChannel();
        // A UV attribute is declared only when at least one of the three channels reads it.
        boolean hasUV0 =    mainTex == 0
                || detailTex == 0
                || lightTex == 0;
        boolean hasUV1 = mainTex == 1
                || detailTex == 1
                || lightTex == 1;
        // Reflection needs both the material flag and an existing probe, and box projection also
        // depends on the probe.
        ReflectionProbe rp = mprop.usesReflection() ? material.getReflectionProbe() : null;
        boolean reflection = rp != null;
        // For reflection the fragment shader computes cosK = (1 - |dot(N, viewDir)|)^4 by squaring
        // twice, e.g. a dot of 0.5 gives 0.0625. With box projection it intersects the reflected
        // ray, starting at vCameraDir, with the face of uEnvBoxMin1/uEnvBoxMax1 that it moves
        // towards on each non-zero axis and keeps the smallest hit. E.g. rdir.x = 1, vCameraDir.x
        // = 2 and a max of 5 give fa = 3; the lookup direction is then the hit point minus
        // uEnvCenter1.
        boolean boxProjection = reflection && rp != null && rp.boxProjection;
        // Tangent frames are only built for the reflection term. With both normal maps, each
        // sample is turned into N = sample*scale - 1.0, and the bump keeps xy summed with their
        // strengths and z multiplied. E.g. (0.1,0,1) and (0,0.2,1) at strength 1 give (0.1,0.2,1).
        boolean hasNormal = reflection && (mprop.normalTexIndex >= 0 || mprop.detailNormalTexIndex >= 0);
        // GLSL ES 3.00 switches the keywords to in/out, adds the version line and writes
        // fragmentColor in place of gl_FragColor.
        boolean glsl3 = Utils.CheckGLSLVersion(3, 0);
        // Explicit-LOD sampling is available natively in GLSL 3 or through the texture LOD
        // extension, which the fragment shader enables only when a probe exists.
        boolean lodAllowed = glsl3 || Utils.glExtensionSupport("GL_EXT_shader_texture_lod");
        boolean withMipmapLookup = rp != null && lodAllowed;
        String attribute = glsl3 ? "in" : "attribute";
        String inter = glsl3 ? "out" : "varying";
        String interFrag = glsl3 ? "in" : "varying";
        // For transparent materials the fragment shader premultiplies Albedo by Alpha, then with
        // reflection adds X*(1-Alpha) to Alpha, e.g. Alpha 0.5 and X 0.2 give 0.6. Fade scales the
        // clamped colour by Alpha after the linear sqrt step.
        boolean opaque = mprop.renderType == MaterialProperties.RenderType_Opaque;
        // Cutout discards fragments whose alpha is below uCutout, then treats the survivors as
        // fully opaque.
        boolean cutout = mprop.renderType == MaterialProperties.RenderType_Cutout;
        // When true, the reflection lookup is given a LOD argument named ReflectionMipmap.
        boolean lodMipmap = glsl3 || withMipmapLookup;
        // ReflectionMipmap is a uniform only when there is no metallic/specular texture index.
        // Otherwise, under reflection, the shader computes it from smoothness, e.g. Smoothness 0.5
        // gives 0.5*(6.0+2.1) = 4.05. The uniform and the local are never both declared.
        boolean reflectionMipmap = lodMipmap && mprop.metallicOrSpecularTexIndex < 0;

        // Negative indices give null here without an error, and each later has... flag tests these
        // results for null.
        GLCompositTexture albedoTexture = getTexture(mprop.albedoTexIndex);
        GLCompositTexture normalTexture = getTexture(mprop.normalTexIndex);
        GLCompositTexture emissionTexture = getTexture(mprop.emissionTexIndex);
        GLCompositTexture detailAlbedoTexture = getTexture(mprop.detailAlbedoTexIndex);
        GLCompositTexture detailNormalTexture = getTexture(mprop.detailNormalTexIndex);
        GLCompositTexture metallicOrSpecularTexture = getTexture(mprop.metallicOrSpecularTexIndex);
        GLCompositTexture lightmapTexture = getTexture(material.getLightmapTextureIndex());
        GLCompositTexture reflectionTexture = getTexture(material.getReflectionProbe() != null ? material.getReflectionProbe().texture : -1);

        // In linear mode the fragment shader declares sqr helpers and takes sqrt of the final
        // Albedo before any fade step and output; Helper builds the colour-conversion snippets for
        // this mode.
        boolean linear = mprop.linearLighting;
        Helper helper = new Helper(linear);


        // These flags test whether a texture was resolved, not whether its index was set.
        boolean hasAlbedo       = albedoTexture != null;
        boolean hasNormalTex    = normalTexture != null;
        boolean hasEmissionTex = emissionTexture != null;
        boolean hasDetailAlbedo = detailAlbedoTexture != null;
        boolean hasDetailNormal = detailNormalTexture != null;
        // Without this texture, uMetallic (standard type) or uSpecularColor is declared as a
        // uniform. With it, reflection code declares locals of those same names from the texture's
        // r or rgb channels, so the following expressions work in both cases. X is then used to
        // scale Albedo by 1-X.
        boolean hasMetallicOrSpecularTex = metallicOrSpecularTexture != null;
        // Depends on the lightmap channel alone, while the lightmap texture itself is resolved by
        // a separate index.
        boolean hasLightmap     = lightTex >= 0;

        if (hasDetailNormal || hasNormalTex)
            Log.d("TAG", "Normal Tex");

        // Each used texture coordinate is the chosen attribute scaled by the transform's xy and
        // offset by its zw, e.g. uv (0.5,0.5) with (2,2,0.1,0) gives (1.1,1.0). The bitangent
        // expression equals cross(aTangent, aNormal) multiplied by the handedness in aTangent.w.
        String VertexShader = IF(glsl3, "#version 300 es \n") +
                attribute + " vec3 aVertexPosition;\n" +
                "uniform mat4 uMVMatrix;\n" +
                IF(hasUV0, attribute + " vec2 aTextureCoord0;") +
                IF(hasUV1, attribute + " vec2 aTextureCoord1;") +
                IF(reflection, inter + " highp vec3 vNormal; " + attribute + " vec3 aNormal;") +
                IF(reflection, inter + " highp vec3 vCameraDir;") +
                IF(reflection, "uniform vec3 uCameraPos;") +
                IF(hasNormal, attribute + " vec4 aTangent; " + inter + " highp vec3 vTangent; " + inter + " highp vec3 vBitangent;") +
                IF(mainTex >= 0, inter + " highp vec2 vMainTextureCoord; uniform vec4 uMainTextureCoordTransform;") +
                IF(detailTex >= 0, inter + " highp vec2 vDetailTextureCoord; uniform vec4 uDetailTextureCoordTransform;") +
                IF(lightTex >= 0, inter + " highp vec2 vLightmapTextureCoord; uniform vec4 uLightmapTextureCoordTransform;") +
                "void main(void) { \n" +
                "gl_Position = uMVMatrix * vec4(aVertexPosition, 1.0);\n" +
                IF(mainTex >= 0, "vMainTextureCoord     = aTextureCoord"+mainTex+"*uMainTextureCoordTransform.xy+uMainTextureCoordTransform.zw;") +
                IF(detailTex >= 0, "vDetailTextureCoord   = aTextureCoord"+detailTex+"*uDetailTextureCoordTransform.xy+uDetailTextureCoordTransform.zw;") +
                IF(lightTex >= 0, "vLightmapTextureCoord = aTextureCoord"+lightTex+"*uLightmapTextureCoordTransform.xy+uLightmapTextureCoordTransform.zw;") +

                IF(reflection, "vNormal = aNormal;") +
                IF(reflection, "vCameraDir = aVertexPosition - uCameraPos;") +
                IF(hasNormal, "vTangent = aTangent.xyz; vBitangent = (aNormal.zxy * aTangent.yzx - aNormal.yzx * aTangent.zxy) * aTangent.w;") +
                "}" ;

        // Steps run in a fixed order because each reads earlier results. Alpha and cutout come
        // first, then albedo times detail and lightmap, with PureAlbedo kept for the metallic mix.
        // Next come the reflection term and the transparency adjustments, then emission and the
        // added reflection colour. Linear correction, fade and the output write come last.
        String FragmentShader = IF(glsl3, "#version 300 es \n") +
                IF(withMipmapLookup, "#extension GL_EXT_shader_texture_lod : enable\n"  ) +
                "precision highp float;\n" +
                IF(mainTex >= 0, interFrag + " highp vec2 vMainTextureCoord;") +
                IF(detailTex >= 0, interFrag + " highp vec2 vDetailTextureCoord;") +
                IF(lightTex >= 0, interFrag + " highp vec2 vLightmapTextureCoord;") +
                IF(reflection, interFrag + " highp vec3 vNormal;") +
                IF(reflection, interFrag + " highp vec3 vCameraDir;") +
                IF(reflection, "uniform vec3 uCameraPos;") +
                IF(hasNormal, interFrag + " highp vec3 vTangent; " + interFrag + " highp vec3 vBitangent;") +
                IF(false, "uniform vec4 uColorRangeMin; uniform vec4 uColorRangeSize;") +
                "uniform vec4 uAlbedoColor;\n" +
                IF(hasAlbedo, TextureDeclaration(albedoTexture, "AlbedoTexture")) +
                IF(hasNormalTex, TextureDeclaration(normalTexture, "NormalTexture")+"\n uniform float uNormalTextureScale; \n uniform float uNormalScale;") +
                IF(hasEmission, "uniform vec3 uEmissionColor;") +
                IF(hasEmissionTex, TextureDeclaration(emissionTexture, "EmissionTexture")+"\n uniform float uEmissionTextureScale;") +
                IF(hasDetailAlbedo, TextureDeclaration(detailAlbedoTexture, "DetailAlbedoTexture")) +
                IF(hasDetailNormal, TextureDeclaration(detailNormalTexture, "DetailNormalTexture")+"\n uniform float uDetailNormalTextureScale; \n uniform float uDetailNormalScale;") +
                IF(hasLightmap, TextureDeclaration(lightmapTexture, "LightmapTexture")+"\n uniform float uLightmapScale;") +
                IF(reflection, TextureDeclaration(reflectionTexture, "ReflectionTexture")+"\n uniform float uReflectionColorScale;") +
                IF(boxProjection, "uniform vec3 uEnvBoxMax1;\n uniform vec3 uEnvBoxMin1;\n uniform vec3 uEnvCenter1;") +
                IF(cutout, "uniform float uCutout;") +
                IF(hasMetallicOrSpecularTex, TextureDeclaration(metallicOrSpecularTexture, "MetallicOrSpecularTexture")+"\n uniform float uMetallicOrSpecularTextureScale;\n", IF(mprop.type == MaterialProperties.Type_Standard, "uniform float uMetallic;", "uniform vec3 uSpecularColor;")) +
                "uniform float uSmoothness;\n" +
                IF(reflectionMipmap, "uniform float ReflectionMipmap;") +
                IF(glsl3, "out vec4 fragmentColor;") +
                IF(linear, "vec3 sqr(vec3 c) { return c * c; } float sqr(float c) { return c * c; }")+
                "void main(void) {\n" +
                IF(hasAlbedo, "vec" + (opaque ? 3 : 4) + " AlbedoTex = " + TextureCall(albedoTexture, "AlbedoTexture", "vMainTextureCoord", !opaque) + ";")+
                "float Alpha = "+IF(opaque, "1.0", "uAlbedoColor.a " + IF(hasAlbedo, " * AlbedoTex.a")) + ";\n" +
                IF(cutout, "if(Alpha < uCutout) discard; Alpha = 1.0;") +
                "vec3 Albedo = uAlbedoColor.rgb" + IF(hasAlbedo, "*"+helper.ColorCorrection("AlbedoTex" + IF(!opaque, ".rgb"))) +
                IF(hasDetailAlbedo, "*" + TextureCall(detailAlbedoTexture, "DetailAlbedoTexture", "vDetailTextureCoord", false)) + ";\n" +
                IF(hasLightmap, "vec3 PureAlbedo = Albedo; Albedo = Albedo * "+helper.ColorCorrection(TextureCall(lightmapTexture, "LightmapTexture", "vLightmapTextureCoord", false))+" * uLightmapScale;") +
                // smoothness, specular and energy conservation are only emitted together with the reflection term
                IF(reflection, IF(hasMetallicOrSpecularTex, "vec4 MetallicOrSpecular = " + TextureCall(metallicOrSpecularTexture, "MetallicOrSpecularTexture", "vMainTextureCoord", true) + ";\n") +
                "float Smoothness = uSmoothness" + IF(hasMetallicOrSpecularTex, " * MetallicOrSpecular.a") + ";\n" +
                IF(lodMipmap && mprop.metallicOrSpecularTexIndex >= 0, "float ReflectionMipmap = (1.0-Smoothness)*(6.0+4.2*Smoothness);") +
                IF(mprop.type == MaterialProperties.Type_Standard,
                        IF(hasMetallicOrSpecularTex, "float uMetallic = "+helper.ColorCorrection("MetallicOrSpecular.r")+" * uMetallicOrSpecularTextureScale;")+
                        "vec3 uSpecularColor = mix(vec3("+ helper.ToFloatString(helper.ConvertColor(0.2f))+"), "+  IF(hasLightmap, "PureAlbedo", "Albedo") +", uMetallic); \nfloat X = " + helper.ToFloatString(helper.ConvertColor(0.2f)) + " + " + helper.ToFloatString(1.0f - helper.ConvertColor(0.2f)) + " * uMetallic;\n",
                        IF(hasMetallicOrSpecularTex, "vec3 uSpecularColor = "+helper.ColorCorrection("MetallicOrSpecular.rgb")+";") +
                                "float X = max(uSpecularColor.r, max(uSpecularColor.g, uSpecularColor.b));\n") +
                "Albedo = Albedo * (1.0-X);\n" +
                IF(hasNormal, "" +
                        IF(hasNormalTex && hasDetailNormal,
                                "vec3 N1 = " + TextureCall(normalTexture, "NormalTexture", "vMainTextureCoord", false) + "*uNormalTextureScale-1.0;\n" +
                                "vec3 N2 = " + TextureCall(detailNormalTexture, "DetailNormalTexture", "vDetailTextureCoord", false) + "*uDetailNormalTextureScale-1.0;\n" +
                                "vec3 bump = vec3(N1.xy * uNormalScale + N2.xy * uDetailNormalScale, N1.z * N2.z);\n",

                                "vec3 N = " + IF(hasNormalTex, TextureCall(normalTexture, "NormalTexture", "vMainTextureCoord", false),
                                        TextureCall(detailNormalTexture, "DetailNormalTexture", "vDetailTextureCoord", false)) +
                                        "*u" + IF(hasDetailNormal, "Detail") + "NormalTextureScale-1.0;\n" +
                                        "vec3 bump = vec3(N.xy * " + IF(hasNormalTex, "uNormalScale", "uDetailNormalScale") + ", N.z);\n"
                        ) +
                        "vec3 normNormal = normalize(bump.x*vTangent+bump.y*vBitangent+bump.z*vNormal);", "vec3 normNormal = normalize(vNormal);") +
                        "vec3 CameraDir = normalize(vCameraDir);\n" +
                        "float cosK = 1.0 - abs(dot(normNormal, CameraDir)); cosK *= cosK; cosK *= cosK; \n" +
                        "vec3 rdir = reflect(CameraDir, normNormal);\n" +
                        IF(boxProjection, "rdir = normalize(rdir);\n" +
                                "{ float fa = -1.0;\n"+
                                "if(rdir.x!=0.0) fa = ((rdir.x>0.0 ? uEnvBoxMax1.x : uEnvBoxMin1.x) - vCameraDir.x) / rdir.x;\n"+
                                "if(rdir.y!=0.0) { float vari = ((rdir.y>0.0 ? uEnvBoxMax1.y : uEnvBoxMin1.y) - vCameraDir.y) / rdir.y; if(fa<0.0 || vari<fa) fa = vari; }\n"+
                                "if(rdir.z!=0.0) { float vari = ((rdir.z>0.0 ? uEnvBoxMax1.z : uEnvBoxMin1.z) - vCameraDir.z) / rdir.z; if(fa<0.0 || vari<fa) fa = vari; }\n"+
                                "rdir = (vCameraDir + rdir * fa) - uEnvCenter1; }\n"
                        )+

                        "vec3 ReflectionColor = mix(uSpecularColor, vec3(min(1.0, Smoothness + X)), cosK) * "+helper.ColorCorrection(TextureCall(reflectionTexture, "ReflectionTexture", "rdir", false, lodMipmap ? "ReflectionMipmap" : null)) +" * uReflectionColorScale;\n"

                ) +
                IF(mprop.renderType == MaterialProperties.RenderType_Transparent,
                        "Albedo = "+helper.ColorCorrection("Alpha")+" * Albedo;\n" +
                                IF(reflection, "Alpha += X * (1.0 - Alpha);")) +
                IF(hasEmission, "Albedo += uEmissionColor * "+helper.ColorCorrection("Alpha" + IF(hasEmissionTexture, " * uEmissionTextureScale * "+
                        TextureCall(emissionTexture, "EmissionTexture", "vMainTextureCoord", false)))+";") +
                IF(reflection, "Albedo += ReflectionColor;") +
                IF(linear, "Albedo = sqrt(Albedo);") +
                IF(mprop.renderType == MaterialProperties.RenderType_Fade,
                        ("Albedo = " + helper.ColorCorrection("Alpha") + "*min(vec3(1.0), Albedo);")) +
                IF(glsl3, "fragmentColor", "gl_FragColor" ) + " = " +
                IF ( false, "uColorRangeMin + uColorRangeSize * vec4(Albedo, Alpha)", "vec4(Albedo, Alpha)" ) +
                ";\n}";
        // Vertex and fragment sources are only assembled as text here and passed on together in
        // one shader object.
        return new V2UnityShader(VertexShader, FragmentShader);
    }

    /**
     * Produces the uniform declaration for one texture under the given name; a null texture yields
     * a marker string in place of GLSL.
     */
    private String TextureDeclaration(GLCompositTexture tex, String name) {
        return tex!=null?tex.getShaderDeclaration(name):("<<ERROR in "+name+" >>");
    }

    /**
     * Sampling without an explicit LOD.
     */
    private String TextureCall(GLCompositTexture tex, String name, String callcoord, boolean singlechannel) {
        return TextureCall(tex, name, callcoord, singlechannel, null);
    }

    /**
     * Delegates to the texture, which builds the sampling expression from the uniform name,
     * coordinate expression, single-channel flag and optional LOD variable.
     */
    private String TextureCall(GLCompositTexture tex, String name, String callcoord, boolean singlechannel, String lodvar) {
        return tex!=null?tex.getShaderCall(name, callcoord, singlechannel, lodvar):("<<ERROR in "+name+" >>");
    }

    /**
     * A false condition yields an empty string, so the snippet drops out of the concatenation.
     */
    private String IF ( boolean condition, String param0 ) {
        return IF ( condition, param0, "");
    }

    /**
     * Maps an index to a composite texture, or to null when there is none.
     */
    private GLCompositTexture getTexture ( int index ) throws Exception {
        if ( index < 0 || index >= textures.length ) {
            // Only out-of-range positive indices are logged; negative ones mean no texture.
            if (index >= 0)
                Log.wtf("V2SHADERGEN", "No texture found for requested index "+index);
            return null;
        }
        else {
            // Any other Texture subclass can't produce shader code, so it fails the whole build
            // with an exception rather than yielding null.
            Texture tex = textures [ index ];
            if ( tex instanceof GLCompositTexture )
                return ( GLCompositTexture ) tex;
            throw new InvalidTextureClassException();
        }
    }

    /**
     * Chooses between two snippets; the two-argument form passes an empty string as the second.
     */
    private String IF ( boolean condition, String param0, String param1 ) {
        return condition ? param0 : param1;
    }
}
