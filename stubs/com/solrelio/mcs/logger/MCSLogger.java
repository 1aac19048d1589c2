package com.solrelio.mcs.logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the com.solrelio.mcs library: the library's log. Lines go to the registered handlers;
 * without a handler nothing is logged.
 */
public class MCSLogger {

	private static final CopyOnWriteArrayList<IMCSLogHandler> s_handlers = new CopyOnWriteArrayList<IMCSLogHandler>();

	public static void registerLogger(IMCSLogHandler handler) {
		s_handlers.addIfAbsent(handler);
	}

	public static void unregisterLogger(IMCSLogHandler handler) {
		s_handlers.remove(handler);
	}

	public static void log(String message) {
		for (IMCSLogHandler h : s_handlers) {
			h.log(message);
		}
	}

	public static void log(String tag, String message) {
		for (IMCSLogHandler h : s_handlers) {
			h.log(tag, message);
		}
	}

	public static void log(String tag, String message, Throwable exception) {
		for (IMCSLogHandler h : s_handlers) {
			h.log(tag, message, exception);
		}
	}
}
