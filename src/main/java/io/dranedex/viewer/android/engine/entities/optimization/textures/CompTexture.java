/*
 * Groups several GLTextures that act together as one composite texture. It binds each one to
 * consecutive texture units and emits matching sampler uniform declarations. Only
 * GL_TEXTURE_CUBE_MAP gets samplerCube; every other target is declared as sampler2D.
 */
package io.dranedex.viewer.android.engine.entities.optimization.textures;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.engine.utils.exceptions.CompositTextureHasNoComponentsException;

public class CompTexture implements Texture {
    public int target;
    public float scale;
    public GLTexture[] componentTextures;
    public ChannelConfiguration channelConfiguration;
    private String shaderDeclaration;
    private boolean cubeTarget, gles3Supported, lodSupported;

    public boolean isCubeTarget() {
        return cubeTarget;
    }

    public CompTexture(int target, ChannelConfiguration configuration) {
        this.target = target;
        this.cubeTarget = target == GLES20.GL_TEXTURE_CUBE_MAP;
        this.channelConfiguration = configuration;
        gles3Supported = Utils.CheckGLVersion(3, 0);
        lodSupported = Utils.gles3OrExtension("GL_EXT_shader_texture_lod");
    }

    @Override
    public void bind(int glStartTexUnit, Type texGroup) throws Exception {
        bind(glStartTexUnit, 0, texGroup);
    }

    /**
     * Component i goes to unit glStartTexUnit + i, e.g. start 3 with two components uses units 3
     * and 4. A negative start binds nothing, but a missing or empty component array still throws
     * first.
     */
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
        // The string is built once and cached, so the uniformIdentifier of the first call fixes
        // the names for every later call.
        if (shaderDeclaration == null) {
            StringBuilder builder = new StringBuilder();
            String typeString = (!cubeTarget ? "2D" : "Cube");
            for (int i = 0; i < componentTextures.length; i++) {
                // Declares one sampler per component named identifier_index, e.g. u_0 and u_1.
                builder.append("uniform sampler" + typeString + " " + uniformIdentifier + "_" + i + "; \n");
            }
            shaderDeclaration = builder.toString();
        }
        return shaderDeclaration;
    }
}
