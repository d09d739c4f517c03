package org.lordenor.datasource.common.util;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Logging entry point. A Logger bound to a BundleContext writes to the OSGi LogService when one is
 * registered; otherwise, and for loggers without a context, messages go to the console.
 */
public class Util {

	/**
	 * Messages at or below this level (1 error .. 4 debug) are printed when no LogService takes
	 * them; set with the system property "org.lordenor.datasource.log.level".
	 */
	private static final int CONSOLE_LEVEL = Integer.getInteger("org.lordenor.datasource.log.level", LogService.LOG_WARNING);

	/**
	 * Without a context, every message takes the console path.
	 */
	public static Logger getLogger() {
		return new Logger(null);
	}

	public static Logger getLogger(BundleContext context) {
		return new Logger(context);
	}

	public static void log(BundleContext context, int level, String message, Throwable t) {
		// The same level decides whether the console prints it, so at the default warning level
		// (2) an error (1) shows and a debug message (4) does not.
		getLogger(context).log(level, level, message, t);
	}

	public static class Logger {
		private final BundleContext context;

		Logger(BundleContext context) {
			this.context = context;
		}

		public void log(int level, String message) {
			log(level, level, message, null);
		}

		public void log(int level, int consoleLevel, String message) {
			log(level, consoleLevel, message, null);
		}

		/**
		 * Logs the message at level through the LogService of the context; without one, prints it
		 * when consoleLevel is within the console level.
		 */
		public void log(int level, int consoleLevel, String message, Throwable t) {
			if (context != null) {
				try {
					ServiceReference<LogService> ref = context.getServiceReference(LogService.class);
					if (ref != null) {
						LogService logService = context.getService(ref);
						if (logService != null) {
							logService.log(level, message, t);
							// Released right after the call; once the LogService takes the
							// message, it does not also go to the console.
							context.ungetService(ref);
							return;
						}
					}
				} catch (IllegalStateException e) {
					// the bundle is stopping: fall through to the console
				}
			}
			if (consoleLevel > CONSOLE_LEVEL) return;
			PrintStream out = System.err;
			out.println("[" + level + "] " + message);
			if (t != null) t.printStackTrace(out);
		}
	}
}
