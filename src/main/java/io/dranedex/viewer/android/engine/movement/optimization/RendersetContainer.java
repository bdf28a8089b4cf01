/*
 * Reads a spatial index from a scene stream that maps a viewer position to a sorted set of
 * integers. The constructor decodes an arithmetic-coded octree of cubes, collecting its leaves in
 * depth-first order. It then reads group blocks that each cover up to optimizationFactor
 * consecutive leaves, and gives every leaf its block and slot. findRenderset walks the octree to
 * the leaf that contains a position and asks rendersetForLeaf for that leaf's set, which decodes
 * the leaf's block on demand. At most three blocks stay decoded; past that, the least recently
 * used one is dropped and decoded again on its next use.
 */
package io.dranedex.viewer.android.engine.movement.optimization;

import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.movement.exception.UnsupportedVersionForRendersetContainerException;
import io.dranedex.viewer.android.engine.sceneReading.SceneVersion;
import io.dranedex.viewer.android.engine.utils.ArithmeticDecoder;
import io.dranedex.viewer.android.engine.utils.ArithmeticStatistics;
import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.engine.utils.intReader.IntReader;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

public class RendersetContainer {
    private Point3D center;
    private float radius;
    private float cuttingPlaneHeight;

    private RendersetGroupBlock[] rendersetBlocks;

    private IntReader intReader;
    private RendersetCube firstCube;
    /**
     * True when the root is a node; false means the root is a single leaf that covers every
     * position.
     */
    private boolean tryFindingCube;
    /**
     * Blocks whose rendersets are currently decoded, in the order they were decoded;
     * rendersetForLeaf keeps this to at most three entries.
     */
    private ArrayList<RendersetGroupBlock> decodedRendersetBlocks = new ArrayList<>();

    /**
     * The stream must hold, in this order: center, radius, cutting plane height, grid start, grid
     * size, max exponent, cube tree statistics, the size-prefixed cube tree bytes, then the
     * leaves-per-block count and the renderset blocks.
     */
    public RendersetContainer(InputStream stream, IntReader p_intReader, SceneVersion version) throws Exception {
        intReader = p_intReader;

        center = new Point3D(stream);
        radius = Utils.readFloat32(stream);
        cuttingPlaneHeight = Utils.readFloat32(stream);
        Point3D gridStart = new Point3D(stream);
        float gridSize = Utils.readFloat32(stream);

        int maxExponent;
        // V1 stores the exponent as a single byte, V2 as an unsigned LEB128 varint.
        switch (version) {
            case V1: maxExponent = Utils.readInt8(stream); break;
            case V2: maxExponent = Utils.readUintLEB128(stream); break;
            default: throw new UnsupportedVersionForRendersetContainerException();
        }

        ArithmeticStatistics cubeTreeStatistics = new ArithmeticStatistics(stream);
        int dataSize = p_intReader.readInt(stream);
        ByteBuffer data = Utils.readBytes(stream, dataSize);
        ArithmeticDecoder decoder = new ArithmeticDecoder(data);
        decoder.Statistic = cubeTreeStatistics;

        // The root cube's edge is the grid size times 2^maxExponent, anchored at gridStart; for
        // example, gridSize 0.5 and maxExponent 3 give an edge of 4.0.
        firstCube = readRendersetCubes(decoder, (float)(gridSize * Math.pow(2, maxExponent)),  gridStart);
        if (firstCube == null)
            throw new MissingRootCubeException();

        tryFindingCube = firstCube instanceof RendersetNode;
        // This must run after the cube tree is read, because block grouping depends on the leaves
        // collected there; the int read here is the number of leaves per block.
        rendersetBlocks = readRendersetBlocks(stream, p_intReader.readInt(stream));
        // The list is only needed to hand out blocks; each leaf keeps its own block reference
        // after the clear.
        leaves.clear();
    }

    public Point3D getCenter() {
        return center;
    }

    public float getRadius() {
        return radius;
    }

    public float getCuttingPlaneHeight() {
        return cuttingPlaneHeight;
    }

    // Cube types: 0 = empty, 1 = node with eight children, 2 = leaf
    private RendersetCube readRendersetCubes(ArithmeticDecoder decoder, float size, Point3D coordinates) throws Exception {
        int type = decoder.Decode();
        switch (type) {
            case 0: return null;
            case 1:
                float halfSize = size / 2;
                RendersetCube[] branches = new RendersetCube[8];
                for (int i = 0; i < branches.length; i++) {
                    // Bits of the child index select the X, Y and Z half of the cube
                    Point3D v = new Point3D(halfSize * (i & 1), halfSize * (i >> 1 & 1), halfSize * (i >> 2 & 1));
                    // For i = 5 (binary 101), the child sits at coordinates + (halfSize, 0,
                    // halfSize).
                    branches[i] = readRendersetCubes(decoder, halfSize, coordinates.Add(v));
                }

                return new RendersetNode(size, coordinates, branches);
            case 2:
                RendersetLeaf leaf = new RendersetLeaf(size, coordinates);
                leaves.add(leaf);
                return leaf;
            default:
                throw new InvalidCubeTypeException();
        }
    }

    /**
     * Splits the leaves, in tree order, into consecutive groups of optimizationFactor; for
     * example, 10 leaves with a factor of 4 give groups of 4, 4 and 2. All groups share the one
     * statistics model read first, and each group's bytes are preceded by a size read through
     * intReader.
     */
    private RendersetGroupBlock[] readRendersetBlocks(InputStream stream, int optimizationFactor) throws Exception {
        ArithmeticStatistics statistics = new ArithmeticStatistics(stream);
        ArrayList<RendersetGroupBlock> blocks = new ArrayList<>();

        for (int i = 0; i < leaves.size();) {
            int rendersetsInThisBlock = Math.min(optimizationFactor, leaves.size() - i);
            int dataSize = intReader.readInt(stream);
            ByteBuffer buffer = Utils.readBytes(stream, dataSize);
            RendersetGroupBlock rendersetBlock = new RendersetGroupBlock(buffer, rendersetsInThisBlock, statistics);
            for (int j = 0; j < rendersetsInThisBlock; j++) {
                RendersetLeaf leaf = leaves.get(i + j);
                // Slot j tells the leaf which of the block's decoded sets belongs to it.
                leaf.assignRendersetBlock(rendersetBlock, j);
            }

            i += rendersetsInThisBlock;
        }

        return blocks.toArray(new RendersetGroupBlock[blocks.size()]);
    }

    /**
     * Returns null when the position falls into an empty child cube.
     */
    public SortedSet<Integer> findRenderset(Point3D position) throws Exception {
        if (tryFindingCube) {
            RendersetCube cube = firstCube;
            while (cube instanceof RendersetNode) {
                float halfSize = cube.size / 2;
                // Each axis adds its bit when the offset from the cube corner reaches half the
                // size, matching the child layout in readRendersetCubes. For example, offsets (3,
                // 1, 2.5) in a size-4 cube give 1 + 0 + 4 = 5. Negative offsets pick the lower
                // half and oversized ones the upper half, so positions outside the root still
                // reach a border cube.
                int index = (position.X - cube.coordinates.X < halfSize ? 0 : 1) +
                        (position.Y - cube.coordinates.Y < halfSize ? 0 : 2) +
                        (position.Z - cube.coordinates.Z < halfSize ? 0 : 4);
                cube = ((RendersetNode)cube).branches[index];
                if (cube == null)
                    return null;
            }

            if (cube instanceof RendersetLeaf) {
                return rendersetForLeaf((RendersetLeaf)cube);
            }
        }
        else {
            // A root leaf covers the whole space, so no descent is needed.
            return rendersetForLeaf((RendersetLeaf)firstCube);
        }

        return null;
    }

    /**
     * Decodes the leaf's block if needed and stamps its use time, then evicts the least recently
     * used decoded block once more than MAX_DECODED_RENDERSET_GROUPS are held.
     */
    private SortedSet<Integer> rendersetForLeaf(RendersetLeaf leaf) throws Exception {
        RendersetGroupBlock groupBlock = leaf.rendersetBlock;
        if (groupBlock == null)
            throw new LeafRendersetBlockNotAssignedException();

        // decodeIfNeeded returns true only when it actually decoded, so a block enters the list
        // once per decode.
        if (groupBlock.decodeIfNeeded()) {
            decodedRendersetBlocks.add(groupBlock);
        }

        // Stamping before the eviction scan gives the current block the newest time, so the scan
        // picks an older block.
        groupBlock.lastUsageTime = System.nanoTime();
        if (decodedRendersetBlocks.size() > MAX_DECODED_RENDERSET_GROUPS) {
            RendersetGroupBlock oldest = decodedRendersetBlocks.get(0);
            int index = 0;
            for (int i = 0; i < decodedRendersetBlocks.size(); i++) {
                RendersetGroupBlock block = decodedRendersetBlocks.get(i);
                if (block.lastUsageTime < oldest.lastUsageTime) {
                    oldest = block;
                    index = i;
                }
            }

            // Only the decoded sets are dropped and the encoded bytes are kept, so the block can
            // be decoded again later.
            oldest.disposeDecompressedData();
            decodedRendersetBlocks.remove(index);
        }

        if (groupBlock.decodedRenderSets == null)
            throw new NoRendersetsInBlockAfterDecodingException();
        // The returned set is the one cached in the block, not a copy.
        return groupBlock.decodedRenderSets[leaf.rendersetIndex];
    }

    /**
     * Upper bound on the number of blocks kept decoded at once.
     */
    private static int MAX_DECODED_RENDERSET_GROUPS = 3;

    /**
     * Compressed rendersets for a run of consecutive leaves, decoded as a whole and cached until
     * evicted.
     */
    private class RendersetGroupBlock {
        private ByteBuffer encodedData;
        private SortedSet<Integer>[] decodedRenderSets;
        private int rendersetCount;
        private ArithmeticStatistics statistics;
        /**
         * A nanoTime value from creation or the last lookup; it is only compared against other
         * blocks' values to choose which block to evict.
         */
        private long lastUsageTime;

        private RendersetGroupBlock(
                ByteBuffer encodedData,
                int rendersetCount,
                ArithmeticStatistics statistics) {
            this.rendersetCount = rendersetCount;
            this.encodedData = encodedData;
            this.statistics = statistics;

            lastUsageTime = System.nanoTime();
        }

        /**
         * Returns false without doing any work if the block is already decoded.
         */
        private boolean decodeIfNeeded() throws Exception {
            if (decodedRenderSets != null)
                return false;

            ((Buffer) encodedData).rewind();
            // Decoding starts from the rewound position zero, so a block decoded again after
            // eviction reads its data from the start.
            ArithmeticDecoder decoder = new ArithmeticDecoder(encodedData);
            decoder.Statistic = statistics;

            decodedRenderSets = new SortedSet[rendersetCount];
            // The first renderset is its stored difference applied to an empty set.
            SortedSet<Integer> previous = new TreeSet<>();
            // Each renderset is stored as the XOR difference to the previous one
            for (int i = 0; i < rendersetCount; i++) {
                SortedSet<Integer> currentDifference = decoder.decodeSortedSet();
                SortedSet<Integer> current = Utils.sortedSetsXor(previous, currentDifference, true);

                decodedRenderSets[i] = current;
                previous = current;
            }

            return true;
        }

        private void disposeDecompressedData() {
            decodedRenderSets = null;
        }
    }

    /**
     * An axis-aligned cube given by its minimum corner and edge length; a null child stands for an
     * empty cube.
     */
    private class RendersetCube {
        protected float size;
        protected Point3D coordinates;

        protected RendersetCube(float size, Point3D coordinates) {
            this.size = size;
            this.coordinates = coordinates;
        }
    }

    private class RendersetNode extends RendersetCube {
        private RendersetCube[] branches;

        /**
         * Rejects null or non-eight child arrays, so findRenderset's index from 0 to 7 is always
         * in range.
         */
        private RendersetNode(float size, Point3D coordinates, RendersetCube[] branches) throws Exception {
            super(size, coordinates);

            if (branches == null)
                throw new NullPointerException("null children in node constructor");
            if (branches.length != 8)
                throw new InvalidChildrenCountInNodeInitializerException();

            this.branches = branches;
        }
    }

    private class RendersetLeaf extends RendersetCube {
        /**
         * Set once by readRendersetBlocks; if it is still null, rendersetForLeaf throws.
         */
        private RendersetGroupBlock rendersetBlock;
        private int rendersetIndex;

        private RendersetLeaf(float size, Point3D coordinates) {
            super(size, coordinates);
        }

        private void assignRendersetBlock(RendersetGroupBlock block, int index) {
            rendersetBlock = block;
            rendersetIndex = index;
        }
    }

    /**
     * Leaves in depth-first order, filled by readRendersetCubes, consumed by readRendersetBlocks,
     * then cleared. This initializer runs before the constructor body even though the field is
     * declared last.
     */
    private ArrayList<RendersetLeaf> leaves = new ArrayList<>();
}
