package dalveza.esp.db.exception;

/**
 * A query term or match template is not well formed.
 */
public class IllegalQuerySyntaxException extends dalveza.esp.exception.EspException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with no message.
	 */
	public IllegalQuerySyntaxException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 */
	public IllegalQuerySyntaxException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 */
	public IllegalQuerySyntaxException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception with a cause.
	 */
	public IllegalQuerySyntaxException(Throwable cause)
	{
		super(cause);
	}
}
