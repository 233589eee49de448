package dalveza.esp.core.repository.exception;

/**
 * The repository failed to read or write its storage.
 */
public class InternalRepositoryException extends dalveza.esp.exception.EspException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with no message.
	 */
	public InternalRepositoryException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 */
	public InternalRepositoryException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 */
	public InternalRepositoryException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception with a cause.
	 */
	public InternalRepositoryException(Throwable cause)
	{
		super(cause);
	}
}
