package io.dranedex.viewer.android.engine.sceneReading.arrangement;

import io.dranedex.viewer.android.engine.entities.optimization.RenderDataBuffer;
import io.dranedex.viewer.android.engine.entities.optimization.binding.RenderDataBufferBinderFactory;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshUnionTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Packs mesh union templates into render data buffers. Each data config gets its own buffers,
 * filled in input order up to the index and element size limits.
 */
public class RenderDataBufferArranger {

    private int indexBufferSizeLimit;
    private int elementBufferSizeLimit;
    private RenderDataBufferBinderFactory binderFactory;

    public RenderDataBufferArranger(int indexBufferSizeLimit, int elementBufferSizeLimit, RenderDataBufferBinderFactory binderFactory) {
        this.indexBufferSizeLimit = indexBufferSizeLimit;
        this.elementBufferSizeLimit = elementBufferSizeLimit;
        this.binderFactory = binderFactory;
    }

    /**
     * Arrange mesh union templates to render data buffers
     *
     * @param meshUnionTemplates Mesh union templates to arrange
     */
    public void arrangeUnionTemplatesAndCreateBuffers(MeshUnionTemplate[] meshUnionTemplates) throws Exception {
        // group mesh union templates by data config
        HashMap<String, ArrayList<MeshUnionTemplate>> configListedMeshUnionTemplates = arrangeUnionsByDataConfig(meshUnionTemplates);

        // arrange meshes to buffers and create them in iteration
        createBuffersForUnionTemplates(configListedMeshUnionTemplates);
    }

    /**
     * Creates and arranges mesh union templates to buffers
     *
     * @param configListedMeshUnionTemplates Mesh union templates sorted by data config
     */
    private void createBuffersForUnionTemplates(HashMap<String, ArrayList<MeshUnionTemplate>> configListedMeshUnionTemplates) throws Exception {
        // arrange meshes to buffers and create them in iteration
        for (Map.Entry<String, ArrayList<MeshUnionTemplate>> entry : configListedMeshUnionTemplates.entrySet()) {
            // Because unions are grouped by data config first, a buffer never mixes data configs,
            // and the group key becomes the buffer's config.
            MeshUnionTemplate[][] arrangedTemplates = arrangeUnionsToBuffers(entry.getValue());

            // create buffers and bind meshes
            for (MeshUnionTemplate[] unionTemplates : arrangedTemplates) {
                // The buffer size is the exact sum of its unions' lengths. It can exceed the
                // limits when a single union does.
                int requiredIndexDataLength = 0;
                int requiredElementDataLength = 0;

                for (MeshUnionTemplate mut : unionTemplates) {
                    requiredIndexDataLength += mut.getCumulativeIndexDataLength();
                    requiredElementDataLength += mut.getCumulativeElementDataLength();
                }

                // create buffer of correct size
                RenderDataBuffer buffer = new RenderDataBuffer(requiredIndexDataLength, requiredElementDataLength, entry.getKey());

                // The binder returns the next free offsets, so each union is bound directly after
                // the previous one within the buffer.
                int indexOffset = 0;
                int elementOffset = 0;
                for (MeshUnionTemplate mut : unionTemplates) {
                    RenderDataBufferBinderFactory.BinderTuple binderTuple = binderFactory.createBinder(mut, buffer, indexOffset, elementOffset);
                    indexOffset = binderTuple.getIndexOffset();
                    elementOffset = binderTuple.getElementOffset();
                    mut.assignBinder(binderTuple.getBinder());
                }
            }
        }
    }

    /**
     * Groups mesh union templates by data config
     *
     * @param meshUnionTemplates Mesh union templates to arrange
     * @return Map of data config to mesh union template list
     */
    private HashMap<String, ArrayList<MeshUnionTemplate>> arrangeUnionsByDataConfig(MeshUnionTemplate[] meshUnionTemplates) {
        HashMap<String, ArrayList<MeshUnionTemplate>> configListedMeshUnionTemplates = new HashMap<>();
        for (MeshUnionTemplate mut : meshUnionTemplates) {
            // Group order follows the HashMap and is unspecified, but within a group the input
            // order is kept.
            ArrayList<MeshUnionTemplate> templateList = configListedMeshUnionTemplates.get(mut.getMaterial().getDataConfig());
            if (templateList == null) {
                templateList = new ArrayList<>();
            }
            templateList.add(mut);
            configListedMeshUnionTemplates.put(mut.getMaterial().getDataConfig(), templateList);
        }

        return configListedMeshUnionTemplates;
    }

    /**
     * Arranges given mesh union templates to buffers based on size limit
     *
     * @param bufferMeshUnionTemplates Mesh unions to arrange to render buffers
     * @return Mesh unions divided into arrays based on available render buffers
     */
    private MeshUnionTemplate[][] arrangeUnionsToBuffers(ArrayList<MeshUnionTemplate> bufferMeshUnionTemplates) {
        ArrayList<ArrayList<MeshUnionTemplate>> bufferListedTemplates = new ArrayList<>();
        ArrayList<MeshUnionTemplate> currentBufferTemplates = new ArrayList<>();
        int currentIndexDataLength = 0;
        int currentElementDataLength = 0;

        // iterate through mesh unions and arrange to render data buffers
        for (MeshUnionTemplate bmut : bufferMeshUnionTemplates) {
            // check if current buffer would be too full for this template
            if (currentIndexDataLength + bmut.getCumulativeIndexDataLength() > indexBufferSizeLimit
                    || currentElementDataLength + bmut.getCumulativeElementDataLength() > elementBufferSizeLimit) {
                // start new arrangement if size will be too big
                if (!currentBufferTemplates.isEmpty()) {
                    bufferListedTemplates.add(currentBufferTemplates);
                    currentBufferTemplates = new ArrayList<>();
                    currentIndexDataLength = 0;
                    currentElementDataLength = 0;
                }
            }

            currentBufferTemplates.add(bmut);
            currentIndexDataLength += bmut.getCumulativeIndexDataLength();
            currentElementDataLength += bmut.getCumulativeElementDataLength();
        }

        // add last arrangement
        if (currentBufferTemplates.size() > 0) {
            bufferListedTemplates.add(currentBufferTemplates);
        }

        MeshUnionTemplate[][] arrangedTemplates = new MeshUnionTemplate[bufferListedTemplates.size()][];
        for (int i = 0; i < bufferListedTemplates.size(); i++) {
            ArrayList<MeshUnionTemplate> mutArray = bufferListedTemplates.get(i);
            arrangedTemplates[i] = mutArray.toArray(new MeshUnionTemplate[mutArray.size()]);
        }

        return arrangedTemplates;
    }
}
