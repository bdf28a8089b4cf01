/*
 * Moves a viewer across a flat floor plan read from a binary stream. It steers along the incoming
 * ray and slides along walls it runs into. The constructor decodes a uniform grid of per-cell mesh
 * sets and a list of wall segments. Each getRenderInfo call then turns the ray and the elapsed
 * time into an offset, resolves wall collisions in getNewPositionByOffset, and looks up the mesh
 * set of the cell under the new position. Panning changes a yaw angle, which is removed from the
 * ray before moving and reapplied in the returned view matrix, while intention updates feed the
 * speed model used every frame.
 */
package io.dranedex.viewer.android.engine.movement;

import android.graphics.PointF;

import io.dranedex.viewer.android.engine.geometry.Geometry;
import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.geometry.Point2D;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.movement.renderInfo.InteractionInfo;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfo;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProvider;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProviderDelegate;
import io.dranedex.viewer.android.engine.movement.renderInfo.TransitionInfo;
import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;
import io.dranedex.viewer.android.engine.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class PlainMovement implements RenderInfoProvider {

    private RenderInfoProviderDelegate delegate;

    /**
     * One mesh set per grid cell, stored row by row, so cell (x, y) sits at index x + y *
     * gridItemsX.
     */
    private SortedSet<Integer>[] renderMeshes;

    private float gridMinX;
    private float gridMinY;
    /**
     * Edge length of a square cell; gridMinX and gridMinY give the corner of cell (0, 0) in the
     * stream's own, un-negated coordinates.
     */
    private float gridItemSize;
    private int gridItemsX;
    private int gridItemsY;

    /**
     * The 3D position uses the grid's Y sense and the 2D one uses the negated Y of the wall
     * points; getRenderInfo keeps them mirrored, and Z is never changed here, so it stays 0.
     */
    private Point3D currentPosition;
    private Point2D currentPosition2D;
    /**
     * Yaw about the Z axis in radians, kept within (-2π, 2π) by updatePanning.
     */
    private float staticRotation = 0;

    /**
     * 300 pixels of horizontal pan turn the view by a quarter turn (π/2).
     */
    private float radianPerPixel = (float) ((Math.PI / 2) / 300);

    // Wall geometry
    private Point2D[] WallP;
    /**
     * Flat list of indices into WallP: entries 2k and 2k+1 are the two ends of one wall segment,
     * and the collision loops ignore a trailing unpaired index.
     */
    private int[] WallL;

    private LinearMovementModel linearModel;

    /**
     * Reads, in order, the grid header, one mesh list per cell, the wall points and the wall line
     * indices; any read or validation failure propagates as an exception. yFAxis mirrors the X of
     * every point.
     */
    public PlainMovement(InputStream instream, boolean yFAxis) throws Exception {
        ConvenientStreamReader src = new ConvenientStreamReader(instream);

        currentPosition = new Point3D(0, 0, 0);
        currentPosition2D = new Point2D(0, 0);
        staticRotation = 0;

        // Read render grid
        gridItemSize = src.readFloat32();
        gridMinX = src.readFloat32();
        gridItemsX = src.readInt32();
        gridMinY = src.readFloat32();
        gridItemsY = src.readInt32();
        // Rejects negative sizes and any X*Y cell count that would overflow int, since that count
        // becomes the array length indexed in getRenderSet.
        if (gridItemsX < 0 || gridItemsY < 0
                || (gridItemsY != 0 && gridItemsX > Integer.MAX_VALUE / gridItemsY)) {
            throw new IOException("Invalid render grid size");
        }
        // Render sets
        List<SortedSet<Integer>> cells = new ArrayList<>();

        // For all items in the grid
        for (int gridY = 0; gridY < gridItemsY; gridY++) {
            for (int gridX = 0; gridX < gridItemsX; gridX++) {
                // A negative count skips the inner loop and yields an empty set.
                int count = src.readInt32();
                SortedSet<Integer> set = new TreeSet<>();
                for (int c = 0; c < count; c++) {
                    int meshIndex = src.readInt32();
                    // Of the values above zero, only Integer.MAX_VALUE itself fails the upper
                    // test.
                    if (meshIndex < 0 || meshIndex >= Integer.MAX_VALUE) {
                        throw new MeshIndexOutOfBoundsException();
                    }
                    set.add(meshIndex);
                }
                // Combine with the set of the left neighbour cell
                if (gridX != 0) {
                    set = Utils.sortedSetsXor(set, cells.get(cells.size() - 1), true);
                }
                cells.add(set);
            }
        }
        renderMeshes = cells.toArray(new SortedSet[0]);

        // Read geometry graph
        int pointCount = src.readInt32();
        if (pointCount < 0) {
            throw new IOException("Invalid point count");
        }
        // Points
        List<Point2D> points = new ArrayList<>();
        for (int c = 0; c < pointCount; c++) {
            double X = src.readFloat32();
            // Points are stored with Y negated, so wall space and currentPosition2D share a Y axis
            // flipped against the grid.
            double Y = -src.readFloat32();
            if (yFAxis) X = -X;
            points.add(new Point2D(X, Y));
        }
        WallP = points.toArray(new Point2D[0]);
        // Wall Lines
        int lineCount = src.readInt32();
        if (lineCount < 0) {
            throw new IOException("Invalid line count");
        }
        List<Integer> lines = new ArrayList<>();
        for (int c = 0; c < lineCount; c++) {
            int index = src.readInt32();
            // Every index is checked against the points already read, so the collision loops can
            // index WallP directly.
            if (index < 0 || index >= WallP.length) {
                throw new PointIndexOutOfBoundsException();
            }
            lines.add(index);
        }
        WallL = new int[lines.size()];
        for (int c = 0; c < WallL.length; c++) {
            WallL[c] = lines.get(c);
        }

        linearModel = new LinearMovementModel(1.5f, 5f);
    }

    /**
     * The cast truncates, e.g. gridMinX 0, size 2 and X 5.3 give column 2; positions outside the
     * grid return null, which getRenderInfo passes on as the mesh set.
     */
    private SortedSet<Integer> getRenderSet(Point3D position) {
        // TODO: consider visibility graph
        int x = (int)((position.X - gridMinX) / gridItemSize);
        int y = (int)((position.Y - gridMinY) / gridItemSize);
        if (x < 0 || y < 0 || x >= gridItemsX || y >= gridItemsY) return null;
        return renderMeshes[x + y * gridItemsX];
    }
    /**
     * Moves by offset with at most one slide: travel stops 0.001 short of the nearest wall hit,
     * the remaining length is turned along that wall, and it stops again short of any wall in the
     * way. A zero offset gives D = 0 and a zero R.
     */
    private Point2D getNewPositionByOffset(Point2D position, Point2D offset) {
        // Simple stage
        Point2D current = position;
        double D = offset.Length();
        Point2D R;
        if (D > 0) {
            R = offset.Div(D);
        } else {
            R = offset;
        }
        // Cross all lines
        double closestHitDistance = D + 0.001;
        int candidateWall = -1;
        for (int k = 0; k + 1 < WallL.length; k += 2) {
            double time = Geometry.RayCrossLine(WallP[WallL[k]], WallP[WallL[k + 1]], current, R);
            if (!Double.isNaN(time) && time >= 0 && time < closestHitDistance) {
                closestHitDistance = time;
                candidateWall = k;
            }
        }
        // If no walls blocking the path, return new point
        if (candidateWall < 0) {
            return current.Add(R.Mul(D));
        } else {
            // Shift point
            if (closestHitDistance > 0.001) {
                current = current.Add(R.Mul(closestHitDistance - 0.001));
                D -= closestHitDistance - 0.001;
            }
            // Collision wall direction vector
            Point2D R2;
            // Calculate wall orientation
            double A = WallP[WallL[candidateWall]].Sub(WallP[WallL[candidateWall + 1]]).Normalized().Mul(R);
            // A is the absolute scalar product of the unit wall direction and R: 0 for a head-on
            // hit, 1 for a grazing one. The slide keeps 30% to 100% of the remaining length, e.g.
            // D = 2 and A = 0.5 give 2 * 0.65 = 1.3.
            A = Math.abs(A);
            double distance = D * (0.3 + 0.7 * A);
            // Slides toward the wall end that lies farther along R, so the slide never points
            // against the original direction.
            if (WallP[WallL[candidateWall]].Mul(R) > WallP[WallL[candidateWall + 1]].Mul(R)) {
                R2 = WallP[WallL[candidateWall]].Sub(WallP[WallL[candidateWall + 1]]).Normalized();
            } else {
                R2 = WallP[WallL[candidateWall + 1]].Sub(WallP[WallL[candidateWall]]).Normalized();
            }
            // Check if possible direct movement is possible
            closestHitDistance = distance + 0.001;
            candidateWall = -1;
            for (int k = 0; k + 1 < WallL.length; k += 2) {
                double time = Geometry.RayCrossLine(WallP[WallL[k]], WallP[WallL[k + 1]], current, R2);
                if (!Double.isNaN(time) && time >= 0 && time < closestHitDistance) {
                    closestHitDistance = time;
                    candidateWall = k;
                }
            }
            // If no walls blocking the path, return new point
            if (candidateWall < 0) {
                return current.Add(R2.Mul(distance));
            } else {
                if (closestHitDistance > 0.001) {
                    return current.Add(R2.Mul(closestHitDistance - 0.001));
                } else {
                    return current;
                }
            }
        }
    }

    @Override
    public void setDelegate(RenderInfoProviderDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public RenderInfo getRenderInfo(Point3D gotNextRay, boolean vrMode, double timeDiff) {
        // Make the direction independent from rotation
        gotNextRay = Matrix4x4.Mul(gotNextRay, Matrix4x4.GetRotate(-staticRotation, 0, 0, 1));

        // Get current speed
        float speed = linearModel.calculateSpeed((float) timeDiff, this.delegate, vrMode);
        // Calculate offset from the position
        Point2D offset = new Point2D(gotNextRay.X, - gotNextRay.Y);
        offset = offset.Normalized();
        // The step is speed times elapsed time, e.g. speed 1.5 over 0.1 s gives 0.15.
        offset = offset.Mul(speed * timeDiff);
        // Change current position
        currentPosition2D = getNewPositionByOffset(currentPosition2D, offset);
        // Mirrors back to the grid's Y so that getRenderSet and the translation use the stream's
        // coordinates.
        currentPosition.X = currentPosition2D.X;
        currentPosition.Y = -currentPosition2D.Y;

        // Constant position matrix
        Matrix4x4 currentSpace;
        // The view matrix combines the translation (with Z negated) and the yaw.
        currentSpace = Matrix4x4.SMul(
                Matrix4x4.GetTranslate(currentPosition.X, currentPosition.Y, -currentPosition.Z),
                Matrix4x4.GetRotate(staticRotation, 0, 0, 1)
        );

        // Get render elements
        SortedSet<Integer> meshes = this.getRenderSet(currentPosition);

        // Return render information
        return new RenderInfo(
                currentSpace,
                currentPosition,
                meshes,
                false
        );
    }

    @Override
    public InteractionInfo getInteractionInfo() {
        return new InteractionInfo(true, true);
    }

    @Override
    public TransitionInfo getTransitionInfo() {
        return new TransitionInfo(currentPosition, staticRotation, 0);
    }

    @Override
    public void updateMovementIntention(MovementIntention intention) {
        this.linearModel.movementIntention = intention;
    }

    @Override
    public void updatePanning(PointF offset) {
        // Example: a 150-pixel pan reduces the yaw by π/4.
        staticRotation -= offset.x * radianPerPixel;
        // Java's % keeps the sign of the dividend, so the yaw stays within (-2π, 2π) rather than
        // [0, 2π).
        staticRotation = (float)(staticRotation % (2* Math.PI));
    }

    @Override
    public void updatePinch(float scale) {
    }

    @Override
    public void transitWith(TransitionInfo info) {
    }

    @Override
    public String getName() {
        return "Plain movement";
    }
}
