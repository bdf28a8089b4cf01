/*
 * Generates matching GLSL ES vertex and fragment shader sources for one material by joining string
 * pieces that are switched on or off by the material's properties, its texture channels, its
 * reflection probe and the device's GLSL and extension support. createShader first derives a set
 * of feature flags, then uses the same flags in both stages so every varying the vertex stage
 * writes is declared in the fragment stage. The fragment stage builds alpha and albedo, applies
 * lightmap, reflection and emission, and writes the square root of the result. Both sources go to
 * a new V1UnityShader.
 */
package io.dranedex.viewer.android.engine.sceneReading.shaders;

import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.sceneReading.materials.Material;
import io.dranedex.viewer.android.engine.sceneReading.materials.MaterialProperties;
import io.dranedex.viewer.android.engine.utils.Utils;

/**
 * Supplies createShader for UnityShaderProviderBase and declares no fields of its own, so each
 * call depends only on the material and the GL queries.
 */
public class V1UnityShaderProvider extends UnityShaderProviderBase {


    /**
     * Builds shader text without compiling it; a negative channel or texture index turns that
     * feature off, and exceptions from the material or Utils calls are not caught here.
     */
    @Override
    protected UnityShader createShader(Material material) throws Exception {
        MaterialProperties matProperties = material.getMaterialProperties();
        // Only the low 24 bits, the RGB part, count, so a colour such as 0xFF000000 yields no
        // emission whatever its top byte; the masked value is never negative, so the test means
        // any non-zero channel.
        boolean UseEmission = (matProperties.emissionColor & 0xffffff) > 0;
        // An emission texture is ignored unless the emission colour is non-black, because in the
        // fragment stage the texture only scales uEmissionColor.
        boolean UseEmissionTexture = UseEmission && matProperties.emissionTexIndex >= 0;

        // Each channel is a UV set index spliced into the attribute name aTextureCoord plus the
        // channel, so only 0 and 1 have declared attributes; a negative value drops that varying,
        // its transform uniform and its sampler.
        int mainTextureChannel = material.getMainTextureChannel();
        int detailTextureChannel = material.getDetailTextureChannel();
        // With a lightmap, the fragment stage keeps the unlit colour in PureAlbedo before
        // multiplying by the lightmap sample times uLightmapScale, and the Standard specular tint
        // is mixed from PureAlbedo.
        int lightMapTextureChannel = material.getLightmapTextureChannel();

        // A UV attribute is declared only when some texture reads that set; main on 0 and lightmap
        // on 1 declares both, while all three on 0 declares only aTextureCoord0.
        boolean UseTexCoord0 = mainTextureChannel == 0 || detailTextureChannel == 0 || lightMapTextureChannel == 0;
        boolean UseTexCoord1 = mainTextureChannel == 1 || detailTextureChannel == 1 || lightMapTextureChannel == 1;
        // In the reflection path X is the specular weight: for Standard it is c plus (1 - c) times
        // uMetallic, where c is ConvertColor(0.2f), and the specular colour mixes from c to albedo
        // by uMetallic; otherwise X is the largest specular channel. cosK = (1 - |N·V|)^4 steers
        // the reflection tint from uSpecularColor toward min(1, Smoothness + X); N·V of 0.5 gives
        // 0.0625.
        boolean UseReflection = matProperties.usesReflection();
        // The probe is looked up only for reflective materials and may still be null; then the
        // fragment stage sets ReflectionColor to zero yet still scales albedo by 1 - X.
        final ReflectionProbe reflectionProbe = UseReflection ? material.getReflectionProbe(): null;
        // Box projection intersects the reflected ray with the faces of the uEnvBoxMin1 to
        // uEnvBoxMax1 box: per axis it takes the max face for a positive component and the min
        // face otherwise, skips zero components to avoid dividing by zero, keeps the smaller
        // distance unless the current one is negative, and samples the cube map in the direction
        // from uEnvCenter1 to that hit point.
        boolean UseBoxProjection = UseReflection && reflectionProbe != null && reflectionProbe.boxProjection;
        // Tangents are needed only when the reflection path perturbs the normal with a normal or
        // detail normal map; the decoded vectors, each scaled in xy, are summed and mapped through
        // vTangent, vBitangent and vNormal. The vertex stage computes the bitangent as
        // cross(aTangent.xyz, aNormal) times aTangent.w, which works because aNormal is declared
        // whenever reflection is on.
        boolean UseTangent = UseReflection && (matProperties.normalTexIndex >= 0 || matProperties.detailNormalTexIndex >= 0);
        // GLSL ES 3.00 support selects the "#version 300 es" header, in/out keywords, texture()
        // lookups and an explicit fragmentColor output; otherwise the 1.00 forms are emitted.
        boolean useGLSL300x = Utils.CheckGLSLVersion(3, 0);
        // The LOD extension is queried only when 3.00 is absent and reflection is on; it enables
        // textureCubeLodEXT, while 3.00 uses textureLod and having neither falls back to
        // textureCube with no level argument.
        boolean useTexLodEXT = UseReflection && !useGLSL300x && Utils.glExtensionSupport("GL_EXT_shader_texture_lod");

        // helperV supplies ColorCorrection, ConvertColor and ToFloatString, whose returned text is
        // spliced into the fragment source.
        Helper helperV = new Helper(true);

        // These four strings hold the keyword differences between the two GLSL versions, so each
        // shader piece below is written once.
        final String attribStr = useGLSL300x ? "in" : "attribute";
        final String varyingOutStr = useGLSL300x ? "out" : "varying";
        final String varyingInStr = useGLSL300x ? "in" : "varying";
        final String texture2DLookupStr = useGLSL300x ? "texture" : "texture2D";

        // Opaque forces Alpha to 1.0; other types take uAlbedoColor.a, times the albedo texture
        // alpha when present, and Cutout discards fragments below uCutout and then sets Alpha to
        // 1.0.
        final boolean UseOpaque = matProperties.renderType == MaterialProperties.RenderType_Opaque;
        // Blending by render type: Opaque and Cutout use Albedo*(1-X)+ReflectionColor; Fade clamps
        // that to 1 and multiplies by Alpha; Transparent premultiplies only the diffuse part and
        // raises alpha to 1-(1-Alpha)(1-X), so Alpha 0.5 with X 0.2 gives 0.6. Without reflection,
        // Opaque and Cutout set Alpha to 1 and Fade and Transparent premultiply Albedo by Alpha;
        // other types get no blend line.
        final boolean UseCutout = matProperties.renderType == MaterialProperties.RenderType_Cutout;
        // Albedo is uAlbedoColor.rgb times the colour-corrected product of the albedo and detail
        // albedo samples, the product reduced to whichever sample exists.
        final boolean UseAlbedoTexture = matProperties.albedoTexIndex >= 0;
        final boolean UseDetailAlbedoTexture = matProperties.detailAlbedoTexIndex >= 0;
        // With a metallic or specular texture, Smoothness comes from its alpha and uMetallic or
        // uSpecularColor from its colour channels, as locals in main; without one, Smoothness,
        // ReflectionMipmap and uMetallic or uSpecularColor are declared as uniforms.
        final boolean UseMetallicTexture = matProperties.metallicOrSpecularTexIndex >= 0;
        // When computed in the shader, the cube level is (1 - s) * (6 + 4.2 * s) for smoothness s,
        // so s = 0 gives 6, s = 0.5 gives 4.05 and s = 1 gives 0.
        final boolean UseReflectionMipmap = useGLSL300x || useTexLodEXT;


        // Only gl_Position uses uMVMatrix; vCameraDir is the untransformed position minus
        // uCameraPos. Main and detail UVs are scaled by the transform's xy and offset by its zw,
        // so (2, 2, 0.5, 0) maps u 0.25 to 1.0; the lightmap UV is passed through unchanged.
        String VS_shader =
                (useGLSL300x ? "#version 300 es\n" : "") +
                        attribStr+" vec3 aVertexPosition;\n" +
                        "uniform mat4 uMVMatrix;\n" +
                        (UseTexCoord0?attribStr + " vec2 aTextureCoord0;\n":"") +
                        (UseTexCoord1?attribStr + " vec2 aTextureCoord1;\n":"") +
                        (UseReflection?varyingOutStr + " highp vec3 vNormal;\n " + attribStr + " vec3 aNormal;\n":"") +
                        (UseReflection?varyingOutStr + " highp vec3 vCameraDir;\n":"") +
                        (UseReflection?"uniform vec3 uCameraPos;\n":"") +
                        (UseTangent?attribStr + " vec4 aTangent;\n " + varyingOutStr + " highp vec3 vTangent;\n " + varyingOutStr + " highp vec3 vBitangent;\n":"") +
                        (mainTextureChannel >= 0? varyingOutStr + " highp vec2 vMainTextureCoord;\n uniform vec4 uMainTextureCoordTransform;\n":"")+
                        (detailTextureChannel >= 0? varyingOutStr + " highp vec2 vDetailTextureCoord;\n uniform vec4 uDetailTextureCoordTransform;\n":"")+
                        (lightMapTextureChannel >= 0? varyingOutStr + " highp vec2 vLightmapTextureCoord;\n uniform vec4 uLightmapTextureCoordTransform;\n":"")+

                        "void main(void)\n{\n" +
                        "    gl_Position = uMVMatrix * vec4(aVertexPosition, 1.0);\n" +
                        (mainTextureChannel >= 0?"vMainTextureCoord     = aTextureCoord" + mainTextureChannel + "*uMainTextureCoordTransform.xy+uMainTextureCoordTransform.zw;\n":"")+
                        (detailTextureChannel >= 0?"vDetailTextureCoord   = aTextureCoord" + detailTextureChannel + "*uDetailTextureCoordTransform.xy+uDetailTextureCoordTransform.zw;\n":"")+
                        (lightMapTextureChannel >= 0?"vLightmapTextureCoord = aTextureCoord" + lightMapTextureChannel + ";\n":"")+
                        (UseReflection?"vNormal = aNormal;\n":"") +
                        (UseReflection?"vCameraDir = aVertexPosition - uCameraPos;\n":"") +
                        (UseTangent?"vTangent = aTangent.xyz;\n vBitangent = (aNormal.zxy*aTangent.yzx-aNormal.yzx*aTangent.zxy) * aTangent.w;\n":"") +
                        "}";

        // Fragment inputs are guarded by the same flags as the vertex outputs so names and types
        // line up. Emission, optionally times the emission texture, is added after blending, and
        // the square root of each channel is what gets written, so an accumulated 0.25 is output
        // as 0.5.
        final String FS_shader =
                (useGLSL300x ? "#version 300 es\n" : "") +
                        (useTexLodEXT ? "#extension GL_EXT_shader_texture_lod : enable\n" : "") +
                        "precision highp float;\n" +
                        (mainTextureChannel >= 0?varyingInStr + " highp vec2 vMainTextureCoord;\n":"")+
                        (detailTextureChannel >= 0?varyingInStr + " highp vec2 vDetailTextureCoord;\n":"")+
                        (lightMapTextureChannel >= 0?varyingInStr + " highp vec2 vLightmapTextureCoord;\n":"") +
                        (UseReflection?varyingInStr + " highp vec3 vNormal;\n":"") +
                        (UseReflection?varyingInStr + " highp vec3 vCameraDir;\n":"") +
                        (UseReflection?"uniform vec3 uCameraPos;\n":"") +
                        (UseTangent?varyingInStr + " highp vec3 vTangent;\n " + varyingInStr + " highp vec3 vBitangent;\n":"") +
                        (UseTangent?"":"") +
                        "uniform vec4 uAlbedoColor;\n" +
                        (UseAlbedoTexture?"uniform sampler2D AlbedoTexture;\n":"") +
                        (matProperties.normalTexIndex >= 0?"uniform sampler2D NormalTexture;\n uniform float uNormalScale;\n":"")+
                        (UseEmission?"uniform vec3 uEmissionColor;\n":"") +
                        (UseEmissionTexture?"uniform sampler2D EmissionTexture;\n":"") +
                        (matProperties.detailAlbedoTexIndex >= 0?"uniform sampler2D DetailAlbedoTexture;\n":"") +
                        (matProperties.detailNormalTexIndex >= 0?"uniform sampler2D DetailNormalTexture;\n uniform float uDetailNormalScale;\n":"") +
                        (lightMapTextureChannel >= 0?"uniform sampler2D LightmapTexture;\n uniform float uLightmapScale;\n":"") +
                        (reflectionProbe != null ? "uniform samplerCube ReflectionTexture;\n uniform float uReflectionColorScale;\n":"") +
                        (UseBoxProjection?"uniform vec3 uEnvBoxMax1;\n uniform vec3 uEnvBoxMin1;\n uniform vec3 uEnvCenter1;\n":"") +
                        (UseCutout?"uniform float uCutout;\n":"")+
                        (UseMetallicTexture?"uniform sampler2D MetallicOrSpecularTexture;\n uniform float uMetallicOrSpecularTextureScale;\n":
                                "uniform float Smoothness;\n" +
                                        (UseReflectionMipmap?"uniform float ReflectionMipmap;\n":"") +
                                        (matProperties.type == MaterialProperties.Type_Standard?"uniform float uMetallic;\n":"uniform vec3 uSpecularColor;\n" )) +

                        (useGLSL300x ? "out vec4 fragmentColor;\n" : "") +
                        "vec3 sqr(vec3 c) { return c * c; }\n float sqr(float c) { return c * c; }\n" +
                        "void main(void)\n{\n" +
                        (UseAlbedoTexture?"vec4 AlbedoTex =  "+texture2DLookupStr+"(AlbedoTexture, vMainTextureCoord);\n":"") +
                        "float Alpha = "+(UseOpaque?"1.0":("uAlbedoColor.a " + (UseAlbedoTexture?" * AlbedoTex.a":"")))+";\n" +
                        (UseCutout?"if(Alpha < uCutout) discard; Alpha = 1.0;\n":"") +
                        "vec3 Albedo = uAlbedoColor.rgb" +
                        ((UseAlbedoTexture || UseDetailAlbedoTexture)?"*" + helperV.ColorCorrection((UseAlbedoTexture?"AlbedoTex.rgb":"") + (UseAlbedoTexture&&UseDetailAlbedoTexture?"*":"") + (UseDetailAlbedoTexture?texture2DLookupStr+"(DetailAlbedoTexture, vDetailTextureCoord).rgb":""))+"":"")+
                        ";\n" +
                        (lightMapTextureChannel >= 0? "vec3 PureAlbedo = Albedo; Albedo = Albedo * "+helperV.ColorCorrection(texture2DLookupStr+"(LightmapTexture, vLightmapTextureCoord).rgb")+" * uLightmapScale;\n":"") +
                        (UseReflection?(
                                (UseMetallicTexture?
                                        ("vec4 MetallicOrSpecular = "+texture2DLookupStr+"(MetallicOrSpecularTexture, vMainTextureCoord);\n" +
                                                "float Smoothness = MetallicOrSpecular.a;\n" +
                                                (UseReflectionMipmap?"float ReflectionMipmap = (1.0-Smoothness)*(6.0+4.2*Smoothness);\n":"")):"") +
                                        (matProperties.type == MaterialProperties.Type_Standard?((UseMetallicTexture?("float uMetallic = " + helperV.ColorCorrection("MetallicOrSpecular.r") + " * uMetallicOrSpecularTextureScale;\n"):"") +
                                                "vec3 uSpecularColor = mix(vec3(" + helperV.ToFloatString(helperV.ConvertColor(0.2f)) + "), " + ((lightMapTextureChannel >= 0)?"PureAlbedo":"Albedo") + ", uMetallic); \n" +
                                                "float X = " + helperV.ToFloatString(helperV.ConvertColor(0.2f)) + " + " + helperV.ToFloatString(1.0f - helperV.ConvertColor(0.2f)) +
                                                " * uMetallic;\n"):("" + (UseMetallicTexture?"vec3 uSpecularColor = " + helperV.ColorCorrection("MetallicOrSpecular.rgb") + ";\n":"") +
                                        "float X = max(uSpecularColor.r, max(uSpecularColor.g, uSpecularColor.b));\n" )) +
                                (reflectionProbe != null?(
                                        (UseTangent?"vec3 bump = " + (matProperties.normalTexIndex >= 0?("(" + texture2DLookupStr + "(NormalTexture, vMainTextureCoord).xyz*2.0-1.0)*vec3(uNormalScale,uNormalScale,1.0)"):"") + (matProperties.normalTexIndex >= 0 && matProperties.detailNormalTexIndex >= 0 ?"+":"") + (matProperties.detailNormalTexIndex >= 0?("(" + texture2DLookupStr + "(DetailNormalTexture, vDetailTextureCoord).xyz*2.0-1.0)*vec3(uDetailNormalScale,uDetailNormalScale,1.0)"):"") + ";\nvec3 normNormal = normalize(bump.x*vTangent+bump.y*vBitangent+bump.z*vNormal);\n":"vec3 normNormal = normalize(vNormal);\n") +
                                                "vec3 CameraDir = normalize(vCameraDir);\nfloat cosK = 1.0 - abs(dot(normNormal, CameraDir)); cosK *= cosK; cosK *= cosK; \nvec3 rdir = reflect(CameraDir, normNormal);\n" +
                                                (UseBoxProjection ? "rdir = normalize(rdir);\n" +
                                                        "{ float fa = -1.0;\n" +
                                                        "if(rdir.x!=0.0) fa = ((rdir.x>0.0 ? uEnvBoxMax1.x : uEnvBoxMin1.x) - vCameraDir.x) / rdir.x;\n" +
                                                        "if(rdir.y!=0.0) { float vari = ((rdir.y>0.0 ? uEnvBoxMax1.y : uEnvBoxMin1.y) - vCameraDir.y) / rdir.y; if(fa<0.0 || vari<fa) fa = vari; }\n" +
                                                        "if(rdir.z!=0.0) { float vari = ((rdir.z>0.0 ? uEnvBoxMax1.z : uEnvBoxMin1.z) - vCameraDir.z) / rdir.z; if(fa<0.0 || vari<fa) fa = vari; }\n" +
                                                        "rdir = (vCameraDir + rdir * fa) - uEnvCenter1; }\n":"") +
                                                "vec3 ReflectionColor = mix(uSpecularColor, vec3(min(1.0, Smoothness + X)), cosK) * "+
                                                helperV.ColorCorrection("texture" + (useGLSL300x?"Lod":("Cube"+(useTexLodEXT?"LodEXT":"")))+"(ReflectionTexture, rdir"+(UseReflectionMipmap?", ReflectionMipmap":"")+").rgb")+" * uReflectionColorScale;\n"):"vec3 ReflectionColor = vec3(0.0);\n") +
                                (matProperties.renderType == MaterialProperties.RenderType_Opaque || matProperties.renderType == MaterialProperties.RenderType_Cutout?"Albedo = Albedo*(1.0-X) + ReflectionColor;\n":
                                        (matProperties.renderType == MaterialProperties.RenderType_Fade?"Albedo = Alpha*min(vec3(1.0), Albedo*(1.0-X) + ReflectionColor);\n":
                                                (matProperties.renderType == MaterialProperties.RenderType_Transparent?"Albedo = Alpha*(1.0-X)*Albedo + ReflectionColor; Alpha = 1.0-(1.0-Alpha)*(1.0-X);\n":"" ))))+
                                "":
                                (matProperties.renderType == MaterialProperties.RenderType_Opaque || matProperties.renderType == MaterialProperties.RenderType_Cutout?"Alpha = 1.0;\n":
                                        (matProperties.renderType == MaterialProperties.RenderType_Fade?"Albedo = Alpha*min(vec3(1.0), Albedo);\n":
                                                (matProperties.renderType == MaterialProperties.RenderType_Transparent?"Albedo = Alpha*Albedo;\n":"" )))) +
                        (UseEmission?("Albedo += "+(UseEmissionTexture?(helperV.ColorCorrection(texture2DLookupStr+"(EmissionTexture, vMainTextureCoord).rgb")+" * ") :"")+"uEmissionColor;\n"):"") +
                        " Albedo = sqrt(Albedo);\n" +
                        (useGLSL300x ? "fragmentColor" : "gl_FragColor") +" = "+ "vec4(Albedo, Alpha)" + ";\n}";


        // Both strings go uncompiled to V1UnityShader, vertex source first.
        return new V1UnityShader(VS_shader, FS_shader);
    }
}
