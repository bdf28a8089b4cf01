/*
 * Static 2D and 3D geometry helpers with no fields and no shared state: ray/segment and line/plane
 * intersection, a grid walk of an integer line, point-to-segment distance and projection, a hit
 * test of a ray against a thick segment, and sign tests of a point or direction against a
 * segment's normal. Utils supplies sign and sqr.
 */
package io.dranedex.viewer.android.engine.geometry;

import io.dranedex.viewer.android.engine.utils.Utils;

public class Geometry {
    
    // Parameter along (point + r*vector) where it crosses the segment rayStart-rayEnd, or NaN if it misses.
    public static double RayCrossLine(Point2D rayStart, Point2D rayEnd, Point2D point, Point2D vector) {
        // norma is the 2D cross product of vector and the segment direction; zero means they are
        // parallel, or vector is zero, so NaN is returned.
        double norma = vector.X*(rayEnd.Y-rayStart.Y) - vector.Y*(rayEnd.X-rayStart.X);
        if (norma == 0) return Double.NaN;
        double r = ((point.Y-rayStart.Y)*(rayEnd.X-rayStart.X) - (point.X-rayStart.X)*(rayEnd.Y-rayStart.Y))/norma;
        double X = point.X+vector.X*r;
        double Y = point.Y+vector.Y*r;
        // Bounds are checked on the axis where the segment spans more, so a near-vertical segment
        // is not tested on a near-zero X range; r itself may be negative.
        if (Math.abs(rayStart.X-rayEnd.X) > Math.abs(rayStart.Y-rayEnd.Y)) {
            if (X <= rayStart.X && X >= rayEnd.X || X <= rayEnd.X && X >= rayStart.X) return r;
        } else {
            if (Y <= rayStart.Y && Y >= rayEnd.Y || Y <= rayEnd.Y && Y >= rayStart.Y) return r;
        }
        return Double.NaN;
    }

    // Intersection of line l1-l2 with plane a*x + b*y + c*z + d = 0, or null if parallel.
    public static Point3D LineCrossPlane(Point3D l1, Point3D l2,double a, double b, double c, double d) {
        final double div = (l1.X-l2.X)*a+(l1.Y-l2.Y)*b+(l1.Z-l2.Z)*c;
        if (div == 0) return null;
        // Substituting l1 + k(l2-l1) into the plane gives k; e.g. l1=(0,0,-1), l2=(0,0,1), plane
        // z=0: div=-2, k=0.5, point (0,0,0). k is not limited to [0,1].
        final double k = (l1.X*a+l1.Y*b+l1.Z*c+d)/div;
        return new Point3D(l1.X+k*(l2.X-l1.X), l1.Y+k*(l2.Y-l1.Y), l1.Z+k*(l2.Z-l1.Z));
    }
    
    /**
     * Euclid's algorithm; both arguments should be positive, since a zero smaller argument makes
     * A%B throw ArithmeticException. GCD(12,18): 18%12=6, 12%6=0, returns 6.
     */
    public static int GCD(int a, int b) {
        int A = Math.max(a,b);
        int B = Math.min(a,b);
        int r = 0;
        while ((r = A%B) != 0) {
            A = B;
            B = r;
        }
        return B;
    }
    
    // Grid cells crossed by the line from (x1, y1) to (x2, y2), as consecutive x, y pairs.
    public static int[] IntLineToPoints(int x1, int y1, int x2, int y2) {
        int dx = x2-x1;
        int sdx = Math.abs(dx);
        int sx = Utils.sign(dx);
        int dy = y2-y1;
        int sdy = Math.abs(dy);
        int sy = Utils.sign(dy);
        // A line crosses sdx+sdy-gcd cells, two ints each; (0,0)-(3,2) gives 3+2-1=4 cells, 8
        // ints. Equal endpoints give an empty array, and GCD is only reached when both spans are
        // nonzero.
        int size = 2*(dx == 0 ? sdy : dy == 0 ? sdx : sdx+sdy-GCD(sdx, sdy));
        int[] points = new int[size];
        int count = 0;
        // Axis-aligned lines are handled apart; the column or row used differs with direction,
        // e.g. x1 going up but x1-1 going down.
        if (dx == 0) {
            if (y1 < y2) {
                while (y1 < y2) {
                    points[count++] = x1;
                    points[count++] = y1++;
                }
            } else {
                while (--y1 >= y2) {
                    points[count++] = x1-1;
                    points[count++] = y1;
                }
            }
            return points;
        }
        if (dy == 0) {
            if (x1 < x2) {
                while (x1 < x2) {
                    points[count++] = x1++;
                    points[count++] = y1-1;
                }
            } else {
                while (--x1 >= x2) {
                    points[count++] = x1;
                    points[count++] = y1;
                }
            }
            return points;
        }
        if (sdy >= sdx) {
            // Moving in a negative direction starts one cell lower on that axis so the first cell
            // is the one on the side being traversed.
            int y = y1+(dy < 0 ? -1 : 0);
            int x = x1+(dx < 0 ? -1 : 0);
            int d = 0;
            for (int i = 0; i < sdy; i++) {
                points[count++] = x;
                points[count++] = y;
                // d accumulates the minor-axis error; reaching the major span moves one cell on
                // the minor axis, and only a strict excess records the extra corner cell, while
                // equality means the line passes exactly through a lattice corner. Trace
                // (0,0)-(3,2): (0,0), (1,0), (1,1), (2,1).
                d += sdx;
                if (d >= sdy) {
                    x += sx;
                    if (d > sdy) {
                        points[count++] = x;
                        points[count++] = y;
                    }
                    d -= sdy;
                }
                y += sy;
            }
        } else {
            int y = y1+(dy < 0 ? -1 : 0);
            int x = x1+(dx < 0 ? -1 : 0);
            int d = 0;
            for (int i = 0; i < sdx; i++) {
                points[count++] = x;
                points[count++] = y;
                d += sdy;
                if (d >= sdx) {
                    y += sy;
                    if (d > sdx) {
                        points[count++] = x;
                        points[count++] = y;
                    }
                    d -= sdx;
                }
                x += sx;
            }
        }
        return points;
    }
    
    public static double PointToSectorSqrDist(Point2D point, Point2D S1, Point2D S2) {
        double vx = S2.X - S1.X;
        double vy = S2.Y - S1.Y;
        // If the projection falls before S1, or beyond S2 in the next test, the endpoint distance
        // is returned; a zero-length segment always takes this first branch.
        if (vx*(point.X-S1.X) + vy*(point.Y-S1.Y) <= 0) return point.Sub(S1).SqrLength();
        double rx = S1.X - S2.X;
        double ry = S1.Y - S2.Y;
        if (rx*(point.X-S2.X) + ry*(point.Y-S2.Y) <= 0) return point.Sub(S2).SqrLength();
        double nx = S2.Y - S1.Y;
        double ny = S1.X - S2.X;
        // Otherwise this is the squared perpendicular distance: the dot with the normal, squared,
        // over the normal's squared length.
        return Utils.sqr((point.X-S2.X)*nx + (point.Y-S2.Y)*ny)/(nx*nx + ny*ny);
    }
    
    // Position of the point's projection on S1-S2, clamped to [0, 1].
    public static double PointProjectionToSectorPosition(Point2D point, Point2D S1, Point2D S2) {
        double vx = S2.X - S1.X;
        double vy = S2.Y - S1.Y;
        if (vx*(point.X-S1.X) + vy*(point.Y-S1.Y) <= 0) return 0;
        double rx = S1.X - S2.X;
        double ry = S1.Y - S2.Y;
        if (rx*(point.X-S2.X) + ry*(point.Y-S2.Y) <= 0) return 1;
        // E.g. S1=(0,0), S2=(4,0), point (1,5): 4/16 = 0.25.
        return ((point.X-S1.X)*vx + (point.Y-S1.Y)*vy)/(vx*vx + vy*vy);
    }
    
    public static double RayCrossSectorWithBalls(Point2D rayStart, Point2D rayEnd, double radius, Point2D S1, Point2D SVec) {
        // First tries the line S1 + r*SVec against the ray segment as in RayCrossLine, accepting
        // only r >= 0.
        double norma = SVec.X*(rayEnd.Y-rayStart.Y) - SVec.Y*(rayEnd.X-rayStart.X);
        if (norma != 0) {
            double r = ((S1.Y-rayStart.Y)*(rayEnd.X-rayStart.X) - (S1.X-rayStart.X)*(rayEnd.Y-rayStart.Y))/norma;
            if (r >= 0) {
                double X = S1.X+SVec.X*r;
                double Y = S1.Y+SVec.Y*r;
                if (Math.abs(rayStart.X-rayEnd.X) > Math.abs(rayStart.Y-rayEnd.Y)) {
                    if (rayEnd.X <= X && X <= rayStart.X || rayStart.X <= X && X <= rayEnd.X) return r;
                } else {
                    if (rayEnd.Y <= Y && Y <= rayStart.Y || rayStart.Y <= Y && Y <= rayEnd.Y) return r;
                }
            }
        }
        // Otherwise test the balls of the given radius around both segment ends.
        double dx = rayStart.X - S1.X;
        double dy = rayStart.Y - S1.Y;
        double sq_radius = radius*radius;
        if (dx*dx+dy*dy <= sq_radius) return 0;
        // r is where rayStart projects onto the line S1 + r*SVec; it counts as a hit when ahead of
        // S1 and within radius of rayStart. rayEnd is tried the same way below.
        double r = (SVec.X*dx+SVec.Y*dy)/SVec.SqrLength();
        if (r >= 0 && Utils.sqr(rayStart.X - (S1.X+SVec.X*r))+Utils.sqr(rayStart.Y - (S1.Y+SVec.Y*r)) <= sq_radius) return r; 
        dx = rayEnd.X - S1.X;
        dy = rayEnd.Y - S1.Y;
        if (dx*dx+dy*dy <= sq_radius) return 0;
        r = (SVec.X*dx+SVec.Y*dy)/SVec.SqrLength();
        if (r >= 0 && Utils.sqr(rayEnd.X - (S1.X+SVec.X*r))+Utils.sqr(rayEnd.Y - (S1.Y+SVec.Y*r)) <= sq_radius) return r; 
        return Double.NaN;
    }
    
    public static boolean MoveToRight(Point2D point, Point2D S1, Point2D S2) {
        // (a, b) is the segment's normal; both tests use it tilted by about ±h, so point, taken as
        // a vector, must lie strictly within a wedge slightly narrower than the half-plane. For
        // S1=(0,0), S2=(1,0) this means y < -h*|x|.
        final double h = 0.01;
        double a = S2.Y - S1.Y;
        double b = S1.X - S2.X;
        return (a+h*b)*point.X + (b-h*a)*point.Y > 0 && (a-h*b)*point.X + (b+h*a)*point.Y > 0;
    }
    
    public static boolean MoveToForward(Point2D point, Point2D S1, Point2D S2) {
        // Positive dot with S1→S2; a perpendicular point gives false here and in MoveToBackward.
        return (S2.X-S1.X)*point.X + (S2.Y-S1.Y)*point.Y > 0;
    }
    
    public static boolean MoveToBackward(Point2D point, Point2D S1, Point2D S2) {
        return (S1.X-S2.X)*point.X + (S1.Y-S2.Y)*point.Y > 0;
    }
    
    public static boolean IgnoreLine(Point2D point, Point2D dir, Point2D S1, Point2D S2) {
        final double h = 0.01;
        double a = S2.Y - S1.Y;
        double b = S1.X - S2.X;
        // True if dir lies in the same near-normal wedge as MoveToRight, or if point lies past an
        // end of the segment and dir heads further out along the direction tilted by h.
        if ((a+h*b)*dir.X + (b-h*a)*dir.Y > 0 && (a-h*b)*dir.X + (b+h*a)*dir.Y > 0) return true;
        double fa = S2.X-S1.X+h*a;
        double fb = S2.Y-S1.Y+h*b;
        if (fa*(point.X-S2.X)+fb*(point.Y-S2.Y) > 0 && fa*dir.X+fb*dir.Y > 0) return true;
        double ba = S1.X-S2.X+h*a;
        double bb = S1.Y-S2.Y+h*b;
        return ba*(point.X-S1.X)+bb*(point.Y-S1.Y) > 0 && ba*dir.X+bb*dir.Y > 0;
    }
    
    public static double Determinant(
            double e1a, double e1b, double e1c,
            double e2a, double e2b, double e2c,
            double e3a, double e3b, double e3c) {
        // Cofactor expansion down the first column with e1, e2, e3 as rows; the identity
        // (e1a=e2b=e3c=1, rest 0) gives 1.
        return e1a*(e2b*e3c - e3b*e2c) - e2a*(e1b*e3c - e3b*e1c) + e3a*(e1b*e2c - e2b*e1c);
    }
}
