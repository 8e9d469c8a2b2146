package com.obrorix.diagnostics;

import com.obrorix.CardReaderCore;
import com.obrorix.AppLogHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory which associates a Logger to each class
 * 
 */
public final class LoggerFactory {
	
	/**
	 * Default level is FINE when CardReaderCore.version is null, INFO otherwise.
	 */
	private static Level level = CardReaderCore.class.getPackage().getImplementationVersion() == null ? Level.FINE : Level.INFO;
	/**
	 * Every name configured here, without duplicates, so setLogLevel can reach them.
	 */
	private static List loggerNames = new ArrayList();

	/**
	 * Returns the logger with the specified name, and redirect the output to the Java console.
	 * The AppLogHandler of the application is also configured.
	 */
	public static Logger getLogger(String name) {
		// Logger.getLogger returns the same instance for a name, so handlers may remain from an
		// earlier call; reusing them stops a second call from adding a duplicate handler that
		// would print every line twice.
		Logger logger = Logger.getLogger(name);

		try {
			// Set log level for this logger
			logger.setLevel(level);
			// Don't use parent handlers
			logger.setUseParentHandlers(false);

			ConsoleHandler consoleHandler = null;
			AppLogHandler appHandler = null;

			// Get existing handlers
			Handler[] handlers = logger.getHandlers();
			for (Handler handler : handlers) {
				if (handler instanceof ConsoleHandler) {
					consoleHandler = (ConsoleHandler) handler;
				} else if (handler instanceof AppLogHandler) {
					appHandler = (AppLogHandler) handler;
				}
			}

			// Add customized console handler
			if (consoleHandler == null) {
				consoleHandler = new ConsoleHandler();
				logger.addHandler(consoleHandler);
			}
			// Level and formatter are reapplied to existing handlers too, so every call resets
			// them to the current level.
			consoleHandler.setLevel(level);
			consoleHandler.setFormatter(new LogFormatter(true));

			// Add customized application handler
			if (appHandler == null) {
				appHandler = new AppLogHandler();
				logger.addHandler(appHandler);
			}
			appHandler.setLevel(level);
			appHandler.setFormatter(new LogFormatter(false));

			if (!loggerNames.contains(name))
				loggerNames.add(name);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error in getLogger(...)", ex);
		}

		return logger;
	}

	/**
	 * Changes log level for all loggers.
	 */
	public static void setLogLevel(Level level) {
		// Stored first so loggers created after this call also get the new level.
		LoggerFactory.level = level;

		for (Iterator iter=loggerNames.iterator(); iter.hasNext(); ) {
			String name = (String)iter.next();
			Logger logger = Logger.getLogger(name);
			try {
				// Set log level for this logger
				logger.setLevel(LoggerFactory.level);

				// Change level for all handlers
				Handler[] handlers = logger.getHandlers();
				for (Handler handler : handlers) {
					// Applies to every handler on the logger, including ones not added by this
					// class.
					handler.setLevel(LoggerFactory.level);
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Error in changeLogLevel(...)", ex);
			}
		}
	}
}
