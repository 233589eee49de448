package dalveza.esp.core.util;

import java.util.logging.Logger;

/**
 * The administrator's log of datastore operations and server state changes.
 */
public class AdminLog
{
	private static final Logger LOG = Logger.getLogger("dalveza.esp.admin");

	/**
	 * Logs a failed datastore operation.
	 */
	public static void logDatastoreOperationFailed(String msg)
	{
		LOG.severe("Datastore operation failed: " + msg);
	}

	/**
	 * Logs a cancelled datastore operation.
	 */
	public static void logDatastoreOperationCancelled(String msg)
	{
		LOG.info("Datastore operation cancelled" + (msg == null ? "" : ": " + msg));
	}

	/**
	 * Logs a change of the server state.
	 */
	public static void logServerStateChange(String state)
	{
		LOG.info("Server state changed to " + state);
	}
}
