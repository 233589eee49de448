package dalveza.esp.exception;

/**
 * A value that must be a UUID is not one, or names nothing.
 */
public class InvalidUuidException extends EspException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with no message.
	 */
	public InvalidUuidException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 */
	public InvalidUuidException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 */
	public InvalidUuidException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception with a cause.
	 */
	public InvalidUuidException(Throwable cause)
	{
		super(cause);
	}
}
