/*
 * Mutable 3D vector of doubles, used both as a point and as a direction. Add, Sub, Mul, Div,
 * Minus, Normalized and Clone leave this point as is, while Inc, Dec, MulTo, DivBy and Normalize
 * change it in place. Values can also be read from a stream or exported as float arrays.
 */
package io.dranedex.viewer.android.engine.geometry;

import io.dranedex.viewer.android.engine.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class Point3D {
    public double X;
    public double Y;
    public double Z;

    public Point3D() {
        X = 0;
        Y = 0;
        Z = 0;
    }

    public Point3D(Point3D p) {
        X = p.X;
        Y = p.Y;
        Z = p.Z;
    }

    /**
     * Places the 2D point on the Z = 0 plane.
     */
    public Point3D(Point2D p) {
        X = p.X;
        Y = p.Y;
        Z = 0;
    }

    public static Point3D zeroPoint() {
        return new Point3D(0, 0, 0);
    }

    /**
     * Reads three values with Utils.readFloat32 in X, Y, Z order; an IOException from any read
     * aborts construction.
     */
    public Point3D(InputStream inputStream) throws IOException {
        X = Utils.readFloat32(inputStream);
        Y = Utils.readFloat32(inputStream);
        Z = Utils.readFloat32(inputStream);
    }

    public Point3D(double x, double y, double z) {
        X = x;
        Y = y;
        Z = z;
    }

    public void Assign(double x, double y, double z) {
        X = x;
        Y = y;
        Z = z;
    }

    public Point2D To2D() {
        return new Point2D(X, Y);
    }

    public Point3D Clone() {
        return new Point3D(X, Y, Z);
    }

    public double SqrLength() {
        return X * X + Y * Y + Z * Z;
    }

    public double Length() {
        return Math.sqrt(X * X + Y * Y + Z * Z);
    }

    public void Normalize() {
        double l = Length();
        if (l == 0) {
            return;
        }
        l = 1 / l;
        X *= l;
        Y *= l;
        Z *= l;
    }

    /**
     * A zero vector comes back as this same object, not as a copy.
     */
    public Point3D Normalized() {
        double l = Length();
        if (l == 0) {
            return this;
        }
        l = 1 / l;
        return new Point3D(l * X, l * Y, l * Z);
    }

    public Point3D Add(Point3D p) {
        return new Point3D(X + p.X, Y + p.Y, Z + p.Z);
    }

    public Point3D Sub(Point3D p) {
        return new Point3D(X - p.X, Y - p.Y, Z - p.Z);
    }


    public Point3D Mul(double l) {
        return new Point3D(X * l, Y * l, Z * l);
    }

    /**
     * Multiplies by the reciprocal, so an l of zero yields infinite or NaN components.
     */
    public Point3D Div(double l) {
        l = 1 / l;
        return new Point3D(X * l, Y * l, Z * l);
    }


    public void Inc(Point3D p) {
        X += p.X;
        Y += p.Y;
        Z += p.Z;
    }

    public void Dec(Point3D p) {
        X -= p.X;
        Y -= p.Y;
        Z -= p.Z;
    }

    public void MulTo(double l) {
        X *= l;
        Y *= l;
        Z *= l;
    }

    public void DivBy(double l) {
        l = 1 / l;
        X *= l;
        Y *= l;
        Z *= l;
    }

    public Point3D Minus() {
        return new Point3D(-X, -Y, -Z);
    }


    public double Mul(Point3D p) {
        return X * p.X + Y * p.Y + Z * p.Z;
    }

    /**
     * Cross product, e.g. (1,0,0) × (0,1,0) = (0,0,1).
     */
    public Point3D VMul(Point3D p) {
        return new Point3D(Y * p.Z - Z * p.Y, Z * p.X - X * p.Z, X * p.Y - Y * p.X);
    }

    /**
     * Exact comparison, so values that differ only by rounding are unequal.
     */
    public boolean Equal(Point3D p) {
        return X == p.X && Y == p.Y && Z == p.Z;
    }

    /**
     * Narrows to float and appends W = 1, giving the homogeneous coordinates of a position.
     */
    public float[] vec4() {
        return new float[]{(float) X, (float) Y, (float) Z, 1.0f};
    }

    /**
     * Narrows to float and adds no W component.
     */
    public float[] vec3() {
        return new float[]{(float) X, (float) Y, (float) Z};
    }
}
