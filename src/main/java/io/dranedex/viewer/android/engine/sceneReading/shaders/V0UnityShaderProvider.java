/*
 * Generates GLSL ES vertex and fragment shader source text for one material and wraps the two
 * strings in a V0UnityShader. createShader first derives feature flags from the material's
 * properties, texture channels, reflection probe and the device's GLSL support. It then picks
 * version-specific keywords, and appends each declaration or statement only when its flag is set.
 * The fragment program multiplies albedo, detail and lightmap samples and can blend in a cube-map
 * reflection weighted by view angle. It then applies the render type's alpha handling and adds
 * emission last.
 */
package io.dranedex.viewer.android.engine.sceneReading.shaders;

import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.sceneReading.materials.Material;
import io.dranedex.viewer.android.engine.sceneReading.materials.MaterialProperties;
import io.dranedex.viewer.android.engine.utils.Utils;

public class V0UnityShaderProvider extends UnityShaderProviderBase {
    @Override
    protected UnityShader createShader (Material material) throws Exception {
        MaterialProperties matProps = material.getMaterialProperties();
        //提取材质参数
        boolean hasEmission = (matProps.emissionColor & 0xffffff) > 0;
        // The emission texture is sampled only when emission is on; an index without a colour is
        // ignored.
        boolean hasEmissionTex = hasEmission && matProps.emissionTexIndex >= 0;
        int mainChannel, detailChannel, lightmapChannel;
        mainChannel = material.getMainTextureChannel();
        detailChannel = material.getDetailTextureChannel();
        lightmapChannel = material.getLightmapTextureChannel();
        // Each channel number picks aTextureCoord0 or aTextureCoord1, and a negative channel means
        // that texture is unused. An attribute is declared only if some texture reads it.
        boolean hasTex0 = mainChannel == 0 || detailChannel == 0 || lightmapChannel == 0;
        boolean hasTex1 = mainChannel == 1 || detailChannel == 1 || lightmapChannel == 1;
        // Reflection code needs both the material flag and an attached probe; everything else in
        // the reflection path hangs off this flag.
        boolean needReflection = matProps.usesReflection() && material.getReflectionProbe() != null;
        ReflectionProbe envCubeMap1 = needReflection ? material.getReflectionProbe() : null;
        boolean boxProjection = envCubeMap1 != null && envCubeMap1.boxProjection;
        // Tangents and normal maps feed only the reflection normal, so without reflection they are
        // never declared or sampled.
        boolean hasNormalMap = needReflection && (matProps.normalTexIndex >= 0 || matProps.detailNormalTexIndex >= 0);
        // useGL10 means GLSL ES 3.0 is unavailable, so the ES 2 syntax is used. The LOD extension
        // is queried only on that path and only when a cube lookup will happen.
        boolean useGL10 = !Utils.CheckGLSLVersion(3, 0);
        boolean needEXT = needReflection && useGL10;
        needEXT = needEXT && Utils.glExtensionSupport("GL_EXT_shader_texture_lod");
        String _attribute = "attribute";
        String _varying = "varying";
        String _fragAttribute = "varying";
        String _texture2D = "texture2D";
        String _textureCube = "textureCube";
        String _TextureCubeLodEXT = needEXT ? "LodEXT" : "";
        // In ES 3.0, in/out replace attribute/varying and texture replaces both texture2D and
        // textureCube. "texture" plus "Lod" forms textureLod, while ES 2 with the extension forms
        // textureCubeLodEXT.
        if (!useGL10) {
            _attribute = _fragAttribute = "in";
            _varying = "out";
            _texture2D = "texture";
            _textureCube = "texture";
            _TextureCubeLodEXT = "Lod";
        }
        StringBuilder vBuilder = new StringBuilder();
        //添加vertexShader
        vBuilder.append(!useGL10 ? new StringBuilder("#version 300 es\n") : "");
        vBuilder.append(_attribute).append(" vec3 aVertexPosition;\nuniform mat4 uMVMatrix;\nprecision highp float;\n");
        vBuilder.append(hasTex0 ? _attribute + " vec2 aTextureCoord0;\n" : "");
        vBuilder.append(hasTex1 ? _attribute + " vec2 aTextureCoord1;\n" : "");
        vBuilder.append(needReflection ? _varying + " highp vec3 vNormal;\n " + _attribute + " vec3 aNormal;\n" : "");
        vBuilder.append(needReflection ? _varying + " highp vec3 vCameraDir;\n" : "");
        vBuilder.append(needReflection ? "uniform highp vec3 uCameraPos;\n" : "");
        vBuilder.append(hasNormalMap ? _attribute + " vec4 aTangent;\n " + _varying +
                " highp vec3 vTangent;\n " + _varying + " highp vec3 vBitangent;\n" : "" );
        // The transform holds scale in xy and offset in zw. For example, uv (0.5, 0.5) with (2, 2,
        // 0.1, 0) becomes (1.1, 1.0).
        vBuilder.append(mainChannel >= 0 ? _varying + " highp vec2 vMainTextureCoord;\n uniform vec4 uMainTextureCoordTransform;\n" : "");
        vBuilder.append(detailChannel >= 0 ? _varying + " highp vec2 vDetailTextureCoord;\n uniform vec4 uDetailTextureCoordTransform;\n" : "");
        vBuilder.append(lightmapChannel >= 0 ? _varying + " highp vec2 vLightmapTextureCoord;\n" : "");
        vBuilder.append("void main(void)\n{\n    gl_Position = uMVMatrix * vec4(aVertexPosition, 1.0);\n");
        vBuilder.append(mainChannel >= 0 ? "vMainTextureCoord     = aTextureCoord" + mainChannel + "*uMainTextureCoordTransform.xy+uMainTextureCoordTransform.zw;\n" : "");
        vBuilder.append(detailChannel >= 0 ? "vDetailTextureCoord   = aTextureCoord" + detailChannel + "*uDetailTextureCoordTransform.xy+uDetailTextureCoordTransform.zw;\n" : "");
        // Lightmap coordinates are passed through with no scale or offset.
        vBuilder.append(lightmapChannel >= 0 ? "vLightmapTextureCoord = aTextureCoord" + lightmapChannel + ";\n" : "");
        vBuilder.append(needReflection ? "vNormal = aNormal;\n" : "");
        // The direction runs from the camera to the vertex, in the same space as aVertexPosition
        // and uCameraPos.
        vBuilder.append(needReflection ? "vCameraDir = aVertexPosition - uCameraPos;\n" : "");
        // The swizzle expression equals cross(aTangent.xyz, aNormal), flipped by the handedness
        // sign in aTangent.w.
        vBuilder.append(hasNormalMap ? "vTangent = aTangent.xyz;\n vBitangent = (aNormal.zxy*aTangent.yzx-aNormal.yzx*aTangent.zxy) * aTangent.w;\n" : "");
        vBuilder.append("}");
        String vertexShaderCode = vBuilder.toString();
        // 构建fragmentShader
        StringBuilder fBuilder = new StringBuilder();
        fBuilder.append(!useGL10 ? ("#version 300 es\n") : "");
        // The #extension line must come before any declaration, which is why it directly follows
        // the version line.
        fBuilder.append((!needEXT) ? "" : "#extension GL_EXT_shader_texture_lod : enable\n");
        fBuilder.append("precision highp float;\n");
        fBuilder.append(mainChannel >= 0 ? _fragAttribute + " highp vec2 vMainTextureCoord;\n" : "");
        fBuilder.append(detailChannel >= 0 ? _fragAttribute + " highp vec2 vDetailTextureCoord;\n" : "");
        fBuilder.append(lightmapChannel >= 0 ? _fragAttribute + " highp vec2 vLightmapTextureCoord;\n" : "");
        fBuilder.append(needReflection ? _fragAttribute + " highp vec3 vNormal;\n" : "");
        fBuilder.append(needReflection ? _fragAttribute + " highp vec3 vCameraDir;\n" : "");
        fBuilder.append(hasNormalMap ? _fragAttribute + " highp vec3 vTangent;\n " + _fragAttribute + " highp vec3 vBitangent;\n" : "");
        fBuilder.append("uniform vec4 uAlbedoColor;\n");
        fBuilder.append(matProps.albedoTexIndex >= 0 ? "uniform sampler2D AlbedoTexture;\n" : "");
        fBuilder.append(matProps.normalTexIndex >= 0 ? "uniform sampler2D NormalTexture;\n uniform float uNormalScale;\n" : "");
        fBuilder.append(hasEmission ? "uniform vec3 uEmissionColor;\n" : "");
        fBuilder.append(hasEmissionTex ? "uniform sampler2D EmissionTexture;\n" : "");
        fBuilder.append(matProps.detailAlbedoTexIndex >= 0 ? "uniform sampler2D DetailAlbedoTexture;\n" : "");
        fBuilder.append(matProps.detailNormalTexIndex >= 0 ? "uniform sampler2D DetailNormalTexture;\n uniform float uDetailNormalScale;\n" : "");
        fBuilder.append(lightmapChannel >= 0 ? "uniform sampler2D LightmapTexture;\n uniform vec3 uLightmapScale;" : "");
        fBuilder.append(envCubeMap1 != null ? "uniform samplerCube ReflectionCube1;\n uniform vec3 uReflectionColorScale1;\n" : "");
        fBuilder.append(boxProjection ? "uniform vec3 uEnvBoxMax1;\n uniform vec3 uEnvBoxMin1;\n uniform vec3 uEnvCenter1;\n" : "");
        fBuilder.append(matProps.renderType == MaterialProperties.RenderType_Cutout ? "uniform float uCutout;\n" : "");
        // With a metallic/specular texture, smoothness and metallic/specular become locals read
        // from it later, so the uniforms are left out to avoid a name clash. Otherwise
        // Type_Standard takes a metallic scalar and other types take a specular colour.
        fBuilder.append(
                matProps.metallicOrSpecularTexIndex >= 0 ? "uniform sampler2D MetallicOrSpecularTexture;\n" : (
                                "uniform float uSmoothless;\n" + (
                                        matProps.type == MaterialProperties.Type_Standard ? "uniform float uMetallic;\n" : "uniform vec3 uSpecularColor;\n"
                                )
                        ));

        //main函数
        fBuilder.append(!useGL10 ? "out vec4 fragmentColor;\n" : "");
        fBuilder.append("void main(void)\n{\n  vec4 Al = uAlbedoColor;\n");
        // Alpha is declared only for non-opaque types, and the cutout, fade and transparent
        // branches below all read it.
        fBuilder.append(matProps.renderType != MaterialProperties.RenderType_Opaque ? (
                "float Alpha = uAlbedoColor.a " +
                        (matProps.albedoTexIndex >= 0 ? "*" + _texture2D + "(AlbedoTexture, vMainTextureCoord).a" : "") +
                        ";\n"
                ) : "");
        // Discarding here skips all later work for cut-out fragments.
        fBuilder.append(matProps.renderType == MaterialProperties.RenderType_Cutout ? ("if(Alpha < uCutout) discard;\n") : "");
        fBuilder.append(matProps.albedoTexIndex >= 0 ? "Al = Al * " + _texture2D + "(AlbedoTexture, vMainTextureCoord);\n" : "");
        fBuilder.append(matProps.detailAlbedoTexIndex >= 0 ? "Al = Al * " + _texture2D + "(DetailAlbedoTexture, vDetailTextureCoord);\n" : "");
        // PureAl keeps the albedo before lightmapping, so the metallic specular tint below is not
        // darkened by baked light.
        fBuilder.append(lightmapChannel >= 0 ? "vec3 PureAl = Al.rgb; Al = Al * " + _texture2D + "(LightmapTexture, vLightmapTextureCoord) * vec4(uLightmapScale, 1.0);\n" : "");
        if(needReflection){
            // Smoothness comes from the texture's alpha, and Standard materials take metallic from
            // its red channel.
            fBuilder.append(matProps.metallicOrSpecularTexIndex >= 0 ? "float uSmoothless = " + _texture2D + "(MetallicOrSpecularTexture, vMainTextureCoord).a;\n" : "");
            // In the metallic workflow, metallic 0.5 gives X = 0.6 and a specular colour halfway
            // between grey 0.2 and albedo. In the specular workflow, X is the brightest specular
            // channel.
            fBuilder.append(
                    matProps.type == MaterialProperties.Type_Standard ? (
                            "" + (matProps.metallicOrSpecularTexIndex >= 0 ? "float uMetallic = " + _texture2D + "(MetallicOrSpecularTexture, vMainTextureCoord).r;\n" : "") +
                                    "vec3 uSpecularColor = mix(vec3(0.2), " + (lightmapChannel >= 0 ? "PureAl" : "Al.rgb") + ", uMetallic); \n" +
                                    "float X = 0.2 + 0.8 * uMetallic;\n")
                            : ("" + (matProps.metallicOrSpecularTexIndex >= 0 ? "vec3 uSpecularColor = " + _texture2D + "(MetallicOrSpecularTexture, vMainTextureCoord).rgb;\n" : "") +
                            "float X = max(uSpecularColor.r, max(uSpecularColor.g, uSpecularColor.b));\n")
            );
            // Rougher surfaces sample blurrier mips: smoothness 1 gives 0, 0.5 gives 0.5 × 8.1 =
            // 4.05, and 0 gives 6.0.
            fBuilder.append("float ReflectionMipmap = (1.0-uSmoothless)*(6.0+4.2*uSmoothless);\n");
            // Normal-map texels are remapped from 0..1 to -1..1 and their xy scaled. When both
            // maps exist their vectors are summed, then taken through the tangent frame.
            // hasNormalMap guarantees at least one term.
            fBuilder.append(
                    hasNormalMap ? (
                            "vec3 bump = " + (
                                    matProps.normalTexIndex >= 0 ? "(" + _texture2D + "(NormalTexture, vMainTextureCoord).xyz*2.0-1.0)*vec3(uNormalScale,uNormalScale,1.0)" : ""
                            ) + ((matProps.normalTexIndex>=0 && matProps.detailNormalTexIndex>=0 )?"+":"")
                                    + (matProps.detailNormalTexIndex >= 0? "(" + _texture2D + "(DetailNormalTexture, vDetailTextureCoord).xyz*2.0-1.0)*vec3(uDetailNormalScale,uDetailNormalScale,1.0)" : "") + ";\n" +
                                    "vec3 normal = normalize(bump.x*vTangent+bump.y*vBitangent+bump.z*vNormal);\n"
                    ) : "vec3 normal = normalize(vNormal);\n"
            );
            // Fresnel-style factor (1 - cos)^4, with the cosine between the normal and the direction
            // to the eye (-vCameraDir) normalised and clamped at zero.
            fBuilder.append("float cosK = max(0.0, -dot(normal, vCameraDir)/sqrt(dot(normal,normal)*dot(vCameraDir,vCameraDir))); cosK = 1.0-cosK; cosK *= cosK; cosK *= cosK; \n");
            // rdir is the view direction mirrored about the normal; it need not be unit length.
            fBuilder.append("vec3 rdir = reflect(vCameraDir, normal);\n");
            fBuilder.append("vec3 ReflectionColor = vec3(0.0);\n");
            // Box projection finds, per non-zero axis, the distance from vCameraDir along rdir1 to
            // the box face it heads toward. It keeps the smallest, with the initial -1 replaced by
            // the first value found. The hit point relative to the probe centre then becomes the
            // lookup direction. On ES 2 without the extension the lookup drops its mip argument.
            fBuilder.append(
                    envCubeMap1 != null ? (
                            (boxProjection ? (
                                    "vec3 rdir1 = normalize(rdir);\n" +
                                            "{ float fa = -1.0;\n" +
                                            "if(rdir1.x!=0.0) fa = ((rdir1.x>0.0 ? uEnvBoxMax1.x : uEnvBoxMin1.x) - vCameraDir.x) / rdir1.x;\n" +
                                            "if(rdir1.y!=0.0) { float vari = ((rdir1.y>0.0 ? uEnvBoxMax1.y : uEnvBoxMin1.y) - vCameraDir.y) / rdir1.y; if(fa<0.0 || vari<fa) fa = vari; }\n" +
                                            "if(rdir1.z!=0.0) { float vari = ((rdir1.z>0.0 ? uEnvBoxMax1.z : uEnvBoxMin1.z) - vCameraDir.z) / rdir1.z; if(fa<0.0 || vari<fa) fa = vari; }\n" +
                                            "rdir1 = (vCameraDir + rdir1 * fa) - uEnvCenter1; }\n"
                            ) : "vec3 rdir1 = rdir;\n") +
                                    "ReflectionColor += uReflectionColorScale1 * " + _textureCube + _TextureCubeLodEXT + "(ReflectionCube1, rdir1" + (useGL10 && !needEXT ? "" : ", ReflectionMipmap") + ").rgb;\n"
                    )
                            : ""
            );
            // Facing the viewer (cosK 0), reflections are tinted by the specular colour. At
            // grazing angles (cosK 1) the tint is min(1, smoothness + X).
            fBuilder.append("ReflectionColor = mix(uSpecularColor, vec3(min(1.0, uSmoothless+X)), cosK) * ReflectionColor;\n");
            // Diffuse is scaled by 1 - X and reflection is added on top. Fade premultiplies both
            // by Alpha, while Transparent leaves reflection unfaded and raises alpha: Alpha 0.5
            // with X 0.2 gives 1 - 0.5 × 0.8 = 0.6.
            fBuilder.append(
                    (matProps.renderType == MaterialProperties.RenderType_Opaque || matProps.renderType == MaterialProperties.RenderType_Cutout) ? "Al = vec4(Al.rgb*(1.0-X) + ReflectionColor, 1.0);\n" : (
                            matProps.renderType == MaterialProperties.RenderType_Fade ? "Al = vec4(Alpha*min(vec3(1.0), Al.rgb*(1.0-X) + ReflectionColor), Alpha);\n" : (
                                    matProps.renderType == MaterialProperties.RenderType_Transparent ? "Al = vec4(Alpha*(1.0-X)*Al.rgb+ReflectionColor, 1.0-(1.0-Alpha)*(1.0-X));\n" : ""
                            )
                    )
            );
            fBuilder.append("");
        }else{
            // Without reflection, opaque and cutout force alpha to 1, and fade and transparent
            // premultiply colour by Alpha.
            fBuilder.append((matProps.renderType == MaterialProperties.RenderType_Opaque || matProps.renderType == MaterialProperties.RenderType_Cutout) ? "Al.a = 1.0;\n" : (
                    matProps.renderType == MaterialProperties.RenderType_Fade ? "Al = vec4(Alpha*min(vec3(1.0), Al.rgb), Alpha);\n" : (
                            matProps.renderType == MaterialProperties.RenderType_Transparent ? "Al = vec4(Alpha*Al.rgb, Alpha);\n" : ""
                    )
            ));
        }
        // Emission is added after alpha handling with a zero alpha term, so it brightens the
        // colour without changing opacity.
        fBuilder.append(hasEmission ? "Al += vec4("+(hasEmissionTex ? (_texture2D + "(EmissionTexture, vMainTextureCoord).rgb *") :"")
                +"uEmissionColor, 0.0);\n" : "");
        // ES 3.0 has no gl_FragColor, so output goes to the fragmentColor variable declared before
        // main.
        fBuilder.append((!useGL10) ? "fragmentColor" : "gl_FragColor").append(" = Al;\n}");
        String fCode = fBuilder.toString();
        return new V0UnityShader(vertexShaderCode, fCode);
    }
}
