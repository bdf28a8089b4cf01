package io.dranedex.viewer.android.engine.sceneReading.arrangement;

import android.util.Log;

import io.dranedex.viewer.android.engine.sceneReading.materials.Material;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshUnionTemplate;
import io.dranedex.viewer.android.engine.utils.exceptions.MeshTemplateHasNoMaterialException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Arranges meshTemplates by shader configuration and material and creates mesh union templates
 */
public class MeshArranger {

    /**
     * Input array; the indexes into it are the identities used in every group, union and the
     * access list.
     */
    private MeshTemplate[] meshTemplates;

    public MeshArranger(MeshTemplate[] meshTemplates) {
        this.meshTemplates = meshTemplates;
    }

    /**
     * Arranges meshTemplates by shader configuration and material to mesh union templates
     *
     * @return Mesh union data
     * @throws Exception
     */
    public ArrangementTuple arrangeTemplatesToUnions() throws Exception {
        // Each step passes template indexes rather than templates, so the final access list can
        // map every input position to its union.
        HashMap<Material, HashSet<Integer>> matGroups = groupTemplatesByShaderAndMaterial(meshTemplates);
        HashMap<Material, Integer[]> sortedMatGroups = groupTemplatesGeometrically(matGroups);

        return sortTemplatesAndCreateMeshAccessIndexes(arrangeMeshToUnionTemplates(sortedMatGroups));
    }

    /**
     * Groups meshTemplates with identical shader configuration and then by identical material
     *
     * @param meshTemplates Mesh templates to group
     * @return Grouped templates referencing the corresponding material
     * @throws Exception
     */
    private HashMap<Material, HashSet<Integer>> groupTemplatesByShaderAndMaterial(MeshTemplate[] meshTemplates) throws Exception {
        HashMap<String, HashSet<Integer>> templatesByShaderConfig = new HashMap<>();
        for (int i = 0; i < meshTemplates.length; i++) {
            MeshTemplate meshTemplate = meshTemplates[i];
            // Templates without a material join no group and no union, and their access list entry
            // stays null.
            if (meshTemplate.getMaterial() == null) {
                Log.wtf("WTF", "NO MATERIAL");
                continue;
            }

            // The first pass buckets templates by shader configuration string, so materials are
            // only compared within one bucket.
            String shaderConfig = meshTemplate.getMaterial().calculateShaderConfiguration();
            HashSet<Integer> shaderTemplateSet = templatesByShaderConfig.get(shaderConfig);
            if (shaderTemplateSet == null) {
                shaderTemplateSet = new HashSet<>();
            }
            shaderTemplateSet.add(i);
            templatesByShaderConfig.put(shaderConfig, shaderTemplateSet);
        }

        HashMap<Material, HashSet<Integer>> groupedTemplates = new HashMap<>();
        for (HashSet<Integer> shaderGroupSet : templatesByShaderConfig.values()) {
            groupedTemplates.putAll(groupTemplatesByMaterial(meshTemplates, shaderGroupSet));
        }

        return groupedTemplates;
    }

    /**
     * Groups meshTemplates with identical material
     *
     * @param meshTemplates Mesh templates to group
     * @param indizes       Indizes of the given mesh templates
     * @return Grouped templates referencing the corresponding material
     * @throws Exception
     */
    private HashMap<Material, HashSet<Integer>> groupTemplatesByMaterial(MeshTemplate[] meshTemplates, HashSet<Integer> indizes) throws Exception {
        HashMap<Material, HashSet<Integer>> matGroups = new HashMap<>();
        // Because the HashMap is keyed by Material, templates whose materials have equal
        // description strings are merged even when the materials are distinct objects.
        for (Integer i : indizes) {
            Material mat = meshTemplates[i].getMaterial();
            if (mat == null) {
                throw new MeshTemplateHasNoMaterialException();
            }

            HashSet<Integer> templateIndexSet = matGroups.get(mat);
            if (templateIndexSet == null) {
                templateIndexSet = new HashSet<>();
            }
            templateIndexSet.add(i);
            matGroups.put(mat, templateIndexSet);
        }

        // check if all meshTemplates have been arranged
        HashSet<Integer> groupedIndizes = new HashSet<>();
        for (Map.Entry<Material, HashSet<Integer>> entry : matGroups.entrySet()) {
            groupedIndizes.addAll(entry.getValue());
        }
        // This removes grouped indexes from the caller's set, so afterwards that set holds only
        // the ungrouped ones.
        indizes.removeAll(groupedIndizes);
        if (indizes.size() > 0) {
            Log.wtf("WTF", "not all meshes arranged");
        }

        return matGroups;
    }

    /**
     * Groups templates geometrically
     *
     * @param templateGroups Template groups to group geometrically
     * @return Geometrically grouped templates referencing the corresponding material
     */
    private HashMap<Material, Integer[]> groupTemplatesGeometrically(HashMap<Material, HashSet<Integer>> templateGroups) {
        HashMap<Material, Integer[]> sortedTemplateGroups = new HashMap<>();
        for (Map.Entry<Material, HashSet<Integer>> entry : templateGroups.entrySet()) {
            HashSet<Integer> meshIndexSet = entry.getValue();
            Integer[] meshIndizes = meshIndexSet.toArray(new Integer[meshIndexSet.size()]);
            // TODO: Group meshTemplates geometrically
            Arrays.sort(meshIndizes);

            sortedTemplateGroups.put(entry.getKey(), meshIndizes);
        }

        return sortedTemplateGroups;
    }

    /**
     * Creates unions of meshTemplates
     *
     * @param templateGroups Template groups to create mesh unions from
     * @return Mesh union templates
     */
    private HashSet<MeshUnionTemplate> arrangeMeshToUnionTemplates(HashMap<Material, Integer[]> templateGroups) {
        HashSet<MeshUnionTemplate> meshUnionTemplates = new HashSet<>();

        for (Map.Entry<Material, Integer[]> entry : templateGroups.entrySet()) {
            Integer[] templateIndizes = entry.getValue();
            MeshTemplate[] templates = new MeshTemplate[templateIndizes.length];

            for (int n = 0; n < templateIndizes.length; n++) {
                // templates[n] comes from templateIndizes[n]. The same array is passed as the
                // adopted indexes below, so position n pairs a template with its source index.
                templates[n] = meshTemplates[templateIndizes[n]];
            }

            meshUnionTemplates.add(new MeshUnionTemplate(entry.getKey(), templates, entry.getValue()));
        }

        return meshUnionTemplates;
    }

    /**
     * Sorts templates and creates access index list for model objects
     *
     * @param templatesSet Arranged mesh union templates
     * @return Mesh union list and access index list
     */
    private ArrangementTuple sortTemplatesAndCreateMeshAccessIndexes(HashSet<MeshUnionTemplate> templatesSet) {
        MeshUnionTemplate[] templates = templatesSet.toArray(new MeshUnionTemplate[templatesSet.size()]);
        // Opaque unions come first and transparent ones last. Ties are ordered by data config
        // ignoring case, so unions sharing a data config sit next to each other.
        Arrays.sort(templates, new Comparator<MeshUnionTemplate>() {
            @Override
            public int compare(MeshUnionTemplate t1, MeshUnionTemplate t2) {
                // alpha blending at end

                boolean t1Transparent = t1.getMaterial().getIsTransparent();
                boolean t2Transparent = t2.getMaterial().getIsTransparent();

                // opaque before transparent
                if (t1Transparent != t2Transparent) {
                    return t1Transparent ? 1 : -1;
                }

                if (t1.getMaterial().getDataConfig() == t2.getMaterial().getDataConfig()) {
                    return 0;
                }

                return t1.getMaterial().getDataConfig().compareToIgnoreCase(t2.getMaterial().getDataConfig());
            }
        });

        // create template index to union index conversion list
        Integer[] accessList = new Integer[meshTemplates.length];
        Arrays.fill(accessList, null);
        for (int u = 0; u < templates.length; u++) {
            MeshUnionTemplate mut = templates[u];
            for (int adoptedIndex : mut.getAdoptedTemplateIndexes()) {
                accessList[adoptedIndex] = u;
            }
        }

        return new ArrangementTuple(templates, accessList);
    }

    /**
     * Arrangement data result class
     */
    public class ArrangementTuple {

        public MeshUnionTemplate[] meshUnionTemplates;
        public Integer[] accessList;

        public ArrangementTuple(MeshUnionTemplate[] meshUnionTemplates, Integer[] accessList) {
            this.meshUnionTemplates = meshUnionTemplates;
            this.accessList = accessList;
        }
    }
}
