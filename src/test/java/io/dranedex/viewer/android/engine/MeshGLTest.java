package io.dranedex.viewer.android.engine;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native helpers give what the render data binders upload. Under Robolectric like the scene
 * tests, so that one class loader (the shared sandbox) loads MeshGL and its native library.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshGLTest {
    @Test
    public void shiftInPlaceWidensUint16IndexesToShiftedInt32() {
        // V2RenderDataBufferBinder: one buffer is source (uint16) and destination (int32)
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * 4).order(ByteOrder.nativeOrder());
        buffer.asShortBuffer().put(new short[]{0, 1, 2, (short) 65535});
        MeshGL.shiftIndexes(buffer, 4 * 2, buffer, 10);
        int[] shifted = new int[4];
        buffer.asIntBuffer().get(shifted);
        assertArrayEquals(new int[]{10, 11, 12, 65545}, shifted);
    }

    @Test
    public void blendMapsUVsByScaleThenOffset() {
        // V0RenderDataBufferBinder passes scaleX, offsetX, scaleY, offsetY and the byte count
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * 4).order(ByteOrder.nativeOrder());
        buffer.asFloatBuffer().put(new float[]{1, 1, 0.5f, 0});
        MeshGL.blendLighmapCoordinates(buffer, buffer.capacity(), 2, 0.5, 3, 0.25);
        float[] uv = new float[4];
        buffer.asFloatBuffer().get(uv);
        assertArrayEquals(new float[]{2.5f, 3.25f, 1.5f, 0.25f}, uv, 0);
    }
}
