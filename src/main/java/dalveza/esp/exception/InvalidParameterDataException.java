package dalveza.esp.exception;

/**
 * A parameter holds data the call cannot accept.
 */
public class InvalidParameterDataException extends EspException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with no message.
	 */
	public InvalidParameterDataException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 */
	public InvalidParameterDataException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 */
	public InvalidParameterDataException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception with a cause.
	 */
	public InvalidParameterDataException(Throwable cause)
	{
		super(cause);
	}
}
