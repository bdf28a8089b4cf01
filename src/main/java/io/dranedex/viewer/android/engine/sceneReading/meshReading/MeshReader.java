/*
 * Contract for decoding one mesh template from a binary stream, implemented by the V0 and V1 mesh
 * readers.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading;

import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;

public interface MeshReader {
    MeshTemplate readMeshTemplate(ConvenientStreamReader reader) throws Exception;
}
