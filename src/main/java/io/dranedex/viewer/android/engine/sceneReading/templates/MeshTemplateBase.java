/*
 * Holds the size, count, bounds, reflection box and lightmap data shared by mesh templates, set
 * once in the constructor and returned by plain getters. Subclasses supply getMaterial and
 * recycleStoredData and are expected to override the data configuration and second texture
 * coordinate checks, whose base versions only log and return defaults. The union and render range
 * start null and are filled by assignUnion, which MeshUnionTemplate calls while building itself.
 */
package io.dranedex.viewer.android.engine.sceneReading.templates;

import android.util.Log;

import io.dranedex.viewer.android.engine.entities.Lightmap;
import io.dranedex.viewer.android.engine.entities.optimization.RenderRange;
import io.dranedex.viewer.android.engine.geometry.Point3D;

public abstract class MeshTemplateBase implements MeshTemplate
{
    protected int indexDataLength;
    protected int elementDataLength;
    protected int indexCount;
    protected int elementCount;

    protected Point3D boundingSphereCenter;
    protected float boundingSphereRadius;
    protected Point3D reflectionBoxMin;
    protected Point3D reflectionBoxMax;
    protected Lightmap lightmap;

    protected MeshUnionTemplate adopterUnion;
    protected RenderRange renderRange;

    @Override
    public String getDataConfiguration()
    {
        // Fallback for subclasses that do not override it: logs at the assert level and returns an
        // empty configuration.
        Log.wtf("MeshTemplateBase", "getDataConfiguration should be overridden by subclasses");
        return "";
    }

    @Override
    public boolean getHasTexture1Coordinates()
    {
        // Same fallback pattern: logs and reports no second texture coordinate set.
        Log.wtf("MeshTemplateBase", "getHasTexture1Coordinates should be overridden by subclasses");
        return false;
    }

    @Override
    public int getIndexDataLength() { return indexDataLength; }

    @Override
    public int getElementDataLength() { return elementDataLength; }

    @Override
    public int getIndexCount() { return indexCount; }

    @Override
    public int getElementCount() { return elementCount; }

    @Override
    public Point3D getBoundingSphereCenter() { return boundingSphereCenter; }

    @Override
    public float getBoundingSphereRadius() { return boundingSphereRadius; }

    @Override
    public Point3D getReflectionBoxMin() { return reflectionBoxMin; }

    @Override
    public Point3D getReflectionBoxMax() { return reflectionBoxMax; }

    @Override
    public MeshUnionTemplate getAdopterUnion() { return adopterUnion; }

    @Override
    public RenderRange getRenderRange() { return renderRange; }

    @Override
    public Lightmap getLightmap() { return lightmap; }

    /**
     * Only stores the arguments; nothing is validated, so null points or negative counts pass
     * through unchanged.
     */
    public MeshTemplateBase(int indexDataLength, int elementDataLength,
                            int indexCount, int elementCount,
                            Point3D boundingSphereCenter, float boundingSphereRadius,
                            Point3D reflectionBoxMin, Point3D reflectionBoxMax, Lightmap lightmap)
    {
        this.indexDataLength = indexDataLength;
        this.elementDataLength = elementDataLength;
        this.indexCount = indexCount;
        this.elementCount = elementCount;

        this.boundingSphereCenter = boundingSphereCenter;
        this.boundingSphereRadius = boundingSphereRadius;
        this.reflectionBoxMin = reflectionBoxMin;
        this.reflectionBoxMax = reflectionBoxMax;
        this.lightmap = lightmap;
    }

    @Override
    public void assignUnion(MeshUnionTemplate union, RenderRange range)
    {
        // Overwrites any earlier assignment, so a mesh adopted by a second union keeps only the
        // last union and range.
        adopterUnion = union;
        renderRange = range;
    }
}
