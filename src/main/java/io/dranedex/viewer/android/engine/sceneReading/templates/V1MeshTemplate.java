/*
 * Adds a secondary bounding sphere and bounding box corners to the mesh data handled by
 * V0MeshTemplate, so the mesh can be used through BoundedMeshTemplate. The constructor forwards
 * the buffers, material index, primary sphere, reflection box, reflection probe property and
 * lightmap to the parent, then stores the extra bounds.
 */
package io.dranedex.viewer.android.engine.sceneReading.templates;

import io.dranedex.viewer.android.engine.entities.Lightmap;
import io.dranedex.viewer.android.engine.entities.ReflectionProbeProperty;
import io.dranedex.viewer.android.engine.geometry.Point3D;

import java.nio.ByteBuffer;

public class V1MeshTemplate extends V0MeshTemplate implements BoundedMeshTemplate
{
    private Point3D secondaryBoundingSphereCenter;
    private float secondaryBoundingSphereRadius;
    private Point3D boundingBoxMin;
    private Point3D boundingBoxMax;

    @Override public Point3D getSecondaryBoundingSphereCenter() { return secondaryBoundingSphereCenter; }
    @Override public float getSecondaryBoundingSphereRadius() { return secondaryBoundingSphereRadius; }
    @Override public Point3D getBoundingBoxMin() { return boundingBoxMin; }
    @Override public Point3D getBoundingBoxMax() { return boundingBoxMax; }


    public V1MeshTemplate(ByteBuffer indexData, ByteBuffer vertexData, ByteBuffer normalData,
                          ByteBuffer tangentData,
                          ByteBuffer texture0Data, ByteBuffer texture1Data,
                          int materialIndex,
                          Point3D boundingSphereCenter, float boundingSphereRadius,
                          Point3D secondaryBoundingSphereCenter, float secondaryBoundingSphereRadius,
                          Point3D reflectionBoxCenter, Point3D reflectionBoxExtents, Point3D boundingBoxMin, Point3D boundingBoxMax,
                          ReflectionProbeProperty reflectionProbeProperty, Lightmap lightmap)
    {
        // The reflection box reaches the parent as a center and extents, unlike the min and max
        // corners taken by the V2 template.
        super(indexData, vertexData, normalData, tangentData, texture0Data, texture1Data, materialIndex,
                boundingSphereCenter, boundingSphereRadius,
                reflectionBoxCenter, reflectionBoxExtents,
                reflectionProbeProperty, lightmap);
        // The extra bounds are stored as given, with no check that the secondary sphere or box
        // agrees with the primary sphere.
        this.secondaryBoundingSphereCenter = secondaryBoundingSphereCenter;
        this.secondaryBoundingSphereRadius = secondaryBoundingSphereRadius;
        this.boundingBoxMin = boundingBoxMin;
        this.boundingBoxMax = boundingBoxMax;
    }
}
