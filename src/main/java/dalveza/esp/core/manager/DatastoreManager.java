/*
 * Runs create, backup, restore and move-repository datastore jobs one at a time on a single
 * background thread, and reports their status as name/value attributes. A public request method
 * validates its attribute specs, refuses if a job is already running, and hands the job to
 * startOperation. startOperation resets the status fields, marks the state running and wakes run.
 * run takes the pending job and holds the critical-operation semaphore while the job executes
 * against the persistor's connection provider and the shared progress tracker; an escaping
 * exception becomes an error state. Callers move the state from running to complete, error or
 * cancelled through setters that all demand a running state, and status, cancellation flags and
 * the end time are fields guarded by the object's monitor. It also empties every repository and
 * reads or switches the server's started/standby access state through the state manager.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.DatastoreOperation.DatastoreOperationIF;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.core.util.ProgressTracker;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.RepositoryInfo;
import dalveza.esp.exception.DatastoreOperationFailedException;
import dalveza.esp.state.StateManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Singleton worker thread: when reached through getInstance, its own monitor is both the lock for
 * the synchronized methods and the wait/notify channel between the request methods and run.
 */
public class DatastoreManager extends Thread
{
	/**
	 * Built eagerly when the class initialises, so the persistor lookup in the constructor runs at
	 * that point.
	 */
	protected static DatastoreManager instance = new DatastoreManager();

	/**
	 * Builds each operation through its datastore interface and supplies the connection provider
	 * that run passes to the operation.
	 */
	private PersistorIF persistor;

	//Status property keys
	private static final String STATUS_KEY_OPERATION = "esp.status.operation";
	private static final String STATUS_KEY_STATE = "esp.status.state";
	private static final String STATUS_KEY_PROGRESSPERCENT = "esp.status.progress-percent";
	private static final String STATUS_KEY_PROGRESSMESSAGE = "esp.status.progress-message";
	private static final String STATUS_KEY_ERRORMESSAGE = "esp.status.error-message";
	/**
	 * Emitted only when endStamp is set, which happens after completion or error.
	 */
	private static final String STATUS_KEY_TIMESTAMP = "esp.status.timestamp";

	//Status property values
	private static final String STATUS_VALUE_OPERATION_NONE = "esp.status.operation.none";
	private static final String STATUS_VALUE_OPERATION_CREATE = "esp.status.operation.createDatastore";
	private static final String STATUS_VALUE_OPERATION_BACKUP = "esp.status.operation.backupDatastore";
	private static final String STATUS_VALUE_OPERATION_RESTORE = "esp.status.operation.restoreDatastore";
	private static final String STATUS_VALUE_OPERATION_MOVE = "esp.status.operation.moveRepository";
	private static final String STATUS_VALUE_STATE_RUNNING = "esp.status.state.running";
	private static final String STATUS_VALUE_STATE_COMPLETE = "esp.status.state.complete";
	private static final String STATUS_VALUE_STATE_CANCELLED = "esp.status.state.cancelled";
	private static final String STATUS_VALUE_STATE_ERROR = "esp.status.state.error";
	
	/**
	 * Names a database spec may carry; verifyDatabaseSpec checks only the driver, against the four
	 * driver values below.
	 */
	public static final String DB_SPEC_DRIVER = "esp.database.driver";
	public static final String DB_SPEC_HOSTNAME = "esp.database.hostname";
	public static final String DB_SPEC_HOSTPORT = "esp.database.hostport";
	public static final String DB_SPEC_DBNAME = "esp.database.dbname";
	public static final String DB_SPEC_USER = "esp.database.username";
    public static final String DB_SPEC_PASSWORD = "esp.database.password";
    public static final String DB_SPEC_ADDLSETTINGS = "esp.database.addlsettings";

	public static final String DB_DRIVER_EMBEDDED = "esp.database.driver.Embedded";
	public static final String DB_DRIVER_MYSQL = "esp.database.driver.MySQL";
	public static final String DB_DRIVER_POSTGRES = "esp.database.driver.PostgreSQL";
	public static final String DB_DRIVER_MSSQL = "esp.database.driver.SQLServer";

	public static final String REPO_SPEC_TYPE = "esp.repository.type";
	public static final String REPO_SPEC_DIR = "esp.repository.directory";
	public static final String REPO_VAULT_TYPE = "esp.repository.type.vault";

	/**
	 * The location, when given, must be an existing readable directory; the file name is required
	 * for restore, but its value is not otherwise checked.
	 */
	public static final String BACKUP_SPEC_LOCATION = "esp.backup.location";
	public static final String BACKUP_SPEC_FILENAME = "esp.backup.filename";
	
	public static final String OPT_SERVER_STATE = "esp.option.backup.serverstate";
	public static final String OPT_STAY_IN_QUIESCENT_MODE = "esp.option.backup.stayinquiescentmode";

	/**
	 * Records which request set the current status; it only selects the log label and the status
	 * value and is never passed to the operation.
	 */
	private enum Operation
	{
		OPERATION_NONE, OPERATION_CREATE, OPERATION_BACKUP, OPERATION_RESTORE, OPERATION_MOVE
	};

	/**
	 * STATE_NONE is seen only before the first request, because each start sets RUNNING under the
	 * same lock as its reset, and each end state is reachable only from RUNNING.
	 */
	public enum State
	{
		STATE_NONE, STATE_RUNNING, STATE_COMPLETE, STATE_CANCELLED, STATE_ERROR
	};

	/**
	 * started means the state manager reports no access state; standby means it reports any value.
	 */
	public enum ServerState
	{
		started, standby
	};
	
	private enum SpecType
	{
		backup, database, repository
	};

	private static String[] repoSpecRequiredForCreate = { REPO_SPEC_TYPE, REPO_SPEC_DIR };
	private static String[] dbSpecRequiredForCreate = { DB_SPEC_DRIVER };

	/**
	 * Keys that verifySpec requires to be present with a non-blank value before a restore starts.
	 */
	private static String[] backupSpecRequiredForRestore = { BACKUP_SPEC_FILENAME };
	private static String[] repoSpecRequiredForRestore = { REPO_SPEC_TYPE, REPO_SPEC_DIR };
	private static String[] dbSpecRequiredForRestore = { DB_SPEC_DRIVER };

	/**
	 * Keys required the same way before a repository move starts.
	 */
	private static String[] repoSpecRequiredForMove = { REPO_SPEC_TYPE, REPO_SPEC_DIR };

	/**
	 * Handoff slot: startOperation fills it and run empties it under the monitor, so each
	 * operation is taken once.
	 */
	private Operation operation = Operation.OPERATION_NONE;
	private DatastoreOperationIF dsOperation = null;

	private State state = State.STATE_NONE;
	/**
	 * A fresh tracker replaces it on every reset, so the reported percentage belongs to the
	 * operation started last.
	 */
	private ProgressTracker progressTracker = null;
	private String progressMsg = null;
	private String errorMsg = null;
	/**
	 * Set when an operation completes or fails, cleared on cancel and on each new start.
	 */
	private Date endStamp = null;
	/**
	 * cancelled records a request made while running; allowCancellation lets the running operation
	 * mask it, and isCancelled reports true only when both are true.
	 */
	private boolean cancelled = false;
	private boolean allowCancellation = true;

	protected DatastoreManager()
	{
		// Runs during class initialisation through the static instance, so an exception from the
		// factory stops the class from initialising.
		persistor = PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);
		resetStatusFields();
	}

	public static DatastoreManager getInstance()
	{
		return instance;
	}

	/**
	 * Worker loop: each pass blocks for a pending operation, runs it until it returns or throws,
	 * and loops again; it ends only on interruption.
	 */
	public void run()
	{
		CoreServiceLog.info("Datastore manager started.");

		boolean exit = false;
		while (!exit && !instance.isInterrupted())
		{
			//Wait until we are notified that there is a job to do.
			DatastoreOperationIF dsOperation = null;
			synchronized (instance)
			{
				try
				{
					// This waits on the same monitor that startOperation notifies, until it has
					// handed over an operation, which is taken so that it runs once. An operation
					// started while the previous one was still finishing is found here without a
					// notify. An InterruptedException ends the loop without starting another operation.
					while (this.dsOperation == null) instance.wait();
					// The operation is copied to the local before the slot is cleared, so it runs
					// outside the monitor and status queries and cancel requests still get through
					// while it works.
					dsOperation = this.dsOperation;
					this.dsOperation = null;
				}
				catch (InterruptedException ie)
				{
					//OK, exit out of the loop
					exit = true;
				}
			}

			//If it appears we have a job to do...
			if (!exit && !instance.isInterrupted())
			{
				// Local label that shadows the field and is used only for the start log line; the
				// field keeps the value set by startOperation.
				String operation = null;
				switch (this.operation)
				{
					case OPERATION_CREATE:
						operation = "Create";
						break;
					case OPERATION_BACKUP:
						operation = "Backup";
						break;
					case OPERATION_RESTORE:
						operation = "Restore";
						break;
					case OPERATION_MOVE:
						operation = "Move repository";
						break;
					default:
						operation = "Unknown";
						break;
				}
				CoreServiceLog.info(operation + " datastore operation started");

				//Run the operation.
				try
				{
					try
					{
						// Held for the whole run and released in the finally block whether the
						// operation returns or throws.
						CriticalOperationSemaphore.getInstance().lock();
						// On a normal return run sets no end state: the state leaves RUNNING only
						// through setCompleted, setCompletedInError or setCancelled, so status
						// reports running until one of them is called.
						dsOperation.run(persistor.getDatastoreIF().getConnectionProvider(), progressTracker);
					}
					finally
					{
						CriticalOperationSemaphore.getInstance().unlock();
					}
				}
				catch (Exception ex)
				{
					// Both log entries are written even when the operation had already set an end
					// state before throwing; only the state change below depends on the state
					// still being RUNNING.
					AdminLog.logDatastoreOperationFailed(ex.getMessage());
					CoreServiceLog.error("Uncaught datastore operation exception", ex);
					// An operation that threw before setting an end state ends in error.
					if (getOperationState() == State.STATE_RUNNING) setCompletedInError(ex.getMessage(), ex);
				}
			}
		}

		CoreServiceLog.info("Datastore manager shutting down.");

		CoreServiceLog.info("Datastore manager shut down.");
	}

	/**
	 * Callers hold the same monitor and have already refused a running state, so the reset cannot
	 * wipe an operation in progress; it does drop the previous result, cancel flag and end time.
	 */
	private synchronized void startOperation(DatastoreOperationIF dsOperation, Operation operation)
	{
		//Reset status fields and start the op
		resetStatusFields();
		this.dsOperation = dsOperation;
		this.operation = operation;
		// The state is RUNNING before the notify, so the first setter call the operation makes
		// passes the running check.
		state = DatastoreManager.State.STATE_RUNNING;
		synchronized (instance)
		{
			// If run is not waiting yet, its loop finds the filled slot and skips the wait, so no
			// start is lost.
			instance.notify();
		}
	}

	public synchronized void setCompleted() throws IllegalStateException
	{
		// Each end-state setter checks for RUNNING first, so a second completion, or a completion
		// after a cancel, throws instead of overwriting the earlier result.
		if (state != State.STATE_RUNNING)
			throw new IllegalStateException("Cannot set completed when state is something other than running.");
		state = State.STATE_COMPLETE;
		progressMsg = null;
		endStamp = new Date();

		CoreServiceLog.info("Datastore operation completed successfully");
	}

	/**
	 * @param errorMsg the message to set in the error message
	 * @throws IllegalStateException
	 */
	public synchronized void setCompletedInError(String errorMsg) throws IllegalStateException
	{
		// Same as passing no exception, so the stored message is errorMsg, or "<unknown>" when it
		// is null.
		setCompletedInError(errorMsg, null);
	}

	/**
	 * @param errorMsg The message to set in the error message, if null errorMsg will be derived from the exception provided in e
	 * @param e The exception, or null
	 * @throws IllegalStateException
	 */
	public synchronized void setCompletedInError(String errorMsg, Throwable e) throws IllegalStateException
	{
		if (state != State.STATE_RUNNING)
			throw new IllegalStateException("Cannot set completed in error when state is something other than running.", e);
		state = State.STATE_ERROR;
		progressMsg = null;

		// Stored message precedence is explicit text, then the exception's toString, then
		// "<unknown>"; with errorMsg null and an IOException("disk full"), the stored text is
		// "java.io.IOException: disk full".
		if (errorMsg != null)
		{
			this.errorMsg = errorMsg;
		}
		else if (e != null)
		{
			this.errorMsg = e.toString();
		}
		else
		{
			this.errorMsg = "<unknown>";
		}
		
		endStamp = new Date();
					
		// The log entries use the errorMsg argument rather than the stored message, and the admin
		// entry appends the exception's message to it.
		if (null == e) {
			CoreServiceLog.error("Datastore operation failed: " + errorMsg);
			AdminLog.logDatastoreOperationFailed(errorMsg);
		} else {
			CoreServiceLog.error("Datastore operation failed: " + errorMsg, e);
			AdminLog.logDatastoreOperationFailed(errorMsg + e.getMessage());
		}
	}
	
	public synchronized State getOperationState()
	{
		return state;
	}

	public synchronized void setCancelled() throws IllegalStateException
	{
		if (state != State.STATE_RUNNING)
			throw new IllegalStateException("Cannot set cancelled when state is something other than running.");
		// Moves to CANCELLED whatever allowCancellation holds; the end time is cleared, not set,
		// so a cancelled status has no timestamp and getLastCompletedOperationDate returns null.
		state = State.STATE_CANCELLED;
		progressMsg = null;
		errorMsg = null;
		endStamp = null;
				
		CoreServiceLog.info("Datastore operation cancelled");
		AdminLog.logDatastoreOperationCancelled(null);
	}

	public synchronized void disallowCancellation() throws IllegalStateException
	{
		setAllowCancellation(false);
	}

	public synchronized void allowCancellation() throws IllegalStateException
	{
		setAllowCancellation(true);
	}

	public synchronized void setAllowCancellation(boolean allowCancellation) throws IllegalStateException
	{
		// Only valid while running; each start resets the flag to true, so a disallow lasts for
		// the current operation only.
		if (state != State.STATE_RUNNING)
			throw new IllegalStateException("Cannot allow or disallow cancellation when state is something other than running.");
		this.allowCancellation = allowCancellation;
	}

	public synchronized boolean isCancelled()
	{
		// A cancel request made while cancellation is disallowed is kept, and it shows here once
		// cancellation is allowed again.
		return allowCancellation && cancelled;
	}

	/**
	 * Create datastore
	 * 
	 * @throws DatastoreOperationFailedException
	 */
	public synchronized void createDatastore(Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options) throws DatastoreOperationFailedException
	{
	    // Specs are flattened into name/value maps, where a later duplicate name replaces an
	    // earlier one; only value checks run, no key is required for create, and a null spec skips
	    // its checks.
	    Map<String, String> repos = new HashMap<String, String>();
	    if (null != repositorySpec)
	    {
    	    for (Attribute attr : repositorySpec)
            {
    	        repos.put(attr.getName(), attr.getValue());
            }
    	    // Validation runs before the in-progress check, so a requested repository directory
    	    // may be created even when the request is then refused.
    	    verifyRepositorySpec(repos);
	    }
	    
	    Map<String, String> db = new HashMap<String, String>();
        if (null != databaseSpec)
        {
            for (Attribute attr : databaseSpec)
            {
                db.put(attr.getName(), attr.getValue());
            }
            verifyDatabaseSpec(db);
        }
	    
        // The check and the start happen under the same monitor, so two concurrent requests cannot
        // both start.
        if (state == State.STATE_RUNNING) throw new DatastoreOperationFailedException("Another datastore operation is already in progress.");
	    	    
		startOperation(persistor.getDatastoreIF().createDatastoreOperation(persistor, repositorySpec, databaseSpec, options),
				Operation.OPERATION_CREATE);
	}

	/**
	 * Backup datastore
	 * 
	 * @throws DatastoreOperationFailedException
	 */
	public synchronized void backupDatastore(Attribute[] backupSpec, Attribute[] options) throws DatastoreOperationFailedException
	{
		// Backup specs and options go to the operation without validation here.
		if (state == State.STATE_RUNNING) throw new DatastoreOperationFailedException("Another datastore operation is already in progress.");
		startOperation(persistor.getDatastoreIF().backupDatastoreOperation(persistor, backupSpec, options),
				Operation.OPERATION_BACKUP);
	}

	/**
	 * Restore datastore
	 * 
	 * @throws DatastoreOperationFailedException
	 */
	public synchronized void restoreDatastore(Attribute[] backupSpec, Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options)
			throws DatastoreOperationFailedException
	{
		// The backup spec is mandatory and must name the file; repository and database specs may
		// be null or empty, which skips their checks.
		verifySpec(backupSpec, SpecType.backup, backupSpecRequiredForRestore, false);
		verifySpec(repositorySpec, SpecType.repository, repoSpecRequiredForRestore, true);
		verifySpec(databaseSpec, SpecType.database, dbSpecRequiredForRestore, true);

		if (state == State.STATE_RUNNING) throw new DatastoreOperationFailedException("Another datastore operation is already in progress.");

		startOperation(persistor.getDatastoreIF().restoreDatastoreOperation(persistor, backupSpec, repositorySpec, databaseSpec, options),
				Operation.OPERATION_RESTORE);
	}

	/**
	 * Move repository datastore
	 * 
	 * @throws DatastoreOperationFailedException
	 */
	public synchronized void moveRepository(Attribute[] repositorySpec, Attribute[] options) throws DatastoreOperationFailedException
	{
		verifySpec(repositorySpec, SpecType.repository, repoSpecRequiredForMove, true);

		if (state == State.STATE_RUNNING) throw new DatastoreOperationFailedException("Another datastore operation is already in progress.");

		startOperation(persistor.getDatastoreIF().moveRepositoryDatastoreOperation(persistor, repositorySpec, options),
				Operation.OPERATION_MOVE);
	}

	/**
	 * If no request has been made since construction, only the operation key is returned;
	 * otherwise the operation key is followed by the state-dependent details.
	 */
	public synchronized Attribute[] checkDatastoreOperationStatus()
	{
		ArrayList<Attribute> returnArray = new ArrayList<Attribute>();

		switch (operation)
		{
			case OPERATION_NONE:
				returnArray.add(new Attribute(STATUS_KEY_OPERATION, STATUS_VALUE_OPERATION_NONE));
				break;
			case OPERATION_CREATE:
				returnArray.add(new Attribute(STATUS_KEY_OPERATION, STATUS_VALUE_OPERATION_CREATE));
				addStatusDetails(returnArray);
				break;
			case OPERATION_BACKUP:
				returnArray.add(new Attribute(STATUS_KEY_OPERATION, STATUS_VALUE_OPERATION_BACKUP));
				addStatusDetails(returnArray);
				break;
			case OPERATION_RESTORE:
				returnArray.add(new Attribute(STATUS_KEY_OPERATION, STATUS_VALUE_OPERATION_RESTORE));
				addStatusDetails(returnArray);
				break;
			case OPERATION_MOVE:
				returnArray.add(new Attribute(STATUS_KEY_OPERATION, STATUS_VALUE_OPERATION_MOVE));
				addStatusDetails(returnArray);
				break;
		}
		return returnArray.toArray(new Attribute[0]);
	}

	/**
	 * Cancel current running datastore operation; does nothing if no op is running.
	 */
	public synchronized void cancelDatastoreOperation()
	{
		// Only a running operation can be flagged; the next start clears the flag.
		if (state == State.STATE_RUNNING) cancelled = true;
	}

	/**
	 * Called from the constructor and from each start, always under the monitor.
	 */
	private synchronized void resetStatusFields()
	{
		operation = Operation.OPERATION_NONE;
		dsOperation = null;
		state = State.STATE_NONE;
		progressTracker = new ProgressTracker();
		progressMsg = null;
		errorMsg = null;
		endStamp = null;
		cancelled = false;
		allowCancellation = true;
	}

	private synchronized void addStatusDetails(ArrayList<Attribute> list)
	{
		switch (state)
		{
			case STATE_RUNNING:
				list.add(new Attribute(STATUS_KEY_STATE, STATUS_VALUE_STATE_RUNNING));
				// The percentage comes from the current tracker, the same one handed to the
				// running operation.
				list.add(new Attribute(STATUS_KEY_PROGRESSPERCENT, Integer.toString(progressTracker.getPercentComplete())));
				if (true == cancelled)
				{
					// A pending cancel request replaces the progress message in the report, even
					// while cancellation is disallowed.
					list.add(new Attribute(STATUS_KEY_PROGRESSMESSAGE, "Cancelling at user request"));
				}
				else if (progressMsg == null)
				{
					list.add(new Attribute(STATUS_KEY_PROGRESSMESSAGE, ""));
				}
				else
				{
					list.add(new Attribute(STATUS_KEY_PROGRESSMESSAGE, progressMsg));
				}
				break;
			case STATE_COMPLETE:
				list.add(new Attribute(STATUS_KEY_STATE, STATUS_VALUE_STATE_COMPLETE));
				addEndStampDetails(list);
				break;
			// Cancelled reports carry neither a message nor a timestamp.
			case STATE_CANCELLED:
				list.add(new Attribute(STATUS_KEY_STATE, STATUS_VALUE_STATE_CANCELLED));
				break;
			case STATE_ERROR:
				list.add(new Attribute(STATUS_KEY_STATE, STATUS_VALUE_STATE_ERROR));
				if (errorMsg == null)
				{
					list.add(new Attribute(STATUS_KEY_ERRORMESSAGE, ""));
				}
				else
				{
					list.add(new Attribute(STATUS_KEY_ERRORMESSAGE, errorMsg));
				}
				addEndStampDetails(list);
				break;
		}
	}

	private synchronized void addEndStampDetails(ArrayList<Attribute> list)
	{
		if (endStamp != null)
		{
			// Uses a 12-hour clock with an AM/PM marker, so an end time of 14:05:09.007 shows its
			// time part as "02:05:09.007 PM".
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a");
			list.add(new Attribute(STATUS_KEY_TIMESTAMP, sdf.format(endStamp)));
		}
	}

	/**
	 * Shared check for restore and move: a null or empty spec passes only when nullable; otherwise
	 * every required key needs a non-blank value before the type-specific checks run on the
	 * flattened map.
	 */
	private void verifySpec(Attribute[] spec, SpecType type, String[] required, boolean nullable) throws DatastoreOperationFailedException
	{
		if (null == spec || 0 == spec.length)
		{
			if (nullable)
				return;
			else
				throw new DatastoreOperationFailedException("The " + type.toString() + " spec cannot be null.");
		}

		Map<String, String> attributes = new HashMap<String, String>();
		for (Attribute attr : spec)
		{
			attributes.put(attr.getName(), attr.getValue());
		}

		for (String key : required)
		{
			if (!attributes.containsKey(key))
				throw new DatastoreOperationFailedException("The " + type.toString() + " spec does not contain the required " + key + " property.");
			// A value made only of spaces counts as missing, because it is trimmed before the
			// comparison with the empty string.
			if (null == attributes.get(key) || "".equals(attributes.get(key).trim()))
				throw new DatastoreOperationFailedException("The " + type.toString() + " spec does not contain a value for the " + key
						+ " property.");
		}

		switch (type)
		{
			case backup:
				verifyBackupSpec(attributes);
				break;
			case repository:
				verifyRepositorySpec(attributes);
				break;
			case database:
				verifyDatabaseSpec(attributes);
				break;
		}
	}

	/**
	 * Only the location is checked; every other key, including the file name, passes.
	 */
	private void verifyBackupSpec(Map<String, String> attributes) throws DatastoreOperationFailedException
	{
		Set<String> keys = attributes.keySet();
		for (String key : keys)
		{
			String value = attributes.get(key);
			if (BACKUP_SPEC_LOCATION.equals(key))
			{
				// The location must already exist, be readable and be a directory, tested in that
				// order so the first failure names the cause.
				File f = new File(value);
				if (!f.exists())
					throw new DatastoreOperationFailedException(
							f.getAbsolutePath() + " is not a valid value for the property \"" + BACKUP_SPEC_LOCATION + ".\" It does not exist.");
				if (!f.canRead())
					throw new DatastoreOperationFailedException(
							f.getAbsolutePath() + " is not a valid value for the property \"" + BACKUP_SPEC_LOCATION + ".\" It cannot be read from.");
				if (!f.isDirectory())
					throw new DatastoreOperationFailedException("The value " + f.getAbsolutePath() + " for the property \"" + BACKUP_SPEC_LOCATION
							+ "\" is not a directory.");
			}
			else if (BACKUP_SPEC_FILENAME.equals(key))
			{
				//No other validation for now
			}
		}
	}

	private void verifyDatabaseSpec(Map<String, String> attributes) throws DatastoreOperationFailedException
	{
		Set<String> keys = attributes.keySet();
		for (String key : keys)
		{
			String value = attributes.get(key);
			if (DB_SPEC_DRIVER.equals(key))
			{
				// Only these four driver values are accepted; host, port, credentials and any
				// other keys are not inspected.
				if (!(DB_DRIVER_EMBEDDED.equals(value) || DB_DRIVER_MYSQL.equals(value) || DB_DRIVER_POSTGRES.equals(value) || DB_DRIVER_MSSQL
						.equals(value)))
					throw new DatastoreOperationFailedException(value + " is not a valid value for the \"" + DB_SPEC_DRIVER + ".\"");
			}
			else if (DB_SPEC_HOSTPORT.equals(key) || DB_SPEC_USER.equals(key) || DB_SPEC_PASSWORD.equals(key)) 
			{
			    //nothing for now
			}
		}
	}

	private void verifyRepositorySpec(Map<String, String> attributes) throws DatastoreOperationFailedException
	{
		Set<String> keys = attributes.keySet();
		for (String key : keys)
		{
			String value = attributes.get(key);
			if (REPO_SPEC_TYPE.equals(key))
			{
				// Any type other than the vault value is rejected.
				if (!REPO_VAULT_TYPE.equals(value))
					throw new DatastoreOperationFailedException(value + " is not a valid value for the property \"" + REPO_SPEC_TYPE + ".\"");
			}
			else if (REPO_SPEC_DIR.equals(key))
			{
				File f = new File(value);
				// A missing directory is created here together with its parents; if the path
				// exists as a regular file, creation is not tried and one of the later checks
				// rejects it.
				if (!f.exists() && !(f.mkdirs()))
					throw new DatastoreOperationFailedException("Could not create the directory " + f.getAbsolutePath() + " for the property \""
							+ REPO_SPEC_DIR + ".\"");
				if (!f.canRead())
					throw new DatastoreOperationFailedException(
							f.getAbsolutePath() + " is not a valid value for the property \"" + REPO_SPEC_DIR + ".\" It cannot be read from.");
				if (!f.canWrite())
					throw new DatastoreOperationFailedException(
							f.getAbsolutePath() + " is not a valid value for the property \"" + REPO_SPEC_DIR + ".\" It cannot be written.");
				if (!f.isDirectory())
					throw new DatastoreOperationFailedException("The value " + f.getAbsolutePath() + " for the property \"" + REPO_SPEC_DIR
							+ "\" is not a directory.");
			}
		}
	}
	
	/**
	 * Independent of the operation state and the monitor: every repository is attempted even after
	 * a failure, and a single exception at the end lists each one whose empty call returned false.
	 */
	public void emptyRepository() throws DatastoreOperationFailedException
	{
		RepositoryInfo[] repositories = RepositoryFactoryOutlet.getAllRepositories();
		String msg = "Error emptying the following repositories: ";
		boolean success = true;
		
		for (RepositoryInfo r : repositories)
		{
			RepositoryIF repo = RepositoryFactoryOutlet.getRepositoryInstance(r);
			
			if (!repo.empty()) 
			{
				success = false;
				// Each failed name is quoted and followed by a space, so failures on A and B leave
				// the message ending in "\"A\" \"B\" ".
				msg = msg.concat("\"" + r.getDisplayName() + "\" ");
			}
		}
		
		// With no repositories, or with all of them emptied, nothing is thrown.
		if (!success) throw new DatastoreOperationFailedException(msg);
	}

	public ServerState getServerState()
	{
		String currentState = null;
		try
		{
			// Any non-null access state counts as standby; an IOException leaves the value null,
			// which reports started.
			currentState = StateManager.getInstance().getServerAccessState();
		}
		catch (IOException e)
		{
			// ignore error, it will mean state is not standby anyway
		}
		
		return (currentState == null ? ServerState.started : ServerState.standby);
	}
	
	public void setServerState(ServerState state)
	{
		// Asking for the state already reported does nothing, so no log entry or state-manager
		// write happens.
		if (getServerState() == state) return;
		
		switch(state)
		{
		case started:
			AdminLog.logServerStateChange("STARTED");
			// started clears the access state, which getServerState then reads as null; in both
			// cases the last tracked state records the change.
			StateManager.getInstance().setServerAccessState(null);
			StateManager.getInstance().setLastTrackedState(dalveza.esp.state.State.Started.toString());
			break;
		case standby:
			AdminLog.logServerStateChange("STANDBY");
			StateManager.getInstance().setServerAccessState(dalveza.esp.state.State.Standby);
			StateManager.getInstance().setLastTrackedState(dalveza.esp.state.State.Standby.toString());
			break;
		}
	}
	
	/**
	 * Unsynchronized read of the field; it is null before any operation ends, after a cancel, and
	 * from the next start onward.
	 */
	public Date getLastCompletedOperationDate() {
		return endStamp;
	}
}
