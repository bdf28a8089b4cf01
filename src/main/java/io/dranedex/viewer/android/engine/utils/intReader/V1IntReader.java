/*
 * Reads each integer as a fixed-width 32-bit value through ConvenientStreamReader.readInt32 or
 * Utils.readInt32; IntReader.getReader returns it for every scene version except V2.
 */
package io.dranedex.viewer.android.engine.utils.intReader;

import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;
import io.dranedex.viewer.android.engine.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class V1IntReader extends IntReader {
    @Override
    public int readInt(ConvenientStreamReader reader) throws IOException {
        return reader.readInt32();
    }

    @Override
    public int readInt(InputStream reader) throws IOException {
        return Utils.readInt32(reader);
    }
}
