package io.dranedex.viewer.android.engine.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfo;
import io.dranedex.viewer.android.engine.utils.intReader.V1IntReader;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bounds of the movement modes: what their constructors refuse and where they stop the camera. */
@RunWith(RobolectricTestRunner.class)
public class MovementRulesTest {
    static final Point3D CENTRE = new Point3D(0, 0, 0), LOOK = new Point3D(0, -1, 0); // LOOK: as the renderer asks

    @Test
    public void orbitRefusesPlaneBeyondItsSphereInvertedDistancesAndAStartOutsideThem() {
        assertThrows(ClampingPlaneHeightExceedsSphereRadiusException.class, () -> new OrbitMovement(CENTRE, 5, 1, 5, 6, null));
        assertThrows(MinimumOrbitGreaterThanMaximumException.class, () -> new OrbitMovement(CENTRE, 5, 6, 5, -1, null));
        assertThrows(InitialOrbitExceedsBoundsException.class, () -> new OrbitMovement(CENTRE, 6, 1, 5, -1, null));
        assertThrows(InitialOrbitExceedsBoundsException.class, () -> new OrbitMovement(CENTRE, 0.5f, 1, 5, -1, null));
        assertThrows(InitialOrbitExceedsBoundsException.class, () -> new OrbitMovement(CENTRE, 2, 1, 8, 3, null)); // under the plane's 3.01
    }

    @Test
    public void orbitCameraStaysAboveTheCuttingPlaneAndWithinItsDistances() throws Exception {
        OrbitMovement orbit = new OrbitMovement(CENTRE, 8, 1, 8, 3, null); // the plane 3 m above the centre
        orbit.updatePanning(new PointF(0, -5000));
        Point3D camera = new Point3D(orbit.getRenderInfo(LOOK, false, 0.02).viewPosition);
        assertEquals(3, camera.Z, 1e-5);
        assertEquals(8, camera.Length(), 1e-5);
        orbit.updatePinch(0.01f); // the nearest distance is raised past the plane
        assertEquals(3.01, orbit.getRenderInfo(LOOK, false, 0.02).viewPosition.Length(), 1e-5);
    }

    @Test
    public void planRefusesInvertedHeightsAndAStartOutsideThemAndKeepsWithinThem() throws Exception {
        TreeSet<Integer> meshes = new TreeSet<>();
        assertThrows(MinimumHeightGreaterThanMaximumException.class, () -> new PlanMovement(meshes, 0, 5, 6, 5, CENTRE));
        assertThrows(InitialHeightExceedsBoundsException.class, () -> new PlanMovement(meshes, 0, 13, 1, 12, CENTRE));
        assertThrows(InitialHeightExceedsBoundsException.class, () -> new PlanMovement(meshes, 0, 0.5f, 1, 12, CENTRE));
        PlanMovement plan = new PlanMovement(meshes, 3, 10, 1, 12, CENTRE); // heights above the slice at 3 m
        plan.updatePinch(100);
        assertEquals(15, plan.getRenderInfo(LOOK, false, 0.02).viewPosition.Z, 1e-5);
        plan.updatePinch(0.001f);
        assertEquals(4, plan.getRenderInfo(LOOK, false, 0.02).viewPosition.Z, 1e-5);
    }

    /** A V0 walking grid of one 20 m cell seeing mesh `mesh`, and a 10 m square room whose last wall ends at point `last`. */
    static ByteArrayInputStream room(int mesh, int last) {
        ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        b.putFloat(20).putFloat(-10).putInt(1).putFloat(-10).putInt(1).putInt(1).putInt(mesh);
        b.putInt(4).putFloat(-5).putFloat(-5).putFloat(5).putFloat(-5).putFloat(5).putFloat(5).putFloat(-5).putFloat(5);
        b.putInt(8).putInt(0).putInt(1).putInt(1).putInt(2).putInt(2).putInt(3).putInt(3).putInt(last);
        return new ByteArrayInputStream(b.array(), 0, b.position());
    }

    @Test
    public void plainWalkingRefusesBadIndicesAndStopsAtTheWalls() throws Exception {
        assertThrows(MeshIndexOutOfBoundsException.class, () -> new PlainMovement(room(-1, 0), false));
        assertThrows(PointIndexOutOfBoundsException.class, () -> new PlainMovement(room(0, 4), false));
        PlainMovement walk = new PlainMovement(room(0, 0), false);
        walk.updatePanning(new PointF(100, 0)); // not straight at a wall
        walk.updateMovementIntention(MovementIntention.Forward);
        for (int frame = 0; frame < 1000; frame++) {
            Point3D position = walk.getRenderInfo(LOOK, false, 0.02).viewPosition;
            assertTrue(position.X + " " + position.Y, Math.abs(position.X) < 5 && Math.abs(position.Y) < 5);
        }
        RenderInfo end = walk.getRenderInfo(LOOK, false, 0.02);
        assertTrue(Math.max(Math.abs(end.viewPosition.X), Math.abs(end.viewPosition.Y)) > 4.99); // at a wall
        assertEquals("[0]", end.renderSet.toString());
    }

    /**
     * A V1 walk surface of 8 x 8 tiles of 1 m at height 0, with one wall from (0,2) to (3,2) that
     * ends there (walkable below it). Each value is coded as the bits of max - value, highest first.
     */
    static ByteArrayInputStream openWall() {
        ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        b.putFloat(1).putInt(8).putFloat(3).putInt(8).putFloat(0).putFloat(0).putFloat(0).putInt(1).putInt(1).putInt(1);
        b.putFloat(0.5f).putFloat(1.6f).putInt(0).putInt(0).putInt(0).putFloat(0);
        int[][] stats = {{0, 1, 1}, {0, 0, 0}, {-1, 6, 3}, {0, 1, 1}}; // tile mask, heights, lines, meshes: min, max, bits
        for (int[] s : stats) {
            b.putInt(s[0]).putInt(s[1]);
            for (int v = s[0]; v <= s[1]; v++) b.putShort((short) 1);
            b.putShort((short) 0).put((byte) 1);
        }
        int[][] values = {{1, 0, 0, 0, 0, 0, 0, 0, 0}, {}, {1, 0, 3, 0, 3, 0, -1, 3, 0, 0, 1}, {1, 0}}; // rows {0}; p0..p3
        byte[] code = new byte[64];
        int bit = 0;
        for (int i = 0; i < 4; i++)
            for (int v : values[i])
                for (int k = stats[i][2] - 1; k >= 0; k--, bit++) code[bit / 8] |= ((stats[i][1] - v) >> k & 1) << bit % 8;
        b.putInt(code.length).put(code);
        return new ByteArrayInputStream(b.array(), 0, b.position());
    }

    @Test
    public void walkingAlongAWallGoesOnPastWhereItEnds() throws Exception {
        MultiStoreyMovement walk = new MultiStoreyMovement(openWall(), new V1IntReader());
        walk.updatePanning(new PointF(750, 0)); // heading to +x +y, into the wall at a slant
        walk.updateMovementIntention(MovementIntention.Forward);
        for (int frame = 0; frame < 200; frame++) walk.getRenderInfo(LOOK, false, 0.02);
        Point3D position = walk.getCurrentPosition();
        assertTrue(position.X + " " + position.Y, position.X > 3 && position.Y > 2);
    }
}
