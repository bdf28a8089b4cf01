/*
 * Wraps one InputStream and forwards each read to the matching static Utils helper, so successive
 * calls consume consecutive fields of the stream in call order, and any IOException propagates to
 * the caller.
 */
package io.dranedex.viewer.android.engine.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ConvenientStreamReader {
    private InputStream stream;

    public InputStream getStream() {
        return stream;
    }

    public ConvenientStreamReader(InputStream stream) {
        this.stream = stream;
    }

    public int readInt32() throws IOException {
        return Utils.readInt32(stream);
    }

    public int readUInt8() throws IOException {
        return Utils.readUint8(stream);
    }

    public boolean readBool() throws IOException {
        return Utils.readBool(stream);
    }

    public int readUintLEB128() throws IOException {
        return Utils.readUintLEB128(stream);
    }

    public float readFloat32() throws IOException {
        return Utils.readFloat32(stream);
    }

    public ByteBuffer readData(int byteCount) throws IOException {
        return Utils.readBytes(stream, byteCount);
    }

    /**
     * Same as readData except that it delegates to Utils.readBytesAllocateDirect.
     */
    public ByteBuffer readDataDirect(int byteCount) throws IOException {
        return Utils.readBytesAllocateDirect(stream, byteCount);
    }

    public void skip(int i) throws IOException {
        Utils.SkipBytes(stream, i);
    }
}
