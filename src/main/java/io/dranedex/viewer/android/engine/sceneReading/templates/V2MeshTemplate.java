/*
 * Describes a mesh whose render data is laid out in fixed-length blocks, sized by
 * calculateBlockLength from the vertex, normal, tangent and texture component types. The same
 * component types produce the data configuration string, which is built once and cached. The
 * material is not built in the constructor. assignMaterialParameters must run first, combining the
 * stored material properties, reflection probe, lightmap, reflection box and configuration into a
 * V2Material, and getMaterial returns null before that.
 */
package io.dranedex.viewer.android.engine.sceneReading.templates;

import io.dranedex.viewer.android.engine.entities.Lightmap;
import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.entities.optimization.textures.ChannelConfiguration;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.sceneReading.materials.MaterialProperties;
import io.dranedex.viewer.android.engine.sceneReading.materials.V2Material;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.MeshComponentType;

public class V2MeshTemplate extends MeshTemplateBase implements BoundedMeshTemplate
{
    /**
     * An identifier describing the layout of the render data, built lazily from the
     * identifiers of the vertex, normal, tangent and texture component types
     */
    private String dataConfiguration;

    protected V2Material material;

    protected MeshComponentType vertexType;
    protected MeshComponentType normalType;
    protected MeshComponentType tangentType;
    protected MeshComponentType[] textureTypes;

    protected Point3D secondaryBoundingSphereCenter;
    protected float secondaryBoundingSphereRadius;
    protected Point3D boundingBoxMin;
    protected Point3D boundingBoxMax;

    protected MaterialProperties materialProperties;
    protected ReflectionProbe reflectionProbe;

    /**
     * Length of one data block as passed to the constructor; it is not recomputed here.
     */
    protected int blockLength;

    @Override public Point3D getSecondaryBoundingSphereCenter() { return secondaryBoundingSphereCenter; }
    @Override public float getSecondaryBoundingSphereRadius() { return secondaryBoundingSphereRadius; }
    @Override public Point3D getBoundingBoxMin() { return boundingBoxMin; }
    @Override public Point3D getBoundingBoxMax() { return boundingBoxMax; }

    @Override public V2Material getMaterial() { return material; }

    /**
     * Nothing to release, since this template keeps no raw buffers of its own.
     */
    @Override public void recycleStoredData() {}

    @Override
    public String getDataConfiguration()
    {
        // Built on first call and reused afterwards, so later changes to the protected component
        // type fields are not reflected in it.
        if (dataConfiguration == null)
        {
            StringBuilder newConfig = new StringBuilder();
            // Throws if any component type is null, since each one is asked for its identifier.
            newConfig.append(vertexType.getIdentifier());
            newConfig.append(normalType.getIdentifier());
            newConfig.append(tangentType.getIdentifier());

            // Texture identifiers follow in array order; an empty array leaves only the vertex,
            // normal and tangent identifiers.
            for (MeshComponentType type : textureTypes)
                newConfig.append(type.getIdentifier());

            dataConfiguration = newConfig.toString();
        }

        return dataConfiguration;
    }

    public MeshComponentType getVertexType() { return vertexType; }
    public MeshComponentType getNormalType() { return normalType; }
    public MeshComponentType getTangentType() { return tangentType; }
    public MeshComponentType[] getTextureTypes() { return textureTypes; }
    public int getBlockLength() { return blockLength; }


    /**
     * Only stores the arguments; blockLength is taken as given and is not checked against
     * calculateBlockLength.
     */
    public V2MeshTemplate(MeshComponentType vertexType, MeshComponentType normalType, MeshComponentType tangentType,
                          MeshComponentType[] textureTypes, Point3D boundingSphereCenter, float boundingSphereRadius,
                          Point3D secondaryBoundingSphereCenter, float secondaryBoundingSphereRadius,
                          Point3D reflectionBoxMin, Point3D reflectionBoxMax, Point3D boundingBoxMin, Point3D boundingBoxMax,
                          Lightmap lightmap, MaterialProperties materialProperties, ReflectionProbe reflectionProbe,
                          int indexDataLength, int elementDataLength, int indexCount, int elementCount,
                          int blockLength)
    {
        super(indexDataLength, elementDataLength, indexCount, elementCount,
                boundingSphereCenter, boundingSphereRadius,
                reflectionBoxMin, reflectionBoxMax, lightmap);

        this.materialProperties = materialProperties;
        this.reflectionProbe = reflectionProbe;

        this.vertexType = vertexType;
        this.normalType = normalType;
        this.tangentType = tangentType;
        this.textureTypes = textureTypes;

        this.secondaryBoundingSphereCenter = secondaryBoundingSphereCenter;
        this.secondaryBoundingSphereRadius = secondaryBoundingSphereRadius;

        this.boundingBoxMin = boundingBoxMin;
        this.boundingBoxMax = boundingBoxMax;

        this.blockLength = blockLength;
    }

    public void assignMaterialParameters(ChannelConfiguration[] textureChannelConfigurations)
    {
        // The second texture set counts only if it exists and reports data; with zero or one
        // texture type the flag stays false.
        boolean hasTexture1Coordinates = false;
        if (textureTypes.length > 1)
            hasTexture1Coordinates = textureTypes[1].hasData();

        // Calling this again replaces the material with a new one, so earlier references keep the
        // old instance.
        material = new V2Material(materialProperties, reflectionProbe, lightmap, hasTexture1Coordinates,
                getDataConfiguration(), reflectionBoxMin, reflectionBoxMax, textureChannelConfigurations);
    }

    /**
     * calculates the amount of bytes a single block of data takes up
     */
    public static int calculateBlockLength(MeshComponentType vertexType, MeshComponentType normalType,
                                           MeshComponentType tangentType, MeshComponentType[] textureTypes)
    {
        // Worked example with sizes vertex 4, normal 1, tangent 1 and two texture sets of 2: 12,
        // then 3 padded to 4, then 4, then 4 and 4, giving 28 bytes.
        int currentBlockOffset = 0;
        //account for 3 coordinates and alignment
        currentBlockOffset += sizeAlignedTo4(vertexType.getSize() * 3);
        //account for 3 coordinates and alignment
        currentBlockOffset += sizeAlignedTo4(normalType.getSize() * 3);
        //account for 4 coordinates and alignment
        currentBlockOffset += sizeAlignedTo4(tangentType.getSize() * 4);
        //account for 2 coordinates for every texture coordinate set and alignment
        for (MeshComponentType textureType : textureTypes)
            currentBlockOffset += sizeAlignedTo4(textureType.getSize() * 2);

        return currentBlockOffset;
    }

    /**
     * Rounds up to the next multiple of 4 by adding 3 and clearing the two low bits: 5 becomes 8,
     * 8 stays 8, 0 stays 0.
     */
    public static int sizeAlignedTo4(int size)
    {
        return (size + 3) & (~3);
    }
}
