package dalveza.esp.system;

/**
 * A server setting is missing or malformed.
 */
public class ConfigException extends dalveza.esp.exception.EspException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with no message.
	 */
	public ConfigException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 */
	public ConfigException(String message)
	{
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 */
	public ConfigException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates the exception with a cause.
	 */
	public ConfigException(Throwable cause)
	{
		super(cause);
	}
}
