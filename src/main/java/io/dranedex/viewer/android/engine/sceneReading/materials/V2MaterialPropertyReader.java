/*
 * Decodes one material's properties from the V2 binary layout. Unlike the V0 reader, it reads the
 * linear-lighting flag from the stream for each material. Type, render mode, texture indices and
 * the detail UV set are unsigned LEB128 varints, and glossiness is always stored. Colours and
 * floats stay fixed-width. Conditional fields must be read in exactly this order, or every later
 * field is misaligned.
 */
package io.dranedex.viewer.android.engine.sceneReading.materials;

import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;

public class V2MaterialPropertyReader {

    public MaterialProperties readMaterial(ConvenientStreamReader reader) throws Exception {
        // This is the first field, so each material carries its own lighting mode.
        boolean useLinearLighting = reader.readBool();

        // LEB128 stores seven bits per byte, with the high bit marking continuation, so 300 takes
        // the bytes 0xAC 0x02 and values below 128 take a single byte.
        int materialType = reader.readUintLEB128();
        int renderType = reader.readUintLEB128();

        float cutoff;
        // Cutout rendering is the only mode that stores a cutoff.
        if (renderType == MaterialProperties.RenderType_Cutout) {
            cutoff = reader.readFloat32();
        } else {
            cutoff = 0;
        }

        float mainOffsetX = reader.readFloat32();
        float mainOffsetY = reader.readFloat32();
        float mainScaleX = reader.readFloat32();
        float mainScaleY = reader.readFloat32();

        float secondaryOffsetX = reader.readFloat32();
        float secondaryOffsetY = reader.readFloat32();
        float secondaryScaleX = reader.readFloat32();
        float secondaryScaleY = reader.readFloat32();

        int albedoColor = reader.readInt32();

        // Stored one-based with 0 for no texture, so a stored 0 becomes -1.
        int albedoTexIndex = reader.readUintLEB128() - 1;
        int metallicOrSpecularTexIndex = reader.readUintLEB128() - 1;

        // metallic / specular values are only stored when there is no texture for them
        float metallic;
        int specularColor;
        // Non-standard types store a specular colour and standard ones a metallic float; both are
        // absent when a texture supplies them.
        if (metallicOrSpecularTexIndex < 0) {
            if (materialType != MaterialProperties.Type_Standard) {
                specularColor = reader.readInt32();
                metallic = 0;
            } else {
                metallic = reader.readFloat32();
                specularColor = 0;
            }
        } else {
            metallic = 0;
            specularColor = 0;
        }

        // Unlike the V0 layout, glossiness is present even when a metallic/specular texture
        // exists.
        float glossiness = reader.readFloat32();

        int normalTexIndex = reader.readUintLEB128() - 1;
        // Optional scale and strength floats follow their indices only when the texture exists.
        float bumpScale = normalTexIndex >= 0 ? reader.readFloat32() : 0;

        int parallaxTexIndex = reader.readUintLEB128() - 1;
        float parallax = parallaxTexIndex >= 0 ? reader.readFloat32() : 0;

        int occlusionTexIndex = reader.readUintLEB128() - 1;
        float occlusionStrength = occlusionTexIndex >= 0 ? reader.readFloat32() : 0;

        int emissionColor = reader.readInt32();
        int emissionTexIndex = reader.readUintLEB128() - 1;
        int detailMaskTexIndex = reader.readUintLEB128() - 1;
        int detailAlbedoTexIndex = reader.readUintLEB128() - 1;
        int detailNormalTexIndex = reader.readUintLEB128() - 1;

        float detailNormalScale;
        if (detailNormalTexIndex >= 0) {
            detailNormalScale = reader.readFloat32();
        } else {
            detailNormalScale = 0;
        }

        int detailUvSet;
        // The UV set is stored only if a detail albedo or detail normal texture exists.
        if (detailAlbedoTexIndex < 0 && detailNormalTexIndex < 0) {
            detailUvSet = 0;
        } else {
            detailUvSet = reader.readUintLEB128();
        }

        return new MaterialProperties(materialType, renderType, cutoff, mainOffsetX, mainOffsetY, mainScaleX, mainScaleY, secondaryOffsetX, secondaryOffsetY, secondaryScaleX, secondaryScaleY,
                albedoColor, albedoTexIndex, metallicOrSpecularTexIndex, metallic, specularColor, glossiness,
                normalTexIndex, bumpScale, parallaxTexIndex, parallax, occlusionTexIndex, occlusionStrength,
                emissionColor, emissionTexIndex, detailMaskTexIndex, detailAlbedoTexIndex, detailNormalTexIndex,
                detailNormalScale, detailUvSet, useLinearLighting);
    }
}
