package dalveza.esp.exception;

/**
 * A datastore operation could not be started or failed.
 */
public class DatastoreOperationFailedException extends EspException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with no message.
	 */
	public DatastoreOperationFailedException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 */
	public DatastoreOperationFailedException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 */
	public DatastoreOperationFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception with a cause.
	 */
	public DatastoreOperationFailedException(Throwable cause)
	{
		super(cause);
	}
}
