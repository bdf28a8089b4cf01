/*
 * Parses one mesh record of the V2 scene format into a V2MeshTemplate. It resolves the record's
 * material and reflection probe against arrays handed to the constructor, so those arrays must be
 * read before any mesh. readMeshTemplate consumes fields strictly in stream order: material index,
 * lightmap, probe index, four flag-guarded bound blocks, the draw-part count, component types,
 * then vertex and index counts; reading any field out of turn shifts every later one.
 * readComponentType turns each numeric code into a MeshComponentType. No vertex or index bytes are
 * read here; only their byte lengths are computed and stored in the template.
 */
package io.dranedex.viewer.android.engine.sceneReading.meshReading;

import io.dranedex.viewer.android.engine.entities.Lightmap;
import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.sceneReading.materials.MaterialProperties;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.CompositDrawMeshesAreNotSupportedException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.IntegerIndexesNotSupportedException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.InvalidStructuresCountException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.MeshComponentTypeNotSupportedException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.MissingBoundingBoxException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.MissingBoundingSphereException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.MissingReflectionBoxException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.MissingSecondBoundingSphereException;
import io.dranedex.viewer.android.engine.sceneReading.meshReading.exception.UnknownMeshComponentTypeException;
import io.dranedex.viewer.android.engine.sceneReading.modelReading.exception.InvalidMaterialIndexException;
import io.dranedex.viewer.android.engine.sceneReading.modelReading.exception.InvalidReflectionProbeIndexException;
import io.dranedex.viewer.android.engine.sceneReading.templates.MeshTemplate;
import io.dranedex.viewer.android.engine.sceneReading.templates.V2MeshTemplate;
import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;

import java.util.ArrayList;

public class V2MeshReader implements MeshReader
{
    /**
     * Material table indexed by each mesh's material index; the constructor stores the caller's
     * array reference.
     */
    private MaterialProperties[] materialProperties;
    /**
     * Probe table, indexed by the stored probe index minus one.
     */
    private ReflectionProbe[] reflectionProbes;

    public V2MeshReader(MaterialProperties[] materialProperties, ReflectionProbe[] reflectionProbes)
    {
        this.materialProperties = materialProperties;
        this.reflectionProbes = reflectionProbes;
    }

    @Override
    public MeshTemplate readMeshTemplate(ConvenientStreamReader stream) throws Exception
    {
        // Used unshifted as an index into materialProperties, and checked against its bounds only
        // after the whole record has been read.
        int materialIndex = stream.readUintLEB128();
        Lightmap lightmap = Lightmap.readLightmapV2(stream.getStream());
        // Stored shifted by one so that zero can mean no probe: stored 0 gives -1 and no probe,
        // stored 3 gives index 2.
        int reflectionProbeIndex = stream.readUintLEB128()-1;

        // Each bound block is preceded by a presence flag and all four are required; a false flag
        // throws with the stream left part-way through the record.
        if(!stream.readBool()) throw new MissingBoundingSphereException();
        float boundSphereRadius = stream.readFloat32();
        Point3D boundSphereCenter = new Point3D(stream.getStream());
        if(!stream.readBool()) throw new MissingSecondBoundingSphereException();
        float boundSphereRadius2 = stream.readFloat32();
        Point3D boundSphereCenter2 = new Point3D(stream.getStream());
        if(!stream.readBool()) throw new MissingReflectionBoxException();
        Point3D reflectionMin = new Point3D(stream.getStream());
        Point3D reflectionMax = new Point3D(stream.getStream());
        if(!stream.readBool()) throw new MissingBoundingBoxException();
        Point3D boundBoxMin = new Point3D(stream.getStream());
        Point3D boundBoxMax = new Point3D(stream.getStream());

        // A mesh must consist of exactly one draw part; any other count, including zero, throws.
        if(stream.readUintLEB128() != 1) throw new CompositDrawMeshesAreNotSupportedException();
        // Vertex, normal and tangent types are read in this fixed order, before the UV list.
        MeshComponentType compVertex = readComponentType(stream);
        MeshComponentType compNormal = readComponentType(stream);
        MeshComponentType compTangent = readComponentType(stream);
        // One component type follows per UV entry. A count of zero gives an empty compUVs array.
        int uvCount = stream.readUintLEB128();
        if(uvCount < 0) throw new InvalidStructuresCountException();
        ArrayList<MeshComponentType> uvComponents = new ArrayList<>();

        for(int i=0; i<uvCount; ++i) uvComponents.add(readComponentType(stream));
        MeshComponentType[] compUVs = uvComponents.toArray(new MeshComponentType[0]);

        // skipped value, not used
        stream.readUintLEB128();
        int vertexCnt = stream.readUintLEB128();
        int indexCount = stream.readUintLEB128();
        int bytesPerVertex = 0;

        // The index block uses 2 bytes per index (see indexDataLength), so vertex numbers must fit in
        // 16 bits. 65535 vertices pass and 65536 throws.
        if(vertexCnt >= 65536) throw new IntegerIndexesNotSupportedException();

        // The per-vertex stride comes from the component types alone, so it is known before any
        // vertex bytes are read.
        bytesPerVertex = V2MeshTemplate.calculateBlockLength(
                compVertex, compNormal, compTangent, compUVs);

        int indexDataLength;
        int elementDataLength;

        // Two bytes per index and one stride per vertex: 300 indexes give 600 bytes, and 100
        // vertices at a 32-byte stride give 3200 bytes.
        indexDataLength = indexCount * 2;
        elementDataLength = vertexCnt * bytesPerVertex;

        MaterialProperties matProperties;
        // An out-of-range material index throws InvalidMaterialIndexException rather than yielding
        // a template without a material.
        if(materialIndex < 0 || materialIndex >= materialProperties.length) throw new InvalidMaterialIndexException();
        matProperties = materialProperties[materialIndex];

        // Index -1 (stored zero) keeps reflProbe null, an index in range picks that probe, and a
        // non-negative index past the end throws.
        ReflectionProbe reflProbe = null;
        if(reflectionProbeIndex >= 0 && reflectionProbeIndex < reflectionProbes.length)
            reflProbe = reflectionProbes[reflectionProbeIndex];
        else if(reflectionProbeIndex >= 0)throw new InvalidReflectionProbeIndexException();

        return new V2MeshTemplate(
            compVertex, compNormal,
            compTangent, compUVs,
            boundSphereCenter, boundSphereRadius,
            boundSphereCenter2, boundSphereRadius2,
            reflectionMin, reflectionMax,
            boundBoxMin, boundBoxMax,
            lightmap, matProperties, reflProbe,
            indexDataLength, elementDataLength,
            indexCount, vertexCnt,
            bytesPerVertex
            );
    }

    /**
     * Reads one LEB128 code and maps 0 to 10 onto component types in order, so 9 gives FLOAT32 and
     * 10 gives FLOAT16. A code such as 11 throws UnknownMeshComponentTypeException, and a known
     * type whose isSupported() is false throws MeshComponentTypeNotSupportedException.
     */
    private MeshComponentType readComponentType(ConvenientStreamReader stream) throws Exception
    {
        MeshComponentType comp = null;
        switch(stream.readUintLEB128()) // MeshComponentType
        {
            case 0: comp = MeshComponentType.NONE;break;
            case 1: comp = MeshComponentType.SIGNED_BYTE;break;
            case 2: comp = MeshComponentType.SIGNED_BYTE_NORMALIZED;break;
            case 3: comp = MeshComponentType.UNSIGNED_BYTE;break;
            case 4: comp = MeshComponentType.UNSIGNED_BYTE_NORMALIZED;break;
            case 5: comp = MeshComponentType.SIGNED_SHORT;break;
            case 6: comp = MeshComponentType.SIGNED_SHORT_NORMALIZED;break;
            case 7: comp = MeshComponentType.UNSIGNED_SHORT;break;
            case 8: comp = MeshComponentType.UNSIGNED_SHORT_NORMALIZED;break;
            case 9: comp = MeshComponentType.FLOAT32;break;
            case 10: comp = MeshComponentType.FLOAT16;break;
            default: throw new UnknownMeshComponentTypeException();
        }
        if(!comp.isSupported()) throw new MeshComponentTypeNotSupportedException();
        return comp;
    }
}
