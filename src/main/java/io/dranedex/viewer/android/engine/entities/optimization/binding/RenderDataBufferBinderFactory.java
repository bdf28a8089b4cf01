/*
 * Creates a binder for a union of meshes placed at given index and element offsets, and reports
 * the offsets just past its data so the next binder can be placed right after it.
 */
package io.dranedex.viewer.android.engine.entities.optimization.binding;

import io.dranedex.viewer.android.engine.entities.optimization.RenderDataBuffer;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshUnionTemplate;

public interface RenderDataBufferBinderFactory {

    RenderDataBufferBinderFactory.BinderTuple createBinder(MeshUnionTemplate meshUnionTemplate, RenderDataBuffer dataBuffer, int indexDataOffset, int elementDataOffset) throws Exception;

    /**
     * Result of createBinder: the binder plus the next free index and element offsets, which a
     * caller can pass into the following createBinder call to pack binders end to end.
     */
    class BinderTuple {
        RenderDataBufferBinder binder;
        int indexOffset;
        int elementOffset;

        public RenderDataBufferBinder getBinder() {
            return binder;
        }

        public int getIndexOffset() {
            return indexOffset;
        }

        public int getElementOffset() {
            return elementOffset;
        }

        public BinderTuple(RenderDataBufferBinder binder, int indexOffset, int elementOffset) {
            this.binder = binder;
            this.indexOffset = indexOffset;
            this.elementOffset = elementOffset;
        }
    }

}
