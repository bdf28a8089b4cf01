/*
 * ByteArrayOutputStream that can append an int in the platform's native byte order and exposes its
 * internal buffer and count; only the first getCount() bytes of getBuf() hold written data.
 */
package io.dranedex.viewer.android.engine.utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConvenientByteArrayOutputStream extends ByteArrayOutputStream {
    private static ByteBuffer conversionBuffer = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());

    public void writeInt(int i) {
        conversionBuffer.rewind();
        conversionBuffer.putInt(i);
        write(conversionBuffer.array(), 0, 4);
    }

    public int getCount() {
        return count;
    }

    public byte[] getBuf() {
        return buf;
    }
}
