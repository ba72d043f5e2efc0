package com.vallazo.chessbuddy;

/**
 * Small integer helpers shared by the engine.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Integer power, e.g. pow(2, 10) gives 1024.
	 * @param base the base
	 * @param exponent the exponent, 0 or more
	 * @return base raised to exponent
	 */
	public static int pow(int base, int exponent) {
		int result = 1;
		for (int i = 0; i < exponent; i++) {
			result *= base;
		}
		return result;
	}
}
