/*
 * Decodes one mesh in the V1 layout, which matches the V0 layout through the material index. After
 * that it carries four bounds blocks instead of two: a bounding sphere, a second bounding sphere,
 * a reflection box and a box given by two points. Each block is preceded by a flag byte that must
 * equal 1, and each missing block raises its own exception, so the failing block can be told
 * apart. Vertex arrays, the skipped extra UV sets and the 16-bit indices are checked exactly as in
 * the V0 reader, and all results are packed into a V1MeshTemplate.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading;

import io.dranedex.viewer.android.engine.entities.Lightmap;
import io.dranedex.viewer.android.engine.entities.ReflectionProbeProperty;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.InvalidStructuresCountException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.MissingBoundingBoxException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.MissingBoundingSphereException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.MissingReflectionBoxException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.MissingSecondBoundingSphereException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.UnsupportedFileFormatException;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.V1MeshTemplate;
import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;

import java.nio.ByteBuffer;

public class V1MeshReader implements MeshReader {
    
    @Override
    public MeshTemplate readMeshTemplate(ConvenientStreamReader reader) throws Exception {
        Lightmap lightmap = Lightmap.readLightmapV0(reader.getStream());

        // Reuses the V0 probe reader, which keeps only the heaviest probe and resets its weight to
        // 1.
        ReflectionProbeProperty probe = V0MeshReader.readReflectionProperties(reader);

        int nVertices = reader.readInt32();

        // The 65536 cap matches 2-byte indices, which can address vertices 0 to 65535.
        if (nVertices > 65536){
            throw new UnsupportedFileFormatException();
        }
        // Zero or negative counts are rejected before any buffer is sized.
        if (nVertices <= 0){
            throw new InvalidStructuresCountException();
        }

        // Positions and normals take 12 bytes per vertex, tangents 16 and each UV set 8.
        ByteBuffer vertices = reader.readData(nVertices*12);
        int nNormals = reader.readInt32();
        // An optional array is either absent, with count 0, or has one entry per vertex.
        if (nNormals != 0 && nNormals != nVertices){
            throw new InvalidStructuresCountException();
        }
        ByteBuffer normals = reader.readData(nNormals*12);
        int nTangents = reader.readInt32();
        if (nTangents != 0 && nTangents != nVertices){
            throw new InvalidStructuresCountException();
        }
        ByteBuffer tangents = reader.readData(nTangents*16);
        int nUvs = reader.readInt32();
        if (nUvs != 0 && nUvs != nVertices){
            throw new InvalidStructuresCountException();
        }
        // UV data goes into direct buffers, unlike positions, normals and tangents.
        ByteBuffer uvs = reader.readDataDirect(nUvs*8);
        int nUvs1 = reader.readInt32();
        if (nUvs1 != 0 && nUvs1 != nVertices){
            throw new InvalidStructuresCountException();
        }
        ByteBuffer uv1s = reader.readDataDirect(nUvs1*8);
        int nUvs2 = reader.readInt32();
        // Extra UV counts are unrelated to the vertex count; bounding them by Integer.MAX_VALUE /
        // 8 keeps the skip length from overflowing.
        if (nUvs2 < 0 || nUvs2 > Integer.MAX_VALUE / 8){
            throw new InvalidStructuresCountException();
        }
        reader.skip(nUvs2*8);
        int nUvs3 = reader.readInt32();
        if (nUvs3 < 0 || nUvs3 > Integer.MAX_VALUE / 8){
            throw new InvalidStructuresCountException();
        }

        reader.skip(nUvs3*8);

        if (nVertices == 0  ||
                (nNormals != 0 && nNormals != nVertices) ||
                (nTangents != 0 && nTangents != nVertices) ||
                (nUvs != 0 && nUvs != nVertices) ||
                (nUvs1 != 0 && nUvs1 != nVertices)){
            throw new InvalidStructuresCountException();
        }
        int submeshType = reader.readInt32();
        // Only submesh type 1 is supported.
        if ( submeshType != 1){
            throw new UnsupportedFileFormatException();
        }
        int materialIndex = reader.readInt32();

        boolean hasBounds = reader.readUInt8()==1;
        if (!hasBounds)
            throw new MissingBoundingSphereException();

        // In each sphere block the radius is read before the center.
        float radius = reader.readFloat32();
        Point3D center = new Point3D(reader.getStream());

        hasBounds = reader.readUInt8()==1;
        if (!hasBounds)
            throw new MissingSecondBoundingSphereException();

        float radius2 = reader.readFloat32();
        Point3D center2 = new Point3D(reader.getStream());

        hasBounds = reader.readUInt8()==1;
        if (!hasBounds)
            throw new MissingReflectionBoxException();

        // The reflection box is read as center, then extents.
        Point3D refBoxcenter = new Point3D(reader.getStream());
        Point3D refBoxExtents = new Point3D(reader.getStream());

        hasBounds = reader.readUInt8()==1;
        if (!hasBounds)
            throw new MissingBoundingBoxException();

        // The final block is read as two points, min then max.
        Point3D boxmin = new Point3D(reader.getStream());
        Point3D boxmax = new Point3D(reader.getStream());

        int nIndices = reader.readInt32();
        // Bounded so nIndices*2 cannot overflow, with 2 bytes per index; a count of 0 yields an
        // empty buffer.
        if (nIndices < 0 || nIndices > Integer.MAX_VALUE / 2){
            throw new InvalidStructuresCountException();
        }

        ByteBuffer directIndices = reader.readDataDirect(nIndices*2);

        // The argument order pairs each sphere center with its radius and must follow the template
        // constructor's order.
        return new V1MeshTemplate(directIndices, vertices, normals, tangents, uvs, uv1s, materialIndex,
                center, radius, center2, radius2, refBoxcenter, refBoxExtents, boxmin, boxmax, probe, lightmap);
    }
}
