package com.pro.kanda.cadviewer;

public class MathLib
{
	/**
	 * Operations on 3D vectors held in float[3] arrays.
	 */
	public static class Vector
	{
		public static float distance(float[] p1, float[] p2)
		{
			float dx = p2[0] - p1[0];
			float dy = p2[1] - p1[1];
			float dz = p2[2] - p1[2];
			return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		}

		public static boolean isNullVector(float[] v)
		{
			return v[0] == 0 && v[1] == 0 && v[2] == 0;
		}

		/* dst = src */
		public static void assign(float[] dst, float[] src)
		{
			dst[0] = src[0];
			dst[1] = src[1];
			dst[2] = src[2];
		}

		/* result = a + b */
		public static void add(float[] a, float[] b, float[] result)
		{
			result[0] = a[0] + b[0];
			result[1] = a[1] + b[1];
			result[2] = a[2] + b[2];
		}

		public static void scale(float[] v, float s)
		{
			v[0] *= s;
			v[1] *= s;
			v[2] *= s;
		}

		/**
		 * Unit normal of the triangle p1 p2 p3, counter-clockwise winding facing the viewer. A
		 * degenerate triangle gives the null vector.
		 */
		public static void triNormal(float[] p1, float[] p2, float[] p3, float[] normal)
		{
			float ax = p2[0] - p1[0], ay = p2[1] - p1[1], az = p2[2] - p1[2];
			float bx = p3[0] - p1[0], by = p3[1] - p1[1], bz = p3[2] - p1[2];
			normal[0] = ay * bz - az * by;
			normal[1] = az * bx - ax * bz;
			normal[2] = ax * by - ay * bx;
			float len = (float) Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
			if (len > 0) scale(normal, 1f / len);
		}
	}
}
