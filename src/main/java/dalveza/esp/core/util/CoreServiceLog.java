package dalveza.esp.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The core service's log, on java.util.logging.
 */
public class CoreServiceLog
{
	private static final Logger LOG = Logger.getLogger("dalveza.esp.core");

	/**
	 * Logs a debug message.
	 */
	public static void debug(String msg)
	{
		LOG.fine(msg);
	}

	/**
	 * Logs a debug message with its cause.
	 */
	public static void debug(String msg, Throwable t)
	{
		LOG.log(Level.FINE, msg, t);
	}

	/**
	 * Logs an informational message.
	 */
	public static void info(String msg)
	{
		LOG.info(msg);
	}

	/**
	 * Logs an informational message with its cause.
	 */
	public static void info(String msg, Throwable t)
	{
		LOG.log(Level.INFO, msg, t);
	}

	/**
	 * Logs a warning.
	 */
	public static void warn(String msg)
	{
		LOG.warning(msg);
	}

	/**
	 * Logs a warning with its cause.
	 */
	public static void warn(String msg, Throwable t)
	{
		LOG.log(Level.WARNING, msg, t);
	}

	/**
	 * Logs an error.
	 */
	public static void error(String msg)
	{
		LOG.severe(msg);
	}

	/**
	 * Logs an error with its cause.
	 */
	public static void error(String msg, Throwable t)
	{
		LOG.log(Level.SEVERE, msg, t);
	}
}
