/*
 * Holds the drawable data taken from a mesh template: a bounding sphere, a reflection box given by
 * its min and max corners, and the render range pointing into the union's shared buffers. Values
 * are taken once at construction, and the class has no setters.
 */
package io.dranedex.viewer.android.engine.entities;

import io.dranedex.viewer.android.engine.entities.optimization.RenderRange;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.utils.exceptions.MeshHasNoRenderRangeException;

/**
 * Describes mesh(from unity) ready to be drawn. Immutable.
 */
public class Mesh {
    private Point3D boundingSphereCenter;
    private float boundingSphereRadius;
    private Point3D reflectionBoxMin;
    private Point3D reflectionBoxMax;
    private RenderRange renderRange;

    public Point3D getBoundingSphereCenter() {
        return boundingSphereCenter;
    }

    public float getBoundingSphereRadius() {
        return boundingSphereRadius;
    }

    public Point3D getReflectionBoxMin() {
        return reflectionBoxMin;
    }

    public Point3D getReflectionBoxMax() {
        return reflectionBoxMax;
    }

    public RenderRange getRenderRange() {
        return renderRange;
    }


    public Mesh(MeshTemplate template) throws Exception {

        // A mesh without a render range cannot be drawn, so construction fails with
        // MeshHasNoRenderRangeException before any field is set. The other template values are not
        // checked for null.
        if (template.getRenderRange() == null) throw new MeshHasNoRenderRangeException();

        this.boundingSphereCenter = template.getBoundingSphereCenter();
        this.boundingSphereRadius = template.getBoundingSphereRadius();
        this.reflectionBoxMin = template.getReflectionBoxMin();
        this.reflectionBoxMax = template.getReflectionBoxMax();
        this.renderRange = template.getRenderRange();

    }
}
