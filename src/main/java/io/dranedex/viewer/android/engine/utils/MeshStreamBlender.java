/*
 * Copies a mesh file from input to output field by field, leaving it byte-identical except that,
 * in each mesh with a non-negative downres index, one texture coordinate array is rewritten as
 * coord * scale + offset. Every read is mirrored to output as it is consumed, and progress is
 * advanced by the bytes handled. Counts are little-endian 32-bit values.
 */
package io.dranedex.viewer.android.engine.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MeshStreamBlender {

    private AsyncTask<?, ?, ?> stop;
    private InputStream input;
    private OutputStream output;
    float scaleX,scaleY,offsetX,offsetY;

    private Utils.IProgressInc progress;

    public MeshStreamBlender(InputStream input, OutputStream output, AsyncTask<?, ?, ?> stop, Utils.IProgressInc progress){
        this.input = input;
        this.output = output;
        this.stop = stop;
        this.progress = progress;
    }

    /**
     * Returns false on any exception, including a header mismatch, an early end of stream or a bad
     * count; by then the output may already hold a partial copy.
     */
    public boolean blendLightmapsIntoTextureCoords(){
        try {
            if (readAndPassInt32() != 0x56526E65 || readAndPassUint8() != 't') {
                throw new InvalidFileFedException();
            }
            if (readAndPassLEB128() != 0) {
                throw new InvalidFileFedException();
            }
            readAndPassLEB128();

            int meshCount = readAndPassInt32();
            for (int i = 0; i < meshCount; i ++) {
                readAndBlendMesh();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The scale and offset floats appear only when the index is non-negative, and only then are
     * the two coordinate arrays blended instead of copied; each array is an int32 element count
     * followed by count times element size bytes.
     */
    private void readAndBlendMesh() throws IOException {
           int indicesPointingToDownresTexture = readAndPassInt32();
           if (indicesPointingToDownresTexture >= 0) {
               scaleX = readAndPassFloat32();
               scaleY = readAndPassFloat32();
               offsetX = readAndPassFloat32();
               offsetY = readAndPassFloat32();
           }
           pass(readAndPassInt32() * 2 * 4); //coords
           pass(readAndPassInt32() * 3 * 4); //normal frames
           pass(readAndPassInt32() * 3 * 4); //uniform frames
           pass(readAndPassInt32() * 4 * 4); //generated frames
           if (indicesPointingToDownresTexture < 0) {
               pass(readAndPassInt32() * 2 * 4); //tex coords
               pass(readAndPassInt32() * 2 * 4); //lightmap coords
           } else {
                blendLightmap();
           }
           pass(readAndPassInt32() * 2 * 4); //orig coords
           pass(readAndPassInt32() * 2 * 4); //orig pixelcoords
           // A fixed 92-byte block, copied without interpretation.
           pass(92);
           pass(readAndPassInt32() * 2); //indices
    }

    private void blendLightmap() throws IOException {
        int count1 = Utils.readInt32(input);
        ByteBuffer buffer1 = Utils.readBytes(input, byteCount(count1, 2 * 4));
        int count2 = Utils.readInt32(input);
        ByteBuffer buffer2 = Utils.readBytes(input, byteCount(count2, 2 * 4));
        // Both arrays are read before anything is written because the choice depends on count2,
        // which follows the first array: the second is rewritten when non-empty, otherwise the
        // first.
        FloatBuffer buffer = (count2 > 0 ? buffer2 : buffer1).asFloatBuffer();
        for (int i = 0; i < buffer.capacity(); i += 2) {
            float x = buffer.get(i) * scaleX + offsetX;
            float y = buffer.get(i + 1) * scaleY + offsetY;
            buffer.put(i, x);
            buffer.put(i + 1, y);
        }
        writeInt32(count1);
        output.write(buffer1.array());
        progress.ProgressInc(4 + buffer1.capacity());
        writeInt32(count2);
        output.write(buffer2.array());
        progress.ProgressInc(4 + buffer2.capacity());
    }

    /**
     * Rejects negative counts and those whose byte size would exceed int range, for example a
     * count above 268435455 with 8-byte elements.
     */
    private static int byteCount(int count, int elementSize) throws IOException {
        if (count < 0 || count > Integer.MAX_VALUE / elementSize) {
            throw new IOException("Invalid element count: " + count);
        }
        return count * elementSize;
    }

    /**
     * Copies count bytes in chunks of up to 8 KB, looping over short reads; a negative count
     * throws, and progress is reported once the whole span is copied.
     */
    private void pass(int count) throws IOException {
        if (count == 0) return;
        if (count < 0) {
            throw new IOException("Invalid byte count: " + count);
        }
        byte[] buffer = new byte[8192];
        for (int i = 0; i < count; ) {
            int s = Math.min(buffer.length, count - i);
            int ret = input.read(buffer, 0, s);
            if (ret < 0) {
                throw new IOException("Unexpected end of file");
            }
            output.write(buffer, 0, ret);
            i += ret;
        }
        progress.ProgressInc(count);
    }

    private int readAndPassUint8() throws IOException {
        progress.ProgressInc(1);
        int uint8 = input.read();
        output.write(uint8);
        return uint8;
    }

    /**
     * Progress is counted before reading; bytes assemble little-endian, so 01 00 00 00 gives 1,
     * and the value is written back in the same order.
     */
    private int readAndPassInt32() throws IOException {
        progress.ProgressInc(4);
        int byte1 = input.read();
        if (byte1 < 0) {
            throw new IOException("Unexpected end of file");
        }
        int byte2 = input.read();
        if (byte2 < 0) {
            throw new IOException("Unexpected end of file");
        }
        int byte3 = input.read();
        if (byte3 < 0) {
            throw new IOException("Unexpected end of file");
        }
        int byte4 = input.read();
        if (byte4 < 0) {
            throw new IOException("Unexpected end of file");
        }
        int int32 = byte1 | (byte2 << 8) | (byte3 << 16) | (byte4 << 24);
        writeInt32(int32);
        return int32;
    }

    private void writeInt32(int value) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
        buffer.rewind();
        output.write(buffer.array());
    }

    private int readAndPassLEB128() throws IOException {
        int ret = Utils.readUintLEB128(input);
        Utils.writeUintLEB128(output, ret);
        return ret;
    }

    private float readAndPassFloat32() throws IOException {
        return Float.intBitsToFloat(readAndPassInt32());
    }

}
