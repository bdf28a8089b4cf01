/*
 * Mutable, public-field record of a material's raw settings, filled positionally by the
 * constructor. Material reads it for colors, texture channels and its description string.
 * isTransparent and usesReflection compare the int fields against the int constants at the end of
 * the class. The two adjust methods rewrite a texture transform in place so that it can be applied
 * to lightmap UVs. clone makes an independent copy, since every field is a primitive.
 */
package io.dranedex.viewer.android.engine.sceneReading.materials;

import io.dranedex.viewer.android.engine.entities.Lightmap;

public class MaterialProperties {

    public int type;
    public int renderType;
    public float cutout;
    public float mainOffsetX, mainOffsetY, mainScaleX, mainScaleY;
    public float secondaryOffsetX, secondaryOffsetY, secondaryScaleX, secondaryScaleY;
    public int albedoColor;
    public int albedoTexIndex;
    public int metallicOrSpecularTexIndex;
    public float metallic;
    public int specularColor;
    public float smoothness;
    public int normalTexIndex;
    public float normalScale;
    public int heightTexIndex;
    public float heightScale;
    public int occlusionTexIndex;
    public float occlusionStrength;
    public int emissionColor;
    public int emissionTexIndex;
    public int detailMaskTexIndex;
    public int detailAlbedoTexIndex;
    public int detailNormalTexIndex;
    public float detailNormalScale;
    public int detailUVIndex;
    public boolean linearLighting;

    public MaterialProperties(
            int type, int renderType, float cutout,
            float mainOffsetX, float mainOffsetY, float mainScaleX, float mainScaleY,
            float secondaryOffsetX, float secondaryOffsetY, float secondaryScaleX, float secondaryScaleY,
            int albedoColor, int albedoTexIndex, int metallicOrSpecularTexIndex, float metallic, int specularColor, float smoothness,
            int normalTexIndex, float normalScale,
            int heightTexIndex, float heightScale,
            int occlusionTexIndex, float occlusionStrength,
            int emissionColor, int emissionTexIndex,
            int detailMaskTexIndex, int detailAlbedoTexIndex, int detailNormalTexIndex, float detailNormalScale, int detailUVIndex,
            boolean linearLighting
    ) {
        this.type = type;
        this.renderType = renderType;
        this.cutout = cutout;

        // transform
        this.mainOffsetX = mainOffsetX;
        this.mainOffsetY = mainOffsetY;
        this.mainScaleX = mainScaleX;
        this.mainScaleY = mainScaleY;

        this.secondaryOffsetX = secondaryOffsetX;
        this.secondaryOffsetY = secondaryOffsetY;
        this.secondaryScaleX = secondaryScaleX;
        this.secondaryScaleY = secondaryScaleY;

        this.albedoColor = albedoColor;
        this.albedoTexIndex = albedoTexIndex;

        this.metallicOrSpecularTexIndex = metallicOrSpecularTexIndex;
        this.metallic = metallic;

        this.specularColor = specularColor;
        this.smoothness = smoothness;

        this.normalTexIndex = normalTexIndex;
        this.normalScale = normalScale;

        this.heightTexIndex = heightTexIndex;
        this.heightScale = heightScale;

        this.occlusionTexIndex = occlusionTexIndex;
        this.occlusionStrength = occlusionStrength;

        this.emissionColor = emissionColor;
        this.emissionTexIndex = emissionTexIndex;

        this.detailMaskTexIndex = detailMaskTexIndex;
        this.detailAlbedoTexIndex = detailAlbedoTexIndex;
        this.detailNormalTexIndex = detailNormalTexIndex;
        this.detailNormalScale = detailNormalScale;
        this.detailUVIndex = detailUVIndex;
        this.linearLighting = linearLighting;
    }

    /**
     * Does the material use reflection
     *
     * @return using reflection
     */
    public boolean usesReflection() {
        // True for the Standard type, or when there is a metallic/specular texture, positive
        // smoothness or a non-black specular RGB (alpha is masked off). A Standard_Specular
        // material with no texture, smoothness 0 and specular 0xFF000000 gives false.
        return this.type == Type_Standard ||
                this.metallicOrSpecularTexIndex >= 0 ||
                this.smoothness > 0 ||
                (this.specularColor & 0x00FFFFFF) > 0;
    }

    public boolean isTransparent() {
        // Fade and Transparent count as transparent; Opaque and Cutout do not. MeshArranger uses
        // this to sort opaque unions before transparent ones.
        return this.renderType == RenderType_Fade || this.renderType == RenderType_Transparent;
    }

    /**
     * Adjust main texture transform with lightmap scale and offset
     *
     * @param lightmap Lightmap
     */
    public void adjustMainTransform(Lightmap lightmap) {
        // Solving lightmapUV = uv*scaleL + offsetL for uv and putting it into uv*scale + offset
        // gives scale/scaleL and offset - offsetL*scale/scaleL. For example, scale 2, offset 0,
        // lightmap scale 0.5 and offset 0.25 give offset -1 and scale 4. The offsets must be
        // updated before the scales are divided, because they use the old scale. A zero lightmap
        // scale gives Infinity or NaN.
        this.mainOffsetX -= lightmap.offsetX * this.mainScaleX / lightmap.scaleX;
        this.mainOffsetY -= lightmap.offsetY * this.mainScaleY / lightmap.scaleY;
        this.mainScaleX /= lightmap.scaleX;
        this.mainScaleY /= lightmap.scaleY;
    }

    /**
     * Adjust detail map texture transform with lightmap scale and offset
     *
     * @param lightmap Lightmap
     */
    public void adjustSecondaryTransform(Lightmap lightmap) {
        // Same rewrite as adjustMainTransform, applied to the detail map transform.
        this.secondaryOffsetX -= lightmap.offsetX * this.secondaryScaleX / lightmap.scaleX;
        this.secondaryOffsetY -= lightmap.offsetY * this.secondaryScaleY / lightmap.scaleY;
        this.secondaryScaleX /= lightmap.scaleX;
        this.secondaryScaleY /= lightmap.scaleY;
    }

    @Override
    public MaterialProperties clone() {
        // The argument order must match the constructor exactly, because many adjacent parameters
        // share a type and a swap would still compile.
        return new MaterialProperties(
                this.type,
                this.renderType,
                this.cutout,
                this.mainOffsetX, this.mainOffsetY, this.mainScaleX, this.mainScaleY,
                this.secondaryOffsetX, this.secondaryOffsetY, this.secondaryScaleX, this.secondaryScaleY,
                this.albedoColor,
                this.albedoTexIndex,
                this.metallicOrSpecularTexIndex,
                this.metallic, this.specularColor,
                this.smoothness,
                this.normalTexIndex,
                this.normalScale,
                this.heightTexIndex,
                this.heightScale,
                this.occlusionTexIndex,
                this.occlusionStrength,
                this.emissionColor,
                this.emissionTexIndex,
                this.detailMaskTexIndex,
                this.detailAlbedoTexIndex,
                this.detailNormalTexIndex,
                this.detailNormalScale,
                this.detailUVIndex,
                this.linearLighting
        );
    }

    /**
     * The enum values mirror the int constants below.
     */
    public enum Type {
        /**
         * The numbers here must stay equal to the Type_ and RenderType_ int constants, which are
         * what the stored fields are compared against.
         */
        Standard(0),
        Standard_Specular(1);

        public final int value;

        Type(int type) {
            this.value = type;
        }
    }

    public enum RenderType {
        Opaque(0),
        Cutout(1),
        Fade(2),
        Transparent(3);

        public final int value;

        RenderType(int type) {
            this.value = type;
        }
    }

    /**
     * The stored type and renderType fields are plain ints and are checked against these
     * constants, not against the enums.
     */
    public static final int Type_Standard = 0;
    public static final int Type_Standard_Specular = 1;

    public static final int RenderType_Opaque = 0;
    public static final int RenderType_Cutout = 1;
    public static final int RenderType_Fade = 2;
    public static final int RenderType_Transparent = 3;
}
