package com.solrelio.mcs.common;

/**
 * Stand-in for the com.solrelio.mcs library: the compression mode new data layers start with. This
 * replacement compresses nothing; the mode is kept for the callers that set it (0 = none).
 */
public class MCSCompressionControlDefaults {

	private static int s_mode = 0;

	public static void setDefaultCompressionMode(int mode) {
		s_mode = mode;
	}
}
