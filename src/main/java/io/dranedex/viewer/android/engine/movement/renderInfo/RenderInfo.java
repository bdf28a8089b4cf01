/*
 * Bundles the result of RenderInfoProvider.getRenderInfo: a position matrix, the view position,
 * the set of integers to render, a flag to override the head matrix, and an optional near clip
 * distance.
 */
package io.dranedex.viewer.android.engine.movement.renderInfo;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.geometry.Point3D;

import java.util.SortedSet;

public class RenderInfo {
    public Matrix4x4 positionMatrix;
    public Point3D viewPosition;
    public SortedSet<Integer> renderSet;
    public boolean overrideHeadMatrix;
    /**
     * Boxed so that it can be null; the four-argument constructor leaves it null.
     */
    public Float nearClipDistance;

    public RenderInfo(Matrix4x4 positionMatrix, Point3D viewPosition, SortedSet<Integer> renderSet, boolean overrideHeadMatrix) {
        this.positionMatrix = positionMatrix;
        this.viewPosition = viewPosition;
        this.renderSet = renderSet;
        this.overrideHeadMatrix = overrideHeadMatrix;
    }

    public RenderInfo(Matrix4x4 p_positionMatrix, Point3D p_viewPosition, SortedSet<Integer> p_renderSet, boolean p_overrideHeadMatrix, Float p_nearClipDistance) {
        positionMatrix = p_positionMatrix;
        viewPosition = p_viewPosition;
        renderSet = p_renderSet;
        overrideHeadMatrix = p_overrideHeadMatrix;
        nearClipDistance = p_nearClipDistance;
    }
}
