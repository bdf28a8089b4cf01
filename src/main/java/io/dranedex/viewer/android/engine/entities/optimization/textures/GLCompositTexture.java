/*
 * Represents a composite texture whose r, g, b, m and a channels are spread over several
 * GLTextures, and generates GLSL that samples and recombines them. getShaderDeclaration declares
 * one sampler per component as name_i. getShaderCall builds a channel expression using texture
 * letters A to E, then wraps or multiplies it as the ChannelConfiguration requires. It finally
 * replaces each letter with a sampling call on the matching name_i uniform. Binding puts component
 * i on unit start + i, matching the index in its uniform name.
 */
package io.dranedex.viewer.android.engine.entities.optimization.textures;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.engine.utils.exceptions.CompositTextureHasNoComponentsException;

public class GLCompositTexture implements Texture {
    public int target;
    public float scale;
    public GLTexture[] componentTextures;
    public ChannelConfiguration channelConfiguration;
    /**
     * Any target other than GL_TEXTURE_2D is treated as a cube map for sampler and lookup names;
     * the GL capability flags are read once in the constructor.
     */
    private boolean isCubeTarget, gles3Supported, lodSupported;

    public boolean isCubeTarget() {
        return isCubeTarget;
    }

    public GLCompositTexture(int target, ChannelConfiguration configuration) {
        this.target = target;
        this.isCubeTarget = target != GLES20.GL_TEXTURE_2D;
        this.channelConfiguration = configuration;
        gles3Supported = Utils.CheckGLVersion(3, 0);
        lodSupported = Utils.gles3OrExtension("GL_EXT_shader_texture_lod");
    }

    @Override
    public void bind(int glStartTexUnit, Type texGroup) throws Exception {
        bind(glStartTexUnit, 0, texGroup);
    }

    @Override
    public void bind(int glStartTexUnit, double qualityLevel, Type texGroup) throws Exception {
        if (componentTextures == null || componentTextures.length == 0) {
            throw new CompositTextureHasNoComponentsException();
        }
        if (glStartTexUnit < 0) {
            return;
        }
        for (int i = 0; i < componentTextures.length; ++i) {
            componentTextures[i].bind(glStartTexUnit + i, qualityLevel, texGroup);
        }
    }

    @Override
    public void recycle() {
        for (GLTexture componentTexture : componentTextures) {
            componentTexture.recycle();
        }
    }

    @Override
    public float getScale() {
        return scale;
    }

    public String getShaderDeclaration(String uniformIdentifier) {
        StringBuilder builder = new StringBuilder();
        String typeString = (!isCubeTarget ? "2D" : "Cube");
        for (int i = 0; i < componentTextures.length; i++) {
            builder.append("uniform sampler" + typeString + " " + uniformIdentifier + "_" + i + "; \n");
        }
        return builder.toString();
    }

    /**
     * communName must match the identifier passed to getShaderDeclaration, because the sampler
     * calls reference communName_i. For example, r, g, b, a codes 1 to 4 with no m build A.rgba,
     * which collapses to A. That gives texture2D(u_0, uv) on GLES 2 or texture(u_0, uv) on GLES 3.
     */
    public String getShaderCall(String communName, String communUV, boolean containsAlphaComponent, String communQCSTR) {
        String shaderTexCall = buildColorExpression(channelConfiguration);
        // An empty LOD string, or no LOD support, drops the level argument and the Lod suffix from
        // every sampler call.
        if ("".equals(communQCSTR) || !lodSupported) {
            communQCSTR = null;
        }
        shaderTexCall = completeTextureExpression(channelConfiguration, shaderTexCall, containsAlphaComponent).toString();

        StringBuilder functionBuilder = new StringBuilder();
        char[] chars = shaderTexCall.toCharArray();
        // Uppercase letters in the expression are texture letters, since channel names and vec
        // constructors are lowercase. Each of A to E becomes the sampler call for that component
        // index, and all other characters are copied unchanged.
        for (char seg : chars) {
            if (Character.isUpperCase(seg)) {
                boolean foundIndicator = false;
                String segStr = Character.toString(seg);
                for (int i = 0; i < ChannelDescriptor.componentNames.length; i++) {
                    if (ChannelDescriptor.componentNames[i].equals(segStr)) {
                        functionBuilder.append(getComponentSamplerCall(communName, i, communQCSTR, communUV));
                        foundIndicator = true;
                        break;
                    }
                }
                if (!foundIndicator) {
                    functionBuilder.append(seg);
                }
            } else {
                functionBuilder.append(seg);
            }
        }
        return functionBuilder.toString();
    }

    /**
     * When both channels have data on the same texture, this extends the previous swizzle with
     * just the channel letter. Otherwise it starts a new comma-separated item, using defaultAppend
     * for an unused channel. For example, r=A.r then g=A.g gives A.rg, while g=B.r gives A.r, B.r.
     */
    private void appendChannelDescriptorInfo(ChannelDescriptor lastDescriptor, ChannelDescriptor descriptor, StringBuilder builder, String defaultAppend) {
        if (lastDescriptor != null) {
            if (lastDescriptor.hasData()) {
                if (!descriptor.hasData() || !(lastDescriptor.getComponentTextureIndex() == descriptor.getComponentTextureIndex())) {
                    builder.append(", ");
                    if (descriptor.hasData()) {
                        builder.append(descriptor.getCompleteAccessString());
                    } else {
                        builder.append(defaultAppend);
                    }
                } else {
                    builder.append(descriptor.getChannelName());
                }
            } else {
                builder.append(", ");
                if (descriptor.hasData()) {
                    builder.append(descriptor.getCompleteAccessString());
                } else {
                    builder.append(defaultAppend);
                }
            }
        } else {
            if (descriptor.hasData()) {
                builder.append(descriptor.getCompleteAccessString());
            } else {
                builder.append(defaultAppend);
            }
        }
    }

    /**
     * Walks r, g, b in order; e.g. codes r 1, g 5, b 0 yield A.r, B.r, 0.0, with 0.0 filling the
     * unused blue.
     */
    private String buildColorExpression(ChannelConfiguration channelConfig) {
        ChannelDescriptor lastDescriptor = null;

        StringBuilder builder = new StringBuilder();
        ChannelDescriptor[] descriptors = new ChannelDescriptor[]{channelConfig.getRChannel(), channelConfig.getGChannel(), channelConfig.getBChannel()};
        for (ChannelDescriptor descriptor : descriptors) {
            appendChannelDescriptorInfo(lastDescriptor, descriptor, builder, "0.0");
            lastDescriptor = descriptor;
        }

        return builder.toString();
    }

    /**
     * Without an m channel, alpha is appended (default "1.0") when containsAlphaComponent. With m, the rgb
     * part is multiplied by m and alpha is added separately.
     */
    private StringBuilder completeTextureExpression(ChannelConfiguration channelConfig, String contentString, boolean containsAlphaComponent) {
        StringBuilder builder = new StringBuilder(contentString);
        if (!channelConfig.getMChannel().hasData()) { //Simple
            if (containsAlphaComponent) {
                appendChannelDescriptorInfo(channelConfig.getBChannel(), channelConfig.getAChannel(), builder, "1.0");
            }
            // substring(1) drops the texture letter, so A.rgba means the full texel of one texture
            // and reduces to A alone.
            if (builder.toString().substring(1).equals(".rgba")) {
                builder = new StringBuilder(channelConfig.getRChannel().getTextureName());
            } else if (channelConfig.needsVectorWrapping(containsAlphaComponent)) {
                String type = containsAlphaComponent ? "vec4" : "vec3";
                builder = new StringBuilder(type + "(" + builder.toString() + ")");
            }
        } else {
            String mStr;
            if (channelConfig.getMChannel().hasData()) {
                mStr = channelConfig.getMChannel().getCompleteAccessString();
            } else {
                mStr = "1.0";
            }
            String aStr = "1.0";
            if (channelConfig.getAChannel().hasData()) {
                aStr = channelConfig.getAChannel().getCompleteAccessString();
            }
            // Only the r, g, b part is wrapped here, because alpha is appended outside the
            // multiplication. For example, rgb from A with m as B.r and no alpha gives
            // (A.rgb*B.r).
            if (channelConfig.needsVectorWrapping(containsAlphaComponent)) {
                builder = new StringBuilder("vec3(" + builder.toString() + ")");
            }

            if (!containsAlphaComponent) {
                builder = new StringBuilder("(" + builder + "*" + mStr + ")");
            } else {
                builder = new StringBuilder("vec4(" + builder + "*" + mStr + ", " + aStr + ")");
            }
        }
        return builder;
    }

    /**
     * Chooses the lookup name by GL version: GLES 3 uses texture or textureLod. Otherwise it uses
     * texture2D or textureCube, with an LodEXT suffix when a level is given. For example, name u,
     * index 1 and level q on GLES 2 give texture2DLodEXT(u_1, uv, q).
     */
    private String getComponentSamplerCall(String communName, int currentI, String communQCSTR, String communUV) {
        StringBuilder functionBuilder = new StringBuilder();

        String typeString = !isCubeTarget ? "2D" : "Cube";

        functionBuilder.append("texture");
        if (gles3Supported) {
            if (communQCSTR != null) {
                functionBuilder.append("Lod");
            }
        } else {
            functionBuilder.append(typeString);
            if (communQCSTR != null) {
                functionBuilder.append("LodEXT");
            }
        }
        functionBuilder.append("(");
        functionBuilder.append(communName);
        functionBuilder.append("_");
        functionBuilder.append(currentI);
        functionBuilder.append(", ");
        functionBuilder.append(communUV);
        if (communQCSTR != null) {
            functionBuilder.append(", ");
            functionBuilder.append(communQCSTR);
        }
        functionBuilder.append(")");

        return functionBuilder.toString();
    }
}
