package com.solrelio.mcs.logger;

/**
 * Stand-in for the com.solrelio.mcs library: a receiver of the library's log lines.
 */
public interface IMCSLogHandler {

	void log(String message);

	void log(String tag, String message);

	void log(String tag, String message, Throwable exception);
}
