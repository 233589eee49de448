package dalveza.esp.exception;

/**
 * A parameter that a call requires is missing.
 */
public class RequiredParameterNotFoundException extends EspException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with no message.
	 */
	public RequiredParameterNotFoundException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 */
	public RequiredParameterNotFoundException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 */
	public RequiredParameterNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception with a cause.
	 */
	public RequiredParameterNotFoundException(Throwable cause)
	{
		super(cause);
	}
}
