/*
 * Abstract base for a material: it holds the raw MaterialProperties, an optional reflection probe
 * and a data config string. The constructor turns packed ARGB colors into Point4D values and
 * widens the probe's box by the given bounds. Hashing and equality both use one description
 * string, built from the probe, the bounds, every property field, the lightmap config, the
 * texture1 flag and the data config, and cached on first use. Materials whose strings match
 * therefore collapse into one HashMap key when MeshArranger groups templates. Subclasses supply
 * the shader configuration, the lightmap texture index and the lightmap config.
 */
package io.dranedex.viewer.android.engine.sceneReading.materials;

import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.geometry.Point4D;

/**
 * Material info without texture and lightmap information
 */
public abstract class Material {
    protected MaterialProperties props;
    protected ReflectionProbe reflectionProbe;
    protected boolean hasTexture1BufferData;
    protected String dataConfig;
    /**
     * Built lazily by hashCode or equals and never rebuilt, so later changes to props do not
     * change an existing material's hash or equality.
     */
    private String desctriptionString;

    public Point4D albedoColor;
    public Point4D specularColor;
    public Point4D emissionColor;
    protected Point3D reflectionBoxMin;
    protected Point3D reflectionBoxMax;

    /**
     * Splits the int into bytes: bits 16–23 are red, 8–15 green, 0–7 blue and 24–31 alpha, each
     * scaled to 0..1. For example, 0x80FF4000 gives r=1.0, g≈0.251, b=0 and a≈0.502.
     */
    private static Point4D convertColor(int color, boolean isLinear) {
        double r = (color >> 16 & 255) / 255.0f;
        double g = (color >> 8 & 255) / 255.0f;
        double b = (color & 255) / 255.0f;

        // The shift sign-extends when the alpha byte is 128 or more, and the & 255 mask brings the
        // value back into 0..255.
        double a = (color >> 24 & 255) / 255.0f;

        if (isLinear) {
            // Only RGB is squared; alpha keeps its raw value. With the example above, g becomes
            // about 0.063.
            return new Point4D(Math.pow(r, 2.0), Math.pow(g, 2.0), Math.pow(b, 2.0), a);
        } else {
            return new Point4D(r, g, b, a);
        }
    }

    public abstract String calculateShaderConfiguration();

    /**
     * @param reflectionProbe        Reflection probe affecting the mesh
     * @param hasTexture1BufferData  is a second buffer texture present
     * @param dataConfig             indicator for texture, lightmap and texture1 buffer content
     * @param reflectionBoxMinBounds Min reflection box bounds
     * @param reflectionBoxMaxBounds Max reflection box bounds
     */
    public Material(MaterialProperties props, ReflectionProbe reflectionProbe, boolean hasTexture1BufferData, String dataConfig, Point3D reflectionBoxMinBounds, Point3D reflectionBoxMaxBounds) {
        this.props = props;
        this.reflectionProbe = reflectionProbe;
        this.hasTexture1BufferData = hasTexture1BufferData;
        this.dataConfig = dataConfig;

        // convert colors in case linear lighting is used
        this.albedoColor = convertColor(props.albedoColor, props.linearLighting);
        this.specularColor = convertColor(props.specularColor, props.linearLighting);
        this.emissionColor = convertColor(props.emissionColor, props.linearLighting);

        // The probe box is centred at center+position with half its size on each side, then grown
        // by min/max to enclose the given bounds. For example, size.X=4, center.X=1 and
        // position.X=10 give 9..13; with bounds 8 and 12 the result is min 8 and max 13. Both
        // bound points must be non-null when a probe is present.
        if (reflectionProbe != null) {
            // get min and max reflection box values
            reflectionBoxMin = new Point3D(
                    Math.min(-0.5 * reflectionProbe.size.X + reflectionProbe.center.X + reflectionProbe.position.X, reflectionBoxMinBounds.X),
                    Math.min(-0.5 * reflectionProbe.size.Y + reflectionProbe.center.Y + reflectionProbe.position.Y, reflectionBoxMinBounds.Y),
                    Math.min(-0.5 * reflectionProbe.size.Z + reflectionProbe.center.Z + reflectionProbe.position.Z, reflectionBoxMinBounds.Z));
            reflectionBoxMax = new Point3D(
                    Math.max(0.5 * reflectionProbe.size.X + reflectionProbe.center.X + reflectionProbe.position.X, reflectionBoxMaxBounds.X),
                    Math.max(0.5 * reflectionProbe.size.Y + reflectionProbe.center.Y + reflectionProbe.position.Y, reflectionBoxMaxBounds.Y),
                    Math.max(0.5 * reflectionProbe.size.Z + reflectionProbe.center.Z + reflectionProbe.position.Z, reflectionBoxMaxBounds.Z));
        } else {
            // With no probe, both corners come from the default Point3D constructor and the given
            // bounds are ignored.
            reflectionBoxMin = new Point3D();
            reflectionBoxMax = new Point3D();
        }
    }

    public boolean useEmission() {
        // The mask drops the alpha byte, so only a non-black RGB counts. Opaque black, 0xFF000000,
        // gives false.
        return (props.emissionColor & 0x00FFFFFF) > 0;
    }

    public boolean useEmissionTexture() {
        // An emission texture index alone is not enough; the emission color must also be
        // non-black.
        return useEmission() && props.emissionTexIndex >= 0;
    }

    public MaterialProperties getMaterialProperties() {
        return props;
    }

    public ReflectionProbe getReflectionProbe() {
        return reflectionProbe;
    }

    public boolean getIsTransparent() {
        return props.isTransparent();
    }

    /**
     * Get the index of texture coordinates to use for main texture, or -1 if this texture is not used.
     */
    public int getMainTextureChannel() {
        // If any main texture index is non-negative, or an emission texture is in use, the main
        // texture uses UV channel 0. Negative indices mean the map is absent.
        if (props.albedoTexIndex < 0 &&
                props.metallicOrSpecularTexIndex < 0 &&
                props.normalTexIndex < 0 &&
                props.heightTexIndex < 0 &&
                props.occlusionTexIndex < 0 &&
                props.detailMaskTexIndex < 0 &&
                !useEmissionTexture()) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Get the index of texture coordinates to use for detail maps, or -1 if no detail maps are used.
     */
    public int getDetailTextureChannel() {
        // Only the detail albedo and detail normal maps are checked here; the detail mask counts
        // toward the main channel instead.
        if (props.detailAlbedoTexIndex < 0 &&
                props.detailNormalTexIndex < 0) {
            return -1;
        } else {
            return props.detailUVIndex;
        }
    }

    /**
     * Get the index of texture coordinates to use for lightmap, or -1 if no lightmap is used.
     */
    public int getLightmapTextureChannel() {
        // Returns -1 without a lightmap. Otherwise it returns channel 1 when texture1 buffer data
        // exists, else channel 0, shared with the main texture.
        return this.getLightmapTextureIndex() < 0 ? -1 : hasTexture1BufferData ? 1 : 0;
    }

    public abstract int getLightmapTextureIndex();

    public abstract String calculateLightmapConfig();

    /**
     * Gets the minimal reflection box bounds
     *
     * @return min reflection box bound point
     */
    public Point3D getReflectionBoxMin() {
        return reflectionBoxMin;
    }

    /**
     * Gets the maximum reflection box bounds
     *
     * @return max reflection box bound point
     */
    public Point3D getReflectionBoxMax() {
        return reflectionBoxMax;
    }

    /**
     * Data configuration
     *
     * @return data configuration
     */
    public String getDataConfig() {
        return dataConfig;
    }

    public String getDescriptionString() {
        StringBuilder sb = new StringBuilder();
        // reflection probe
        if (reflectionProbe != null) {
            sb.append(reflectionProbe.index);
            sb.append(reflectionBoxMin.X + ":" + reflectionBoxMin.Y + ":" + reflectionBoxMin.Z + ":" + reflectionBoxMax.X + ":" + reflectionBoxMax.Y + ":" + reflectionBoxMax.Z);
        }
        // Every MaterialProperties field is appended, separated by ';'. A new property field must
        // be added here too, or materials that differ only in that field compare equal and are
        // merged into one mesh union.
        return sb
                .append(props.type + ";")
                .append(props.renderType + ";")
                .append(props.cutout + ";")
                .append(props.linearLighting + ";")
                // main transform
                .append(props.mainOffsetX + ";")
                .append(props.mainOffsetY + ";")
                .append(props.mainScaleX + ";")
                .append(props.mainScaleY + ";")
                // secondary transform
                .append(props.secondaryOffsetX + ";")
                .append(props.secondaryOffsetY + ";")
                .append(props.secondaryScaleX + ";")
                .append(props.secondaryScaleY + ";")
                // colors
                .append(props.albedoColor + ";")
                // texture indizes
                .append(props.albedoTexIndex + ";")
                .append(props.metallicOrSpecularTexIndex + ";")
                .append(props.metallic + ";")
                .append(props.specularColor + ";")
                .append(props.smoothness + ";")

                .append(props.normalTexIndex + ";")
                .append(props.normalScale + ";")

                .append(props.heightTexIndex + ";")
                .append(props.heightScale + ";")

                .append(props.occlusionTexIndex + ";")
                .append(props.occlusionStrength + ";")

                .append(props.emissionColor + ";")
                .append(props.emissionTexIndex + ";")

                .append(props.detailMaskTexIndex + ";")
                .append(props.detailAlbedoTexIndex + ";")
                .append(props.detailNormalTexIndex + ";")
                .append(props.detailNormalScale + ";")
                .append(props.detailUVIndex + ";")
                .append(calculateLightmapConfig() + ";")
                .append(hasTexture1BufferData + ";")
                .append(dataConfig).toString();
    }

    @Override
    public int hashCode() {
        if (desctriptionString == null) {
            desctriptionString = getDescriptionString();
        }

        return desctriptionString.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Fills the cache on both sides before comparing. A non-Material argument falls through to
        // Object identity, which gives false.
        if (o instanceof Material) {
            Material other = (Material) o;
            // description strings are cached lazily
            if (desctriptionString == null) {
                desctriptionString = getDescriptionString();
            }
            if (other.desctriptionString == null) {
                other.desctriptionString = other.getDescriptionString();
            }
            return desctriptionString.equals(other.desctriptionString);
        }
        return super.equals(o);
    }
}
