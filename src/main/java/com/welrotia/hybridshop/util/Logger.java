package com.welrotia.hybridshop.util;

/**
 * Callers still build their argument strings at each call site, even though nothing here uses
 * them.
 */
public class Logger {
	
	// Logging is disabled: all methods are no-ops.
	
	public static void logInfo(String where, String msg) {
	}
	
	public static void logDebug(String where, String msg) {
	}
	
	public static void logWarning(String where, String msg) {
	}
	
	public static void logError(String where, String msg) {
	}
}
