/*
 * Represents a material in the V2 scene format. It keeps the lightmap object itself and takes the
 * index directly from lightmap.index rather than through a lookup array. The constructor builds
 * the shader key once, adding the linear-lighting flag. Instead of present/absent booleans, it
 * adds an identifier per texture taken from the channel configuration array at that texture's
 * index. calculateShaderConfiguration returns that key, and calculateLightmapConfig adds the
 * lightmap scale and offset when an index is set.
 */
package io.dranedex.viewer.android.engine.sceneReading.materials;

import android.util.Log;

import io.dranedex.viewer.android.engine.entities.Lightmap;
import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.entities.optimization.textures.ChannelConfiguration;
import io.dranedex.viewer.android.engine.geometry.Point3D;

public class V2Material extends Material {
    /**
     * A negative index on this lightmap means there is none, as calculateLightmapConfig shows.
     */
    protected Lightmap lightmap;
    protected String shaderConfig;

    @Override
    public int getLightmapTextureIndex() {
        return lightmap.index;
    }

    @Override
    public int getLightmapTextureChannel() {
        return super.getLightmapTextureChannel();
    }

    public Lightmap getLightmap() {
        return lightmap;
    }

    public V2Material(MaterialProperties properties, ReflectionProbe probe, Lightmap lightmap, boolean hasTexture1BufferData, String dataConfig, Point3D reflectionBoxMinBounds, Point3D reflectionBoxMaxBounds, ChannelConfiguration[] configs) {
        super(properties, probe, hasTexture1BufferData, dataConfig, reflectionBoxMinBounds, reflectionBoxMaxBounds);

        this.lightmap = lightmap;

        // The probe counts only when the properties use reflection.
        ReflectionProbe reflProbe = properties.usesReflection() ? reflectionProbe : null;

        boolean boxProjection = reflProbe != null && reflProbe.boxProjection;

        // The lightmap field appears, with its own separator, only when a lightmap channel is
        // used, so the field count varies. The emission texture field is empty but keeps its
        // separator when emission is off, and the string ends with a trailing semicolon.
        this.shaderConfig =     properties.linearLighting + ";"
                + properties.type + ";"
                + properties.renderType + ";"
                + getMainTextureChannel() + ";"
                + getDetailTextureChannel() + ";"
                + getLightmapTextureChannel() + ";"
                + (reflProbe != null) + ";"
                + (boxProjection) + ";"
                + (getLightmapTextureChannel() >= 0 ? texIdentifier(lightmap.index, configs) + ";" : "")
                + (reflProbe != null ? texIdentifier(probe.texture, configs) : "norefl") + ";"
                + texIdentifier(properties.albedoTexIndex, configs) + ";"
                + texIdentifier(properties.metallicOrSpecularTexIndex, configs) + ";"
                + texIdentifier(properties.normalTexIndex, configs) + ";"
                + texIdentifier(properties.detailAlbedoTexIndex, configs) + ";"
                + texIdentifier(properties.detailNormalTexIndex, configs) + ";"
                + (useEmission()) + ";"
                + (useEmission() ? texIdentifier(properties.emissionTexIndex, configs) : "") + ";"
        ;
    }

    /**
     * Maps a texture index to its channel configuration identifier; any index outside the array,
     * including -1 for no texture, yields "notex".
     */
    private String texIdentifier(int index, ChannelConfiguration[] configs) {

        if (index >= 0 && index < configs.length)
            return configs[index].identifier();
        else {
            // Negative indices mean no texture, so they are returned without logging.
            if (index > 0) { //index 0 is not reported
                Log.wtf("MATERIAL", "No channel config for index " + index);
            }
            return "notex";
        }
    }

    @Override
    public String calculateShaderConfiguration() {
        // Precomputed in the constructor, so the probe and configurations passed then decide the
        // result.
        return shaderConfig;
    }

    @Override
    public String calculateLightmapConfig() {
        // With index 1, scale 0.5, 0.5 and offset 0, 0.25 this gives "1 : 0.500000 ,0.500000 :
        // 0.000000, 0.250000"; a negative index gives only the number.
        if (lightmap.index >= 0) {
            return String.format("%d : %f ,%f : %f, %f",
                    lightmap.index, lightmap.scaleX, lightmap.scaleY, lightmap.offsetX, lightmap.offsetY);
        } else {
            return String.format("%d", lightmap.index);
        }
    }
}
