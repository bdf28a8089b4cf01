package io.dranedex.viewer.android.engine.sceneReading.templates;

import io.dranedex.viewer.android.engine.entities.Lightmap;
import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.entities.ReflectionProbeProperty;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.sceneReading.materials.MaterialProperties;
import io.dranedex.viewer.android.engine.sceneReading.materials.V0Material;

import java.nio.ByteBuffer;

/**
 * Holds one V0/V1 mesh as separate attribute buffers: uint16 indexes, 12-byte positions and
 * normals, 16-byte tangents, 8-byte texture coordinates. A missing attribute is an empty buffer.
 * The reflection box is given as centre and extents and kept as min/max.
 */
public class V0MeshTemplate extends MeshTemplateBase
{
    private ByteBuffer indexData;
    private ByteBuffer vertexData;
    private ByteBuffer normalData;
    private ByteBuffer tangentData;
    private ByteBuffer texture0Data;
    private ByteBuffer texture1Data;

    private int materialIndex;
    private ReflectionProbeProperty reflectionProbeProperty;
    private boolean hasTexture1Coordinates;
    private String dataConfiguration;

    /**
     * Null until assignMaterialParameters runs.
     */
    protected V0Material material;

    public ByteBuffer getIndexData() { return indexData; }
    public ByteBuffer getVertexData() { return vertexData; }
    public ByteBuffer getNormalData() { return normalData; }
    public ByteBuffer getTangentData() { return tangentData; }
    public ByteBuffer getTexture0Data() { return texture0Data; }
    public ByteBuffer getTexture1Data() { return texture1Data; }
    public int getMaterialIndex() { return materialIndex; }

    @Override public V0Material getMaterial() { return material; }
    @Override public boolean getHasTexture1Coordinates() { return hasTexture1Coordinates; }
    @Override public String getDataConfiguration() { return dataConfiguration; }

    /**
     * The data is in the GPU buffers once loaded, so the template lets go of it.
     */
    @Override
    public void recycleStoredData()
    {
        indexData = vertexData = normalData = tangentData = texture0Data = texture1Data = null;
    }

    /**
     * Index data length is the bytes of uint16 indexes (the binders double it for the 4-byte
     * indexes they upload); element data length is the byte sum of the attribute buffers.
     */
    public V0MeshTemplate(ByteBuffer indexData, ByteBuffer vertexData, ByteBuffer normalData, ByteBuffer tangentData,
                          ByteBuffer texture0Data, ByteBuffer texture1Data, int materialIndex,
                          Point3D boundingSphereCenter, float boundingSphereRadius,
                          Point3D reflectionBoxCenter, Point3D reflectionBoxExtents,
                          ReflectionProbeProperty reflectionProbeProperty, Lightmap lightmap)
    {
        super(indexData.capacity(),
                vertexData.capacity() + normalData.capacity() + tangentData.capacity()
                        + texture0Data.capacity() + texture1Data.capacity(),
                indexData.capacity() / 2, vertexData.capacity() / 12,
                boundingSphereCenter, boundingSphereRadius,
                reflectionBoxCenter.Sub(reflectionBoxExtents), reflectionBoxCenter.Add(reflectionBoxExtents),
                lightmap);

        this.indexData = indexData;
        this.vertexData = vertexData;
        this.normalData = normalData;
        this.tangentData = tangentData;
        this.texture0Data = texture0Data;
        this.texture1Data = texture1Data;
        this.materialIndex = materialIndex;
        this.reflectionProbeProperty = reflectionProbeProperty;

        // Meshes are only grouped into a union when they carry the same attributes.
        hasTexture1Coordinates = texture1Data.capacity() > 0;
        dataConfiguration = "V0" + (normalData.capacity() > 0 ? "N" : "") + (tangentData.capacity() > 0 ? "T" : "")
                + (texture0Data.capacity() > 0 ? "U" : "") + (hasTexture1Coordinates ? "L" : "");
    }

    /**
     * The properties are cloned, since V0Material adjusts them for this mesh's lightmap and the
     * reader shares one object among the meshes of a material.
     */
    public void assignMaterialParameters(MaterialProperties properties, ReflectionProbe[] reflectionProbes, Integer[] lightmaps)
    {
        ReflectionProbe probe = null;
        if (reflectionProbeProperty != null)
            probe = reflectionProbes[reflectionProbeProperty.Index];

        material = new V0Material(properties.clone(), probe, lightmap, lightmaps, hasTexture1Coordinates,
                dataConfiguration, reflectionBoxMin, reflectionBoxMax);
    }
}
