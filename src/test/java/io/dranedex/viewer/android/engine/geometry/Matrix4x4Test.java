/*
 * Checks Matrix4x4 perspective and rotation results by mapping single points through
 * Matrix4x4.Mul.
 */
package io.dranedex.viewer.android.engine.geometry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Projections and rotations map points where the view and the movement modes expect them. */
@RunWith(RobolectricTestRunner.class)
public class Matrix4x4Test {
    static void assertPoint(double x, double y, double z, Point3D p) {
        // The error is the sum of absolute coordinate differences, and the message shows expected
        // and actual points.
        assertEquals(x + " " + y + " " + z + " / " + p.X + " " + p.Y + " " + p.Z, 0,
                Math.abs(p.X - x) + Math.abs(p.Y - y) + Math.abs(p.Z - z), 1e-5);
    }

    @Test
    public void perspectiveMapsAnOffCentreYRangeOntoMinusOneToOne() {
        // The Y range from 0 to 2 must span clip space with its ends swapped: y 0 maps to +1 and y
        // 2 to -1.
        Matrix4x4 m = Matrix4x4.GetPerspective(-1, 1, 0, 2, 0, 10, 1);
        assertEquals(1, Matrix4x4.Mul(new Point3D(0, 0, 0), m).Y, 1e-5); // y flipped, as GetAxonometric
        assertEquals(-1, Matrix4x4.Mul(new Point3D(0, 2, 0), m).Y, 1e-5);
    }

    @Test
    public void rotationBetweenEqualOrOppositeDirections() {
        Point3D d = new Point3D(0.1, -0.9, -0.2);
        // Equal directions must leave d unchanged, and opposite directions must turn it into -d.
        assertPoint(d.X, d.Y, d.Z, Matrix4x4.Mul(d, Matrix4x4.GetRotate(d, d.Mul(0.8)))); // cosine rounds past 1
        assertPoint(-d.X, -d.Y, -d.Z, Matrix4x4.Mul(d, Matrix4x4.GetRotate(d, d.Minus())));
    }
}
