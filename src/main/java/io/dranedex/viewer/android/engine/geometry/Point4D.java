/*
 * Plain holder of four double components with no behaviour; the no-argument constructor zeroes all
 * four, W included.
 */
package io.dranedex.viewer.android.engine.geometry;

public class Point4D {
    public double X;
    public double Y;
    public double Z;
    public double W;

    public Point4D() {
        X=0;
        Y=0;
        Z=0;
        W=0;
    }

    public Point4D(double x, double y, double z, double w) {
        this.X = x;
        this.Y = y;
        this.Z = z;
        this.W = w;
    }
}
