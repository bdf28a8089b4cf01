/*
 * A 4×4 float matrix for the viewer's transforms, kept as a flat array of 16 that is handed
 * unchanged to OpenGL ES as a uniform. Points are treated as row vectors: x' = m[0]x + m[4]y +
 * m[8]z + m[12], divided by w = m[3]x + m[7]y + m[11]z + m[15], so translation lives in m[12..14].
 * Static factories start from the identity and build translation, scale, rotation, perspective and
 * orthographic matrices. Mul and SMul chain these so that earlier factors act on points first. A
 * finished matrix can test bounding spheres against its side clip planes, find its eye point,
 * invert itself, or transform points and packed float buffers.
 */
package io.dranedex.viewer.android.engine.geometry;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.utils.Utils;

import java.io.InputStream;
import java.nio.FloatBuffer;

/**
 * Instances change only through writes to m or SetIdentity; every other instance method leaves
 * this matrix as it was.
 */
public class Matrix4x4
{
    public Matrix4x4()
    {
        m = new float[16];
        SetIdentity();
    }

    /**
     * Copies the 16 values, so later changes to either matrix do not reach the other.
     */
    public Matrix4x4(Matrix4x4 other)
    {
        m = new float[16];
        for (int i = 0; i < 16; ++i)
            m[i] = other.m[i];
    }

    /**
     * Reads exactly 16 floats with Utils.readFloat32, in stream order; an exception from a read
     * propagates out of the constructor.
     */
    public Matrix4x4(InputStream i) throws Exception
    {
        m = new float[16];
        for (int j=0; j<16; j++) {
            m[j] = Utils.readFloat32(i);
        }
    }

    /**
     * Uses the first 16 elements, narrowing each to float. A shorter array throws
     * ArrayIndexOutOfBoundsException, and extra elements are ignored. Inverted relies on this
     * constructor to turn its double results into a matrix.
     */
    public Matrix4x4(double[] arr) {
        m = new float[16];
        for (int i = 0; i < 16; ++i)
            m[i] = (float) arr[i];
    }

    /**
     * Copies the first 16 elements into a fresh array rather than keeping arr.
     */
    public Matrix4x4(float[] arr) {
        m = new float[16];
        for (int i = 0; i < 16; ++i)
            m[i] = arr[i];
    }

    /**
     * Uploads m as one mat4 without transposing, so the shader sees m[0..3] as its first column.
     * Like any glUniform call, it applies to the program in use on the thread that owns the GL
     * context.
     */
    public void bindToUniform(int uniform) {
        GLES20.glUniformMatrix4fv(uniform, 1, false, m, 0);
    }

    /**
     * The final modifier fixes only the array reference; the factories and callers write its 16
     * entries directly.
     */
    public final float m[];

    /**
     * Overwrites all 16 entries, so it also resets a matrix filled from a stream or an array.
     */
    public void SetIdentity()
    {
        m[0] = 1;
        m[1] = 0;
        m[2] = 0;
        m[3] = 0;
        m[4] = 0;
        m[5] = 1;
        m[6] = 0;
        m[7] = 0;
        m[8] = 0;
        m[9] = 0;
        m[10] = 1;
        m[11] = 0;
        m[12] = 0;
        m[13] = 0;
        m[14] = 0;
        m[15] = 1;
    }

    /**
     * Returns this·M[0]·M[1]… as a new matrix, leaving this matrix and every argument unchanged;
     * with no arguments it returns a copy of this. For points, the result applies this first, then
     * each argument in order. A starts as a copy, so passing this as an argument still reads
     * unchanged values.
     */
    public Matrix4x4 Mul(Matrix4x4 ... M)
    {
        Matrix4x4 A = new Matrix4x4(this);
        Matrix4x4 C = new Matrix4x4();

        for (Matrix4x4 B : M)
        {
            C.m[0] = A.m[0] * B.m[0] + A.m[1] * B.m[4] + A.m[2] * B.m[8]  + A.m[3] * B.m[12];
            C.m[1] = A.m[0] * B.m[1] + A.m[1] * B.m[5] + A.m[2] * B.m[9]  + A.m[3] * B.m[13];
            C.m[2] = A.m[0] * B.m[2] + A.m[1] * B.m[6] + A.m[2] * B.m[10] + A.m[3] * B.m[14];
            C.m[3] = A.m[0] * B.m[3] + A.m[1] * B.m[7] + A.m[2] * B.m[11] + A.m[3] * B.m[15];
            C.m[4] = A.m[4] * B.m[0] + A.m[5] * B.m[4] + A.m[6] * B.m[8]  + A.m[7] * B.m[12];
            C.m[5] = A.m[4] * B.m[1] + A.m[5] * B.m[5] + A.m[6] * B.m[9]  + A.m[7] * B.m[13];
            C.m[6] = A.m[4] * B.m[2] + A.m[5] * B.m[6] + A.m[6] * B.m[10] + A.m[7] * B.m[14];
            C.m[7] = A.m[4] * B.m[3] + A.m[5] * B.m[7] + A.m[6] * B.m[11] + A.m[7] * B.m[15];
            C.m[8] = A.m[8] * B.m[0] + A.m[9] * B.m[4] + A.m[10]* B.m[8]  + A.m[11]* B.m[12];
            C.m[9] = A.m[8] * B.m[1] + A.m[9] * B.m[5] + A.m[10]* B.m[9]  + A.m[11]* B.m[13];
            C.m[10] = A.m[8] * B.m[2] + A.m[9] * B.m[6] + A.m[10]* B.m[10] + A.m[11]* B.m[14];
            C.m[11] = A.m[8] * B.m[3] + A.m[9] * B.m[7] + A.m[10]* B.m[11] + A.m[11]* B.m[15];
            C.m[12] = A.m[12]* B.m[0] + A.m[13]* B.m[4] + A.m[14]* B.m[8]  + A.m[15]* B.m[12];
            C.m[13] = A.m[12]* B.m[1] + A.m[13]* B.m[5] + A.m[14]* B.m[9]  + A.m[15]* B.m[13];
            C.m[14] = A.m[12]* B.m[2] + A.m[13]* B.m[6] + A.m[14]* B.m[10] + A.m[15]* B.m[14];
            C.m[15] = A.m[12]* B.m[3] + A.m[13]* B.m[7] + A.m[14]* B.m[11] + A.m[15]* B.m[15];

            // Swapping avoids allocating: A now holds the running product and the old A becomes
            // scratch. C and A must stay distinct objects, since writing into the matrix being
            // read would corrupt the later entries.
            Matrix4x4 Tmp = C;
            C = A;
            A = Tmp;
        }

        return A;
    }

    /**
     * Same product as Mul, but it starts from a copy of M[0] instead of this; no arguments give
     * the identity and one argument gives a copy.
     */
    public static Matrix4x4 SMul(Matrix4x4 ... M)
    {
        if (M.length == 0)
            return new Matrix4x4();

        Matrix4x4 A = new Matrix4x4(M[0]);
        Matrix4x4 C = new Matrix4x4();

        for (int i = 1; i < M.length; ++i)
        {
            Matrix4x4 B = M[i];
            C.m[0] = A.m[0] * B.m[0] + A.m[1] * B.m[4] + A.m[2] * B.m[8]  + A.m[3] * B.m[12];
            C.m[1] = A.m[0] * B.m[1] + A.m[1] * B.m[5] + A.m[2] * B.m[9]  + A.m[3] * B.m[13];
            C.m[2] = A.m[0] * B.m[2] + A.m[1] * B.m[6] + A.m[2] * B.m[10] + A.m[3] * B.m[14];
            C.m[3] = A.m[0] * B.m[3] + A.m[1] * B.m[7] + A.m[2] * B.m[11] + A.m[3] * B.m[15];
            C.m[4] = A.m[4] * B.m[0] + A.m[5] * B.m[4] + A.m[6] * B.m[8]  + A.m[7] * B.m[12];
            C.m[5] = A.m[4] * B.m[1] + A.m[5] * B.m[5] + A.m[6] * B.m[9]  + A.m[7] * B.m[13];
            C.m[6] = A.m[4] * B.m[2] + A.m[5] * B.m[6] + A.m[6] * B.m[10] + A.m[7] * B.m[14];
            C.m[7] = A.m[4] * B.m[3] + A.m[5] * B.m[7] + A.m[6] * B.m[11] + A.m[7] * B.m[15];
            C.m[8] = A.m[8] * B.m[0] + A.m[9] * B.m[4] + A.m[10]* B.m[8]  + A.m[11]* B.m[12];
            C.m[9] = A.m[8] * B.m[1] + A.m[9] * B.m[5] + A.m[10]* B.m[9]  + A.m[11]* B.m[13];
            C.m[10] = A.m[8] * B.m[2] + A.m[9] * B.m[6] + A.m[10]* B.m[10] + A.m[11]* B.m[14];
            C.m[11] = A.m[8] * B.m[3] + A.m[9] * B.m[7] + A.m[10]* B.m[11] + A.m[11]* B.m[15];
            C.m[12] = A.m[12]* B.m[0] + A.m[13]* B.m[4] + A.m[14]* B.m[8]  + A.m[15]* B.m[12];
            C.m[13] = A.m[12]* B.m[1] + A.m[13]* B.m[5] + A.m[14]* B.m[9]  + A.m[15]* B.m[13];
            C.m[14] = A.m[12]* B.m[2] + A.m[13]* B.m[6] + A.m[14]* B.m[10] + A.m[15]* B.m[14];
            C.m[15] = A.m[12]* B.m[3] + A.m[13]* B.m[7] + A.m[14]* B.m[11] + A.m[15]* B.m[15];

            Matrix4x4 Tmp = C;
            C = A;
            A = Tmp;
        }

        return A;
    }


    /**
     * Transforms the point at offset, offset+1 and offset+2 in place, with perspective division.
     * The absolute get and put calls leave the buffer's position unchanged.
     */
    public static void Mul(FloatBuffer vec, int offset, Matrix4x4 m)
    {
        // All three coordinates are read before any put, because each output depends on the
        // original x, y and z.
        float x = vec.get(offset);
        float y = vec.get(offset+1);
        float z = vec.get(offset+2);
        float w = m.m[3] * x + m.m[7] * y + m.m[11] * z + m.m[15];
        // A w of zero makes this reciprocal infinite, so the written coordinates become infinite
        // or NaN.
        w = 1 / w;
        vec.put(offset + 0, (m.m[0] * x + m.m[4] * y + m.m[8] * z + m.m[12]) * w);
        vec.put(offset + 1, (m.m[1] * x + m.m[5] * y + m.m[9] * z + m.m[13]) * w);
        vec.put(offset + 2, (m.m[2] * x + m.m[6] * y + m.m[10] * z + m.m[14]) * w);
    }

    /**
     * Double-precision version of the buffer transform that returns a new point; the same w
     * division applies.
     */
    public static Point3D Mul(Point3D p, Matrix4x4 m)
    {
        double w = m.m[3] * p.X + m.m[7] * p.Y + m.m[11] * p.Z + m.m[15];
        w = 1 / w;
        return new Point3D(w * (m.m[0] * p.X + m.m[4] * p.Y + m.m[8] * p.Z + m.m[12]),
                           w * (m.m[1] * p.X + m.m[5] * p.Y + m.m[9] * p.Z + m.m[13]),
                           w * (m.m[2] * p.X + m.m[6] * p.Y + m.m[10] * p.Z + m.m[14]));
    }

    /**
     * True unless the sphere lies entirely on the negative side of the plane A·x + B·y + C3·z + D
     * = 0. Comparing dist² with R²·|n|² tests the true distance against R without a square root or
     * a normalized plane. Example: for plane x = 0 with R = 1, a centre at x = −0.5 gives 0.25 <
     * 1, so true; a centre at x = −2 gives 4 < 1, so false.
     */
    static boolean DistOK(Point3D C, double R, double A, double B, double C3, double D)
    {
        double dist = A * C.X + B * C.Y + C3 * C.Z + D;
        return (dist > 0) || (dist * dist < R * R * (A * A + B * B + C3 * C3));
    }

    /**
     * Builds the four side clip planes w−x, w+x, w−y and w+y from the matrix columns, each as a
     * function of the untransformed point. A sphere is rejected only if it lies fully outside one
     * of them; near and far planes are not tested.
     */
    public boolean SphereVisible(Point3D Center, double R)
    {
        return (DistOK(Center, R, m[3] - m[0], m[7] - m[4], m[11] - m[8], m[15] - m[12]) &&
                DistOK(Center, R, m[3] + m[0], m[7] + m[4], m[11] + m[8], m[15] + m[12]) &&
                DistOK(Center, R, m[3] - m[1], m[7] - m[5], m[11] - m[9], m[15] - m[13]) &&
                DistOK(Center, R, m[3] + m[1], m[7] + m[5], m[11] + m[9], m[15] + m[13]));
    }

    /**
     * Solves for the point whose clip x, clip y and clip w are all zero, which for a perspective
     * matrix is the eye position in input space. It uses Cramer's rule on the coefficient triples
     * m[0,4,8], m[1,5,9] and m[3,7,11], with right-hand side −m[12], −m[13], −m[15].
     */
    public Point3D ProjectionCenter()
    {
        final double base = Geometry.Determinant(m[0], m[4], m[8],
                m[1], m[5], m[9],
                m[3], m[7], m[11]);

        // A zero determinant has no single such point. Any GetAxonometric matrix is an example,
        // since its m[3], m[7] and m[11] are all zero. Null is returned in that case, and callers
        // must check for it.
        if (base == 0)
            return null;

        return new Point3D(Geometry.Determinant(-m[12], m[4], m[8],
                                                -m[13], m[5], m[9],
                                                -m[15], m[7], m[11]) / base,

                           Geometry.Determinant(m[0], -m[12], m[8],
                                                m[1], -m[13], m[9],
                                                m[3], -m[15], m[11]) / base,

                           Geometry.Determinant(m[0], m[4], -m[12],
                                                m[1], m[5], -m[13],
                                                m[3], m[7], -m[15]) / base);
    }

    /**
     * Inverts by the adjugate: each result entry is the signed 3×3 minor of the transposed
     * position, times the reciprocal determinant. The work is done in double and narrowed to float
     * by the double[] constructor. Example: GetScale(2) has determinant 8, and M[0] = 4/8 = 0.5.
     */
    public Matrix4x4 Inverted() {
        double M[] = new double[16];

        // Laplace expansion down m[0], m[4], m[8] and m[12], stored already inverted. A singular
        // matrix makes this 1/0, which is infinite, so the result entries become infinite or NaN
        // and no exception is thrown.
        double det = 1 / (m[0] * Geometry.Determinant(m[5], m[6], m[7], m[9], m[10], m[11], m[13], m[14], m[15]) -
                          m[4] * Geometry.Determinant(m[1], m[2], m[3], m[9], m[10], m[11], m[13], m[14], m[15]) +
                          m[8] * Geometry.Determinant(m[1], m[2], m[3], m[5], m[6], m[7],   m[13], m[14], m[15]) -
                          m[12] * Geometry.Determinant(m[1], m[2], m[3], m[5], m[6], m[7],   m[9],  m[10], m[11]));

        M[0]  = det * Geometry.Determinant(m[5], m[6], m[7], m[9], m[10], m[11], m[13], m[14], m[15]);
        // Signs alternate in a checkerboard, and the minor used for M[1] is the one for m[4]: the
        // cofactor matrix is transposed as it is stored.
        M[1]  = -det * Geometry.Determinant(m[1], m[2], m[3], m[9], m[10], m[11], m[13], m[14], m[15]);
        M[2]  = det * Geometry.Determinant(m[1], m[2], m[3], m[5], m[6], m[7],   m[13], m[14], m[15]);
        M[3]  = -det * Geometry.Determinant(m[1], m[2], m[3], m[5], m[6], m[7],   m[9],  m[10], m[11]);

        M[4]  = -det * Geometry.Determinant(m[4], m[6], m[7], m[8], m[10], m[11], m[12], m[14], m[15]);
        M[5]  = det * Geometry.Determinant(m[0], m[2], m[3], m[8], m[10], m[11], m[12], m[14], m[15]);
        M[6]  = -det * Geometry.Determinant(m[0], m[2], m[3], m[4], m[6], m[7],   m[12], m[14], m[15]);
        M[7]  = det * Geometry.Determinant(m[0], m[2], m[3], m[4], m[6], m[7],   m[8],  m[10], m[11]);

        M[8]  = det * Geometry.Determinant(m[4], m[5], m[7], m[8], m[9], m[11],   m[12], m[13], m[15]);
        M[9]  = -det * Geometry.Determinant(m[0], m[1], m[3], m[8], m[9], m[11],  m[12], m[13], m[15]);
        M[10] = det * Geometry.Determinant(m[0], m[1], m[3], m[4], m[5], m[7],    m[12], m[13], m[15]);
        M[11] = -det * Geometry.Determinant(m[0], m[1], m[3], m[4], m[5], m[7],  m[8],  m[9],  m[11]);

        M[12] = -det * Geometry.Determinant(m[4], m[5], m[6], m[8], m[9], m[10], m[12], m[13], m[14]);
        M[13] = det * Geometry.Determinant(m[0], m[1], m[2], m[8], m[9], m[10], m[12], m[13], m[14]);
        M[14] = -det * Geometry.Determinant(m[0], m[1], m[2], m[4], m[5], m[6],  m[12], m[13], m[14]);
        M[15] = det * Geometry.Determinant(m[0], m[1], m[2], m[4], m[5], m[6],  m[8],  m[9],  m[10]);

        return new Matrix4x4(M);
    }

    /**
     * Identity with the offset in m[12..14], which the row-vector convention adds to every
     * transformed point; the values are narrowed to float.
     */
    public static Matrix4x4 GetTranslate(double X, double Y, double Z)
    {
        Matrix4x4 res = new Matrix4x4();

        res.m[12] = (float) X;
        res.m[13] = (float) Y;
        res.m[14] = (float) Z;

        return res;
    }

    public static Matrix4x4 GetTranslate(Point3D P)
    {
        Matrix4x4 res = new Matrix4x4();

        res.m[12] = (float) P.X;
        res.m[13] = (float) P.Y;
        res.m[14] = (float) P.Z;

        return res;
    }

    /**
     * A zero factor makes the matrix singular, so Inverted then gives infinite or NaN entries.
     */
    public static Matrix4x4 GetScale(double X, double Y, double Z)
    {
        Matrix4x4 res = new Matrix4x4();

        res.m[0] = (float) X;
        res.m[5] = (float) Y;
        res.m[10] = (float) Z;

        return res;
    }

    public static Matrix4x4 GetScale(double Scale) {
        Matrix4x4 res = new Matrix4x4();

        res.m[0] = (float) Scale;
        res.m[5] = (float) Scale;
        res.m[10] = (float) Scale;

        return res;
    }

    /**
     * Fills only the upper 3×3 block, combining the sines and cosines Rot carries for its X, Y and
     * Z angles; the rest stays identity. Example: with all angles zero, every cos is 1 and every
     * sin is 0, which gives the identity.
     */
    public static Matrix4x4 GetRotate(Rotation3D Rot)
    {
        Matrix4x4 res = new Matrix4x4();

        res.m[0] = (float) (Rot.RYcos * Rot.RZcos - Rot.RYsin * Rot.RXsin * Rot.RZsin);
        res.m[4] = (float) (-Rot.RYcos * Rot.RZsin - Rot.RYsin * Rot.RXsin * Rot.RZcos);
        res.m[8] = (float) (Rot.RYsin * Rot.RXcos);

        res.m[1] = (float) (Rot.RXcos * Rot.RZsin);
        res.m[5] = (float) (Rot.RXcos * Rot.RZcos);
        res.m[9] = (float) Rot.RXsin;

        res.m[2] = (float) (-Rot.RYsin * Rot.RZcos - Rot.RYcos * Rot.RXsin * Rot.RZsin);
        res.m[6] = (float) (Rot.RYsin * Rot.RZsin - Rot.RYcos * Rot.RXsin * Rot.RZcos);
        res.m[10] = (float) (Rot.RYcos * Rot.RXcos);

        return res;
    }

    public static Matrix4x4 GetRotate(Point3D D1, Point3D D2)
    {
        // Product of the two lengths, so dividing the dot product by it gives the cosine without
        // normalizing either vector. A zero-length input gives the identity.
        double Len = Math.sqrt(D1.SqrLength() * D2.SqrLength());
        if (Len == 0)
            return new Matrix4x4();

        // Rounding can take the cosine just past 1 or -1, where acos gives NaN.
        double Angle = Math.acos(Math.max(-1, Math.min(1, D1.Mul(D2) / Len)));

        // Angles under 1e-6 radians are treated as already aligned.
        if (Math.abs(Angle) < 1e-6)
            return new Matrix4x4();

        Point3D Axis = D1.VMul(D2);
        // Opposite directions have no cross product; any axis across D1 gives the half turn.
        if (Axis.SqrLength() == 0)
            Axis = D1.VMul(Math.abs(D1.X) < Math.abs(D1.Y) ? new Point3D(1, 0, 0) : new Point3D(0, 1, 0));
        // Rotating by Angle about D1×D2 turns D1 towards D2. Example, taking VMul as the cross
        // product: D1 = (1,0,0) and D2 = (0,1,0) give axis (0,0,1) and angle π/2, and the result
        // maps (1,0,0) to (0,1,0).
        return GetRotate(Angle, Axis.X, Axis.Y, Axis.Z);
    }

    // Rotation by angle theta about the axis (x, y, z), axis-angle form
    public static Matrix4x4 GetRotate(double theta, double x, double y, double z)
    {
        // Rodrigues' formula on the normalized axis; a zero axis returns the identity. Example:
        // theta = π/2 about (0,0,1) gives m[1] = 1 and m[4] = −1, sending (1,0,0) to (0,1,0) and
        // (0,1,0) to (−1,0,0).
        Matrix4x4 res = new Matrix4x4();
        double normalizationFactor = Math.sqrt(x * x + y * y + z * z);
        if (normalizationFactor <= 0)
            return res;

        double s = Math.sin(theta);
        double c = Math.cos(theta);

        normalizationFactor = 1 / normalizationFactor;
        x *= normalizationFactor;
        y *= normalizationFactor;
        z *= normalizationFactor;

        // These 1−cos terms form the symmetric part. The s terms below enter with opposite signs
        // across the diagonal and form the skew part.
        double c1 = 1 - c;

        double C10001 = x * x * c1;
        double C10002 = y * y * c1;
        double C10003 = z * z * c1;
        double C10012 = x * y * c1;
        double C10023 = y * z * c1;
        double C10013 = z * x * c1;

        double SX = x * s;
        double SY = y * s;
        double SZ = z * s;

        res.m[0] = (float) (C10001 + c);
        res.m[1] = (float) (C10012 + SZ);
        res.m[2] = (float) (C10013 - SY);
        res.m[3] = 0;
        res.m[4] = (float) (C10012 - SZ);
        res.m[5] = (float) (C10002 + c);
        res.m[6] = (float) (C10023 + SX);
        res.m[7] = 0;
        res.m[8] = (float) (C10013 + SY);
        res.m[9] = (float) (C10023 - SX);
        res.m[10] = (float) (C10003 + c);
        res.m[11] = 0;
        res.m[12] = 0;
        res.m[13] = 0;
        res.m[14] = 0;
        res.m[15] = 1;

        return res;
    }

    /**
     * The x and y window is given at z = 0, with the eye at z = −D, so w becomes z + D. zMin and
     * zMax are shifted into eye distances first. Depth then maps zMin to −1 and zMax to +1, and y
     * is flipped so yMin lands at +1. Example: x from −1 to 1 with D = 2 gives m[0] = 2, and a
     * point at x = 1, z = 0 has clip x 2 and w 2, so it lands at 1.
     */
    public static Matrix4x4 GetPerspective(double xMin, double xMax, double yMin, double yMax,
                                           double zMin, double zMax, double D)
    {
        zMin += D;
        zMax += D;
        Matrix4x4 res = new Matrix4x4();
        // An empty range, or a near bound at or behind the eye after the shift, gives the identity
        // instead of a projection.
        if ((xMax <= xMin) || (yMax <= yMin) || (zMax <= zMin) || (zMin <= 0))
            return res;
        
        res.m[0] = (float) (2 * D / (xMax - xMin));
        res.m[5] = (float) (-2 * D / (yMax - yMin));
        res.m[8] = (float) (-(xMin + xMax) / (xMax - xMin));
        res.m[9] = (float) ((yMin + yMax) / (yMax - yMin));
        res.m[10] = (float) ((zMax + zMin) / (zMax - zMin));
        res.m[11] = 1;
        // These terms fold in the eye offset: each is its column's z coefficient times D, matching
        // w = z + D.
        res.m[12] = (float) (res.m[8] * D);
        res.m[13] = (float) (res.m[9] * D);
        res.m[14] = (float) (res.m[10] * D - 2 * zMin * zMax / (zMax - zMin));
        res.m[15] = (float) (res.m[11] * D);

        return res;
    }

    /**
     * Orthographic mapping of the box to −1…1 on each axis, with y flipped as in GetPerspective so
     * yMin maps to +1. m[3], m[7] and m[11] stay zero, so w is always 1. Equal bounds divide by
     * zero, giving infinite or NaN entries.
     */
    public static Matrix4x4 GetAxonometric(double xMin, double xMax, double yMin, double yMax, double zMin, double zMax)
    {
        double sx = xMax - xMin, ox = -(xMin + xMax) / sx;
        double sy = yMax - yMin, oy = (yMin + yMax) / sy;
        double sz = zMax - zMin, oz = -(zMin + zMax) / sz;

        Matrix4x4 res = new Matrix4x4();

        res.m[0] = (float) (2 / sx);
        res.m[5] = (float) (-2 / sy);
        res.m[10] = (float) (2 / sz);
        res.m[12] = (float) ox;
        res.m[13] = (float) oy;
        res.m[14] = (float) oz;
        res.m[15] = 1;

        return res;
    }
}
