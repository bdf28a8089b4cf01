/*
 * Groups meshes sharing one material and one buffer binder so their visible parts can be drawn
 * together. Each frame, scheduleForDraw clears the collected ranges, addRangeToDraw is called for
 * each visible mesh, and draw hands the ranges, the shader and the binder to the binder's data
 * buffer. A shader must be assigned to the public field before draw is called.
 */
package io.dranedex.viewer.android.engine.entities.optimization;

import io.dranedex.viewer.android.engine.entities.optimization.binding.RenderDataBufferBinder;
import io.dranedex.viewer.android.engine.entities.optimization.exception.UnionWasNotAssignedShaderException;
import io.dranedex.viewer.android.engine.sceneReading.materials.Material;
import io.dranedex.viewer.android.engine.sceneReading.shaders.UnityShader;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshUnionTemplate;
import io.dranedex.viewer.android.engine.utils.exceptions.UnionHasNoBinderException;

import java.util.ArrayList;

public class MeshUnion {
    /**
     * This is the largest index gap between consecutive ranges that merging still bridges, so
     * indices inside such a gap are drawn as well.
     */
    private static int MAX_GAP_TO_IGNORE = 3000;

    private Material material;
    public UnityShader shader;
    private RenderDataBufferBinder binder;
    private ArrayList<RenderRange> currentRenderRanges;

    private boolean scheduledForDraw = false;

    public Material getMaterial() {
        return material;
    }

    public boolean getScheduledForDraw() {
        return scheduledForDraw;
    }

    public RenderDataBuffer getRenderDataBuffer() {
        return binder.getDataBuffer();
    }

    public int getRangesCount() {
        return currentRenderRanges.size();
    }


    public MeshUnion(MeshUnionTemplate template, int indexLimit, int elementLimit) throws Exception {
        // A null template is reported as UnionHasNoBinderException.
        if (template == null)
            throw new UnionHasNoBinderException();

        this.indexLimit = indexLimit;
        this.elementLimit = elementLimit;

        binder = template.getBinder();
        material = template.getMaterial();
        currentRenderRanges = new ArrayList<>();
    }

    public RenderDataBuffer draw(boolean bindBuffers) throws Exception {
        // Until the shader field is set, every draw fails.
        if (shader == null) throw new UnionWasNotAssignedShaderException();
        binder.getDataBuffer().draw(currentRenderRanges, shader, binder, bindBuffers);
        return binder.getDataBuffer();
    }

    public void removeFromDrawSchedule() {
        scheduledForDraw = false;
    }

    /**
     * Clearing first ensures ranges collected in an earlier frame are never drawn again.
     */
    public void scheduleForDraw() {
        removeAllRenderRanges();
        scheduledForDraw = true;
    }


    private void removeAllRenderRanges() {
        currentRenderRanges.clear();
    }

    private int indexLimit, elementLimit;


    public void addRangeToDraw(RenderRange range) {
        int size = currentRenderRanges.size();
        if (size > 0) {
            RenderRange lastRange = currentRenderRanges.get(size - 1);
            // Merging extends the last range when three conditions hold: the gap is under
            // MAX_GAP_TO_IGNORE, the merged index span stays below indexLimit, and the element
            // span stays within elementLimit. For example, last range 0..600 and new range
            // 900..1200 become 0..1200. Only the last range is compared, so merging relies on
            // ranges arriving in ascending order. Otherwise a clone is appended, so later merges
            // never change the mesh's own range.
            if (lastRange.getEndIndex() + MAX_GAP_TO_IGNORE > range.getStartIndex() &&
                    range.getEndIndex() - lastRange.getStartIndex() < indexLimit &&
                    range.getEndElement() - lastRange.getStartElement() <= elementLimit)
                lastRange.mergeUpperBound(range);
            else
                currentRenderRanges.add(range.clone());
        } else
            currentRenderRanges.add(range.clone());
    }

    public void recycle() {
        binder.recycleBuffer();
    }
}
