/*
 * Gives a mesh's secondary bounding sphere and the min and max corners of its bounding box.
 */
package io.dranedex.viewer.android.engine.sceneReading.templates;

import io.dranedex.viewer.android.engine.geometry.Point3D;

public interface BoundedMeshTemplate
{
    Point3D getSecondaryBoundingSphereCenter();
    float getSecondaryBoundingSphereRadius();
    Point3D getBoundingBoxMax();
    Point3D getBoundingBoxMin();
}
