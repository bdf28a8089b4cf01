/*
 * Contract shared by single and composite textures: binding to a unit, optionally at a quality
 * level, recycling, and reporting scale.
 */
package io.dranedex.viewer.android.engine.entities.optimization.textures;

public interface Texture {
    void bind(int glStartTextureUnit, Type texGroup) throws Exception;

    void bind(int glStartTexUnit, double qualityIndicator, Type texGroup) throws Exception;

    void recycle();

    float getScale();

    enum Type {Lightmap, Reflection, Albedo, MetallicOrSpecular, Normal, Emission, DetailAlbedo, DetailNormal}
}
