package io.dranedex.viewer.android.engine.geometry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Projections and rotations map points where the view and the movement modes expect them. */
@RunWith(RobolectricTestRunner.class)
public class Matrix4x4Test {
    @Test
    public void perspectiveMapsAnOffCentreYRangeOntoMinusOneToOne() {
        Matrix4x4 m = Matrix4x4.GetPerspective(-1, 1, 0, 2, 0, 10, 1);
        assertEquals(1, Matrix4x4.Mul(new Point3D(0, 0, 0), m).Y, 1e-5); // y flipped, as GetAxonometric
        assertEquals(-1, Matrix4x4.Mul(new Point3D(0, 2, 0), m).Y, 1e-5);
    }
}
