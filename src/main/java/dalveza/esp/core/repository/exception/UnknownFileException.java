package dalveza.esp.core.repository.exception;

/**
 * The repository holds no file for a fuid.
 */
public class UnknownFileException extends dalveza.esp.exception.EspException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with no message.
	 */
	public UnknownFileException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 */
	public UnknownFileException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 */
	public UnknownFileException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception with a cause.
	 */
	public UnknownFileException(Throwable cause)
	{
		super(cause);
	}
}
