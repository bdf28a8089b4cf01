/*
 * Builds a union from mesh templates that share a material. The constructor totals their data
 * lengths, then walks them in array order and hands each one a render range that starts where the
 * previous one ended. The mesh and template-index arrays are kept as given, not copied. A buffer
 * binder is attached afterwards through assignBinder.
 */
package io.dranedex.viewer.android.engine.sceneReading.templates;

import io.dranedex.viewer.android.engine.entities.optimization.RenderRange;
import io.dranedex.viewer.android.engine.entities.optimization.binding.RenderDataBufferBinder;
import io.dranedex.viewer.android.engine.sceneReading.materials.Material;

/**
 * groups mesh templates sharing a material and assigns each one its render range within the union
 */
public class MeshUnionTemplate
{
    private int cumulativeIndexDataLength;
    private int cumulativeElementDataLength;

    private Material material;

    private MeshTemplate[] adoptedMeshes;
    private Integer[] adoptedTemplateIndexes;

    private RenderDataBufferBinder binder;

    public int getCumulativeIndexDataLength() { return cumulativeIndexDataLength; }
    public int getCumulativeElementDataLength() { return cumulativeElementDataLength; }
    public Material getMaterial() { return material; }
    public MeshTemplate[] getAdoptedMeshes() { return adoptedMeshes; }
    public Integer[] getAdoptedTemplateIndexes() { return adoptedTemplateIndexes; }
    public RenderDataBufferBinder getBinder() { return binder; }

    public MeshUnionTemplate(Material material, MeshTemplate[] adoptedMeshes, Integer[] adoptedTemplateIndexes)
    {
        int cumulativeIndexDataLength = 0;
        int cumulativeElementDataLength = 0;

        // Sums the per-mesh data lengths; an empty array leaves both totals at zero and assigns no
        // ranges.
        for (MeshTemplate template : adoptedMeshes)
        {
            cumulativeIndexDataLength += template.getIndexDataLength();
            cumulativeElementDataLength += template.getElementDataLength();
        }

        this.cumulativeIndexDataLength = cumulativeIndexDataLength *2;
        this.cumulativeElementDataLength = cumulativeElementDataLength;

        this.adoptedMeshes = adoptedMeshes;
        this.adoptedTemplateIndexes = adoptedTemplateIndexes;

        this.material = material;

        int indexOffset = 0;
        int elementOffset = 0;

        // Offsets accumulate from counts, not data lengths: with index counts 6 and 9, the first
        // mesh gets indexes 0 to 6 and the second 6 to 15, and elements follow the same pattern.
        for (MeshTemplate template : adoptedMeshes)
        {
            int nextIndexOffset = indexOffset + template.getIndexCount();
            int nextElementOffset = elementOffset + template.getElementCount();

            // This union is passed to each mesh before the constructor returns and before any
            // binder is assigned.
            template.assignUnion(this, new RenderRange(indexOffset, nextIndexOffset, elementOffset, nextElementOffset));

            indexOffset = nextIndexOffset;
            elementOffset = nextElementOffset;
        }
    }

    /**
     * getBinder returns null until this is called.
     */
    public void assignBinder(RenderDataBufferBinder binder)
    {
        this.binder = binder;
    }

}
