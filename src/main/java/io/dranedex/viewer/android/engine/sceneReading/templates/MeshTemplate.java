/*
 * Describes one mesh before rendering: its data layout, material, index and element sizes and
 * counts, bounding and reflection volumes, and lightmap. A mesh union is attached later through
 * assignUnion, and the adopter union and render range getters return what that call stored.
 */
package io.dranedex.viewer.android.engine.sceneReading.templates;

import io.dranedex.viewer.android.engine.entities.Lightmap;
import io.dranedex.viewer.android.engine.entities.optimization.RenderRange;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.sceneReading.materials.Material;

public interface MeshTemplate
{
    String getDataConfiguration();
    boolean getHasTexture1Coordinates();
    Material getMaterial();

    int getIndexDataLength();
    int getElementDataLength();

    int getIndexCount();
    int getElementCount();

    Point3D getBoundingSphereCenter();
    float getBoundingSphereRadius();
    Point3D getReflectionBoxMin();
    Point3D getReflectionBoxMax();

    /**
     * Stores the union that adopted this mesh and the mesh's slice of the union's combined data.
     */
    void assignUnion(MeshUnionTemplate union, RenderRange range);
    MeshUnionTemplate getAdopterUnion();
    RenderRange getRenderRange();

    Lightmap getLightmap();

    void recycleStoredData();
}
