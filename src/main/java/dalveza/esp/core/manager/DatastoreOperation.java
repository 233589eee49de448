package dalveza.esp.core.manager;

import dalveza.esp.core.util.ProgressTracker;

import org.hibernate.connection.ConnectionProvider;

/**
 * The operations that the datastore manager runs in its thread.
 */
public class DatastoreOperation
{
	/**
	 * One operation. It sets progress, checks DatastoreManager.isCancelled() between steps (then
	 * calls setCancelled()) and ends with setCompleted() or setCompletedInError().
	 */
	public interface DatastoreOperationIF
	{
		/**
		 * Runs the operation.
		 */
		void run(ConnectionProvider connectionProvider, ProgressTracker progressTracker) throws Exception;
	}
}
