/*
 * Represents a material in the V0 scene format. The constructor maps the mesh's lightmap slot to a
 * texture index through the supplied lookup array. When the lightmap shares a UV channel with the
 * main or detail texture, the constructor also folds the lightmap transform into that texture's
 * transform. calculateShaderConfiguration builds a semicolon-separated key from the properties,
 * probe and channels on its first call and returns the cached string after that, while
 * calculateLightmapConfig reports only the resolved index.
 */
package io.dranedex.viewer.android.engine.sceneReading.materials;

import io.dranedex.viewer.android.engine.entities.Lightmap;
import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.geometry.Point3D;

public class V0Material extends Material {
    /**
     * Null until the first calculateShaderConfiguration call, then holds the cached key.
     */
    protected String shaderConfig;
    /**
     * Texture index resolved from the lookup array, or -1 when the lightmap slot is out of range.
     */
    protected int lightmapTextureIndex;

    @Override
    public int getLightmapTextureIndex() {
        return lightmapTextureIndex;
    }

    public V0Material(MaterialProperties properties, ReflectionProbe probe, Lightmap lightmap, Integer[] lightmaps, boolean hasTexture1BufferData, String dataConfig, Point3D reflectionBoxMinBounds, Point3D reflectionBoxMaxBounds) {
        super(properties, probe, hasTexture1BufferData, dataConfig, reflectionBoxMinBounds, reflectionBoxMaxBounds);

        // Bounds check on the slot: slot 2 with lightmaps {5, 7, 9} yields 9, while slot 3 or -1
        // yields -1.
        if (lightmap.index >= 0 && lightmap.index < lightmaps.length) {
            lightmapTextureIndex = lightmaps[lightmap.index];

        } else {
            lightmapTextureIndex = -1;
        }

        int lightmapChannel = getLightmapTextureChannel();
        // A negative channel means the lightmap is not sampled, so no transform is adjusted.
        if (lightmapChannel >= 0) {
            if (lightmapChannel == getMainTextureChannel()){
                properties.adjustMainTransform(lightmap);
            }
            // Both adjustments apply when the main and detail textures share the lightmap's
            // channel.
            if (lightmapChannel == getDetailTextureChannel()){
                properties.adjustSecondaryTransform(lightmap);
            }
        }
    }

    @Override
    public String calculateLightmapConfig() {
        return String.format("%d", lightmapTextureIndex);
    }

    @Override
    public String calculateShaderConfiguration() {
        // Once cached, later changes to props or the probe are not reflected in the returned key.
        if (shaderConfig != null)
            return shaderConfig;


        int mainChannel = getMainTextureChannel();
        int detailChannel = getDetailTextureChannel();
        int lightmapChannel = getLightmapTextureChannel();

        // A probe counts only when the properties use reflection; otherwise both reflection flags
        // below are false.
        ReflectionProbe probe = props.usesReflection() ? reflectionProbe : null;

        boolean boxProjection = probe != null && probe.boxProjection;

        // Fourteen fields in fixed order, with booleans printed as true or false. A texture counts
        // as present when its index is non-negative, so a stored index of 0, which the readers
        // turn into -1, gives false here.
        shaderConfig = props.type + ";"
                + props.renderType + ";"
                + mainChannel + ";"
                + detailChannel + ";"
                + lightmapChannel + ";"
                + (probe != null) + ";"
                + (boxProjection) + ";"
                + (props.albedoTexIndex >= 0) + ";"
                + (props.metallicOrSpecularTexIndex >= 0) + ";"
                + (props.normalTexIndex >= 0) + ";"
                + (props.detailAlbedoTexIndex >= 0) + ";"
                + (props.detailNormalTexIndex >= 0) + ";"
                + (useEmission()) + ";"
                + (useEmissionTexture());

        return shaderConfig;
    }
}
