/*
 * Mutable 2D vector of doubles. Add, Sub, Mul, Div, Minus and Normalized return a result and leave
 * this point as is, while Inc, Dec, MulTo, DivBy and Normalize change it in place.
 */
package io.dranedex.viewer.android.engine.geometry;

public class Point2D {
    public double X;
    public double Y;

    public Point2D() {
        X = 0.0;
        Y = 0.0;
    }

    public Point2D(Point2D p) {
        X = p.X;
        Y = p.Y;
    }

    public Point2D(double x, double y) {
        X = x;
        Y = y;
    }

    public void Assign(double x, double y) {
        X = x;
        Y = y;
    }

    public Point3D To3D(double z) {
        return new Point3D(X, Y, z);
    }

    public double SqrLength() {
        return X * X + Y * Y;
    }

    public double Length() {
        return Math.sqrt(X * X + Y * Y);
    }

    public void Normalize() {
        double l = Length();
        if (l == 0.0) {
            return;
        }
        l = 1.0 / l;
        X *= l;
        Y *= l;
    }

    /**
     * A zero vector comes back as this same object, so changing the result changes the original
     * too.
     */
    public Point2D Normalized() {

        double l = Length();
        if (l == 0.0) {
            return this;
        }
        l = 1.0 / l;
        return new Point2D(l * X, l * Y);

    }

    public Point2D Add(Point2D p) {
        return new Point2D(X + p.X, Y + p.Y);
    }

    public Point2D Sub(Point2D p) {
        return new Point2D(X - p.X, Y - p.Y);
    }


    public Point2D Mul(double l) {
        return new Point2D(X * l, Y * l);
    }

    /**
     * Multiplies by the reciprocal, so an l of zero yields infinite or NaN components rather than
     * an exception.
     */
    public Point2D Div(double l) {
        l = 1.0 / l;
        return new Point2D(X * l, Y * l);
    }

    public void Inc(Point2D p) {
        X += p.X;
        Y += p.Y;
    }

    public void Dec(Point2D p) {
        X -= p.X;
        Y -= p.Y;
    }

    public void MulTo(double l) {
        X *= l;
        Y *= l;
    }

    public void DivBy(double l) {
        l = 1.0 / l;
        X *= l;
        Y *= l;
    }

    public Point2D Minus() {
        return new Point2D(-X, -Y);
    }


    /**
     * Dot product, e.g. (1,2)·(3,4) = 3 + 8 = 11.
     */
    public double Mul(Point2D p) {
        return X * p.X + Y * p.Y;
    }

    /**
     * The result is signed: (1,0) with (0,1) gives 1, and swapping them gives -1.
     */
    public double VMul(Point2D p) {
        return X * p.Y - Y * p.X;  // Длина векторного произведения
    }



    @Override
    public boolean equals(Object obj){
        if(obj==null||!(obj instanceof Point2D)){
            return false;
        }
        // Because == is used, 0.0 equals -0.0 and a NaN coordinate is never equal.
        return X==((Point2D)obj).X&&Y==((Point2D)obj).Y;
    }

    @Override
    public int hashCode() {
        // -0.0 != 0 is false, so -0.0 becomes 0.0 here and points that equals treats as equal also
        // hash alike.
        double x = X != 0 ? X : 0;
        double y = Y != 0 ? Y : 0;
        long xLong = Double.doubleToLongBits(x);
        long yLong = Double.doubleToLongBits(y);
        return ((int) (xLong >> 32) ^ (int) (xLong) ) * 31 + ((int) (yLong ) ^ (int) (yLong >> 32));
    }


    public int compare(Point2D o) {
        // Orders by X, then by Y, returning -1, 0 or 1.
        return X == o.X ? Y < o.Y ? -1 : Y > o.Y ? 1 : 0 : X < o.X ? -1 : 1;
    }
}
