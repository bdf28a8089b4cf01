package io.dranedex.viewer.android.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: writes scene (geometry) and texture files of versions 0, 1 and 2 in the layouts the
 * engine's readers parse (SceneReader, V0/V2ModelReader, the mesh and material readers, Skybox,
 * RenderModesReader, TextureReader). The scene is one mesh, a 10 x 10 m room 3 m high without a
 * ceiling, drawn from both sides, with one material using texture 0 (4 x 4 RGBA; in V0 and V1 with its
 * mipmap levels, so a GPU short of memory can take it with the top level dropped). A skybox adds
 * textures: 1..6 for six sides, or 1 as a cube map. V1 and V2 render modes give flight, orbit,
 * plan and walk; V0 gives plain walking inside the room's walls.
 * main(dir) writes the demo files v0, v1, v2 and expired (.geom and .tex) into dir.
 */
public final class SceneWriter {
    public static final int NONE = -1, SIX_SIDES = 0, CUBEMAP = 1;
    static final int VERTICES = 20, INDICES = 60, GL_RGBA = 0x1908, GL_UNSIGNED_BYTE = 0x1401;
    /** Mesh space is Y-up: the floor and four walls, each as origin, u edge, v edge. */
    static final float[][] FACES = {{-5, 0, -5, 10, 0, 0, 0, 0, 10}, {-5, 0, -5, 0, 0, 10, 0, 3, 0},
            {5, 0, -5, 0, 0, 10, 0, 3, 0}, {-5, 0, -5, 10, 0, 0, 0, 3, 0}, {-5, 0, 5, 10, 0, 0, 0, 3, 0}};
    static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /** Little-endian writer: i int32, s int16, b byte, l LEB128, f float32, n the scene's int. */
    static final class Out extends ByteArrayOutputStream {
        final boolean leb;

        Out(boolean leb) { this.leb = leb; }

        Out i(int... v) { for (int x : v) for (int k = 0; k < 32; k += 8) write(x >>> k); return this; }

        Out s(int v) { write(v); write(v >> 8); return this; }

        Out b(int... v) { for (int x : v) write(x); return this; }

        Out l(int... v) {
            for (int x : v) {
                for (; x >>> 7 != 0; x >>>= 7) write(x & 0x7F | 0x80);
                write(x);
            }
            return this;
        }

        Out n(int... v) { return leb ? l(v) : i(v); }

        Out f(float... v) { for (float x : v) i(Float.floatToIntBits(x)); return this; }
    }

    /** skybox: NONE, SIX_SIDES, CUBEMAP, or any other number as an (invalid) type. */
    public static byte[] scene(int version, int skybox) {
        Out o = new Out(version == 2);
        if (version > 0) o.i(1701728854).b(116).l(0, version);
        if (version < 2) {
            o.i(1);                                           // mesh count
            o.i(-1, 0);                                       // no lightmap, no reflection probes
            for (int k = 0; k < 4; k++) {                     // positions, normals, tangents, uv0
                o.i(VERTICES);
                for (int v = 0; v < VERTICES; v++) o.f(attribute(k, v));
            }
            o.i(0, 0, 0, 1, 0);                               // no uv1..uv3; submesh type 1; material 0
            o.b(1).f(8, 0, 1.5f, 0);                          // bounding sphere radius, centre
            if (version == 1) o.b(1).f(8, 0, 1.5f, 0);        // second sphere
            o.b(1).f(0, 1.5f, 0, 5, 1.5f, 5);                 // reflection box centre, extents
            if (version == 1) o.b(1).f(-5, -5, 0, 5, 5, 3);   // bounding box (Z up, as Plan reads it)
            o.i(INDICES);
            indices(o);
            o.i(1);
            material(o);
            o.i(0, 0, skybox == NONE ? 0 : 1);                // no lightmaps, no probes; skybox flag
        } else {
            o.l(1);
            material(o);
            o.l(0, 1, 0, 0, 0);                               // no probes; one mesh: material 0, no lightmap, no probe
            o.b(1).f(8, 0, 1.5f, 0).b(1).f(8, 0, 1.5f, 0).b(1).f(-5, 0, -5, 5, 3, 5).b(1).f(-5, -5, 0, 5, 5, 3);
            o.l(1, 9, 9, 9, 1, 9, 0, VERTICES, INDICES);      // float32 position, normal, tangent, one uv set
            for (int v = 0; v < VERTICES; v++)
                for (int k = 0; k < 4; k++) o.f(attribute(k, v));
            indices(o);
            o.b(skybox == NONE ? 0 : 1);
        }
        if (skybox != NONE) {
            o.n(skybox);
            for (int t = 0; t < (skybox == SIX_SIDES ? 6 : 1); t++) o.n(t + 2); // textures 1.. stored +1
            o.i(0xFFFFFFFF);                                  // colour ARGB
        }
        o.f(IDENTITY);
        if (version < 2) o.f(0);                               // trailing float
        if (version == 0) {
            // PlainMovement: one 20 m cell that sees mesh 0; the room's four walls
            o.f(20, -10).i(1).f(-10).i(1, 1, 0);
            o.i(4).f(-5, -5, 5, -5, 5, 5, -5, 5).i(8, 0, 1, 1, 2, 2, 3, 3, 0);
            return o.toByteArray();
        }
        o.n(1).f(3);                                           // soft clipping plane: plan shows meshes up to 3 m
        // Walk surface: one block of one 10 m tile at height 0 centred on the origin; step 0.5, eyes 1.6
        o.b(1).f(10).n(1).f(3).n(1).f(-5, -5, 0).n(1, 1, 1).f(0.5f, 1.6f).n(0, 0, 0).f(0);
        stats(o, 0, 1);
        stats(o, 0, 0);
        stats(o, 0, 0);
        stats(o, 0, 1);
        // Arithmetic code, one bit per 0/1 symbol, LSB first: tile mask {0} (1, 0), height 0 and no
        // border lines (no bits), visible meshes {0} (1, 0): bits 0 1 0 1
        o.n(1).b(0x0A);
        // Renderset container: centre, radius (orbit radius >= 1), cutting plane, grid start, size
        o.b(1).f(0, 0, 1.5f, 8, 0, -8, -8, -8, 16);
        if (version == 2) o.l(0); else o.b(0);                 // max exponent
        stats(o, 2, 2);                                        // cube tree: a single leaf, no data
        o.n(0, 1);                                             // optimization factor 1
        stats(o, 0, 1);
        o.n(1).b(0x02);                                        // the leaf's renderset {0}: 1, 0
        return o.toByteArray();
    }

    /** skybox as for scene: six sides add 2D textures 1..6, a cube map adds cube texture 1. */
    public static byte[] textures(int version, int skybox) {
        return textures(version, skybox, false);
    }

    /** split (V2): the room texture's alpha comes from a second component; both components with mipmaps. */
    public static byte[] textures(int version, int skybox, boolean split) {
        Out o = new Out(true);
        int count = skybox == SIX_SIDES ? 7 : skybox == CUBEMAP ? 2 : 1;
        if (version == 2) o.i(0x656E7256).b('t').l(1, 1, 0);
        o.l(count);
        for (int t = 0; t < count; t++) {
            boolean cube = skybox == CUBEMAP && t == 1, mipmaps = (version < 2 || split) && t == 0; // room: 4x4, 2x2, 1x1
            int components = split && t == 0 ? 2 : 1;
            if (version == 2)   // rgb from component 0, alpha from the last one
                o.l(cube ? 1 : 0, 4, 4, 0).f(1).l(1, 2, 3, 0, 4 * components);
            else
                o.l(4, 4, cube ? 6 : 1).f(1).l(0).b(0).l(GL_RGBA, GL_UNSIGNED_BYTE).b(mipmaps ? 1 : 0);
            for (int c = 0; c < components; c++) {
                if (version == 2) o.l(0, GL_RGBA, GL_UNSIGNED_BYTE).b(mipmaps ? 1 : 0).l(0); // uncompressed
                for (int size = 4; size >= (mipmaps ? 1 : 4); size /= 2) {
                    for (int face = 0; face < (cube ? 6 : 1); face++) {
                        o.l(size * size * 4);
                        for (int p = 0; p < size * size; p++) {   // a grey checker; sky faces in blues
                            int g = (p + p / size) % 2 == 0 ? 0xC0 : 0x60, k = t + face;
                            if (t == 0) o.b(g, g, g, 255);
                            else o.b(0x30 + 0x18 * k, 0x60 + 0x10 * k + p, 0xFF, 255);
                        }
                    }
                }
            }
        }
        return o.toByteArray();
    }

    /** Attribute k (0 position, 1 normal, 2 tangent, 3 uv) of vertex v, corner v % 4 of face v / 4. */
    static float[] attribute(int k, int v) {
        float[] f = FACES[v / 4];
        int c = v % 4;
        float a = c == 1 || c == 2 ? 1 : 0, b = c >= 2 ? 1 : 0;
        float lu = Math.abs(f[3] + f[4] + f[5]), lv = Math.abs(f[6] + f[7] + f[8]);
        float[] r = new float[k == 3 ? 2 : k == 2 ? 4 : 3];
        for (int j = 0; j < 3 && k < 3; j++)
            r[j] = k == 0 ? f[j] + a * f[3 + j] + b * f[6 + j]
                    : k == 1 ? (f[3 + (j + 1) % 3] * f[6 + (j + 2) % 3] - f[3 + (j + 2) % 3] * f[6 + (j + 1) % 3]) / lu / lv
                    : f[3 + j] / lu;
        if (k == 2) r[3] = 1;
        if (k == 3) { r[0] = a * lu / 2; r[1] = b * lv / 2; }
        return r;
    }

    /** Two triangles per face, each in both windings, as uint16. */
    static void indices(Out o) {
        for (int f = 0; f < 5; f++)
            for (int i : new int[]{0, 1, 2, 0, 2, 3, 0, 2, 1, 0, 3, 2}) o.s(4 * f + i);
    }

    static void material(Out o) {
        if (o.leb) o.b(0);                                   // V2: linear lighting off
        o.n(0, 0).f(0, 0, 1, 1, 0, 0, 1, 1).i(0xFFFFFFFF);   // standard, opaque; uv transforms; albedo white
        o.n(1, 0).f(0, 0.5f);                                // albedo texture 0 (+1), no metallic map: metallic, gloss
        o.n(0, 0, 0).i(0).n(0, 0, 0, 0);                     // no normal, height, occlusion maps; no emission; no detail
    }

    /** ArithmeticStatistics: Min..Max each of frequency 1; both escapes 0 (a 0, then 1 more 0). */
    static void stats(Out o, int min, int max) {
        o.i(min, max);
        for (int s = min; s <= max; s++) o.s(1);
        o.s(0).b(1);
    }

    public static void main(String[] args) throws IOException {
        String[][] demo = {{"v0", "0", "-1"}, {"v1", "1", "1"}, {"v2", "2", "0"}, {"expired", "1", "-1"}};
        for (String[] d : demo) {
            int version = Integer.parseInt(d[1]), skybox = Integer.parseInt(d[2]);
            Files.write(new File(args[0], d[0] + ".geom").toPath(), scene(version, skybox));
            Files.write(new File(args[0], d[0] + ".tex").toPath(), textures(version, skybox));
        }
    }
}
