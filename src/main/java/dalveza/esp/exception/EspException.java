package dalveza.esp.exception;

/**
 * The checked exception of every ESP service call.
 */
public class EspException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with no message.
	 */
	public EspException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 */
	public EspException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 */
	public EspException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception with a cause.
	 */
	public EspException(Throwable cause)
	{
		super(cause);
	}
}
