package com.solrelio.mcs.utils;

import com.solrelio.mcs.logger.MCSLogger;

/**
 * Stand-in for the com.solrelio.mcs library: logs bytes as hex, 16 to a line.
 */
public class ByteUtils {

	public static void dumpBuffer(byte[] buffer, int offset, int len) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < len; i++) {
			line.append(String.format("%02x ", buffer[offset + i] & 0xff));
			if (i % 16 == 15 || i == len - 1) {
				MCSLogger.log("ByteUtils", line.toString());
				line.setLength(0);
			}
		}
	}
}
