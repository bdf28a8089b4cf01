/*
 * Reads the camera and movement modes that follow the model data in a scene stream and turns them
 * into render info providers. readModes picks a layout by scene version. V0 yields one
 * PlainMovement built from the rest of the stream. V1 and V2 read soft clipping heights and two
 * optional blocks, then combine them into flight, orbit, plan and multi-storey providers. The
 * stream must already sit just past the model section, because every read here consumes it in
 * sequence.
 */
package io.dranedex.viewer.android.engine.sceneReading;

import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.movement.FlightMovement;
import io.dranedex.viewer.android.engine.movement.MultiStoreyMovement;
import io.dranedex.viewer.android.engine.movement.OrbitMovement;
import io.dranedex.viewer.android.engine.movement.PlainMovement;
import io.dranedex.viewer.android.engine.movement.PlanMovement;
import io.dranedex.viewer.android.engine.movement.optimization.RendersetContainer;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProvider;
import io.dranedex.viewer.android.engine.sceneReading.templates.BoundedMeshTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidMeshClassException;
import io.dranedex.viewer.android.engine.utils.intReader.IntReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

public class RenderModesReader {
    private IntReader intReader;
    private SceneVersion version;

    /**
     * Chooses an int decoding that matches the scene version; the same reader is shared with the
     * multi-storey and renderset parsers so counts are read consistently.
     */
    public RenderModesReader(SceneVersion version) throws Exception {
        this.version = version;
        intReader = IntReader.getReader(version);
    }

    public RenderInfoProvider[] readModes(InputStream stream, ModelProperties modelProperties) throws Exception {
        switch (version) {
            case V0:
                return readV0Modes(stream, modelProperties.getFlipModel());
            case V1:
            case V2:
                return readV1Modes(stream, modelProperties);
            default:
                return null;
        }
    }

    /**
     * The whole V0 mode section is parsed by PlainMovement itself, so the result is always a
     * single provider.
     */
    private RenderInfoProvider[] readV0Modes(InputStream stream, boolean flipModel) throws Exception {
        RenderInfoProvider[] results = new RenderInfoProvider[1];
        results[0] = new PlainMovement(stream, flipModel);
        return results;
    }

    /**
     * Reads in a fixed order: a count of soft clipping heights with one float each, then a bool
     * flag before an optional multi-storey block and a second flag before an optional renderset
     * block; swapping any step would misread the rest of the stream.
     */
    private RenderInfoProvider[] readV1Modes(InputStream stream, ModelProperties modelProperties) throws Exception {
        ArrayList<RenderInfoProvider> results = new ArrayList<RenderInfoProvider>();

        int softClippingPlanesCount = intReader.readInt(stream);
        ArrayList<Float> softClippingPlanes = new ArrayList<Float>();
        for (int i = 0; i < softClippingPlanesCount; i++) {
            softClippingPlanes.add(Utils.readFloat32(stream));
        }

        MultiStoreyMovement multiStoreyMovement = null;
        if (Utils.readBool(stream)) {
            multiStoreyMovement = new MultiStoreyMovement(stream, intReader);
        }
        RendersetContainer renderSetContainer = null;
        if (Utils.readBool(stream)) {
            renderSetContainer = new RendersetContainer(stream, intReader, version);
        }
        // Flight and orbit need the renderset's center and radius, so without that block only
        // multi-storey mode can appear; if both flags are false the result is an empty array.
        if (renderSetContainer != null) {
            FlightMovement flightMovement = new FlightMovement(renderSetContainer);
            results.add(flightMovement);
            OrbitMovement orbitMovement = new OrbitMovement(renderSetContainer.getCenter(), renderSetContainer.getRadius(), 1.0f, renderSetContainer.getRadius(), renderSetContainer.getCuttingPlaneHeight(), renderSetContainer);
            results.add(orbitMovement);
            // Only the first soft clipping height is used, as the floor height for plan view.
            if (softClippingPlanes.size() > 0) {
                PlanMovement planMovement = createPlanMovement(softClippingPlanes.get(0), modelProperties.getMeshTemplates(), renderSetContainer.getCenter());
                results.add(planMovement);
            }
        }

        if (multiStoreyMovement != null) {
            results.add(multiStoreyMovement);
        }

        return results.toArray(new RenderInfoProvider[results.size()]);
    }

    /**
     * Collects, in ascending order without duplicates, the indices of meshes lying at or below the
     * floor height plus 0.01. For a floor of 3.0 the limit is 3.01: a mesh whose box spans Z 0.0
     * to 2.5 is kept, one reaching 3.5 is dropped.
     */
    private PlanMovement createPlanMovement(float floorHeight, MeshTemplate[] meshTemplates, Point3D center) throws Exception {
        float expectedHeightWithTolerance = (float) (floorHeight + 0.01);
        SortedSet<Integer> meshesOnFloor = new TreeSet<Integer>();
        for (int i = 0; i < meshTemplates.length; i++) {
            MeshTemplate template = meshTemplates[i];
            // Plan view needs bounding boxes, so a single unbounded template aborts the whole read
            // with an exception.
            if (!(template instanceof BoundedMeshTemplate))
                throw new InvalidMeshClassException();
            BoundedMeshTemplate boundedTemplate = (BoundedMeshTemplate)template;
            if (boundedTemplate.getBoundingBoxMin().Z <= expectedHeightWithTolerance && boundedTemplate.getBoundingBoxMax().Z <= expectedHeightWithTolerance) {
                meshesOnFloor.add(i);
            }
        }
        PlanMovement planMovement = new PlanMovement(meshesOnFloor, (float) (floorHeight+0.01), 10.0f, 1.0f, 12.0f, center);
        return planMovement;
    }
}
