/*
 * Byte sizes of 2-, 3- and 4-float vectors and of a short index, taken from bit widths, so three
 * floats give 12.
 */
package io.dranedex.viewer.android.engine;

public class C {
	public static final int Vector3DSize = Float.SIZE / Byte.SIZE * 3;
	public static final int Vector4DSize = Float.SIZE / Byte.SIZE * 4;
	public static final int Vector2DSize = Float.SIZE / Byte.SIZE * 2;
	public static final int IndexSize = Short.SIZE / Byte.SIZE;

	public static final int MaxBufferSize = 256 * 256 * 256;

}
