/*
 * Holds three float components and offers sum, scaling, dot, difference and cross product, each
 * result a new vector since the final fields never change.
 */
package com.vallazo.chessbuddy.math;

/**
 * An immutable float vector in three dimensions.
 */
public class Vector3D {
	private final float x, y, z;

	public Vector3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public Vector3D add(Vector3D v) {
		return new Vector3D(x + v.x, y + v.y, z + v.z);
	}

	public Vector3D multiply(float factor) {
		return new Vector3D(x * factor, y * factor, z * factor);
	}

	public float dot(Vector3D v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/**
	 * @return a - b
	 */
	public static Vector3D subtract(Vector3D a, Vector3D b) {
		return new Vector3D(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	/**
	 * @return the cross product a x b
	 */
	public static Vector3D cross(Vector3D a, Vector3D b) {
		// For example (1,0,0) x (0,1,0) = (0*0-0*1, 0*0-1*0, 1*1-0*0) = (0,0,1); swapping the
		// operands flips the sign.
		return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}
}
