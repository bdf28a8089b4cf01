/*
 * Reads each integer as an unsigned LEB128 varint through readUintLEB128 on the stream reader or
 * in Utils; IntReader.getReader returns it only for SceneVersion.V2.
 */
package io.dranedex.viewer.android.engine.utils.intReader;

import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;
import io.dranedex.viewer.android.engine.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class V2IntReader extends IntReader {
    @Override
    public int readInt(ConvenientStreamReader reader) throws IOException {
        return reader.readUintLEB128();
    }

    @Override
    public int readInt(InputStream reader) throws IOException {
        return Utils.readUintLEB128(reader);
    }
}
