package dalveza.esp.dto;

/**
 * An event reported by a client.
 */
public class Event extends DTO
{
	private static final long serialVersionUID = 1L;

	private String type;
	private long time;
	private String user;
	private String detail;

	/**
	 * Creates an empty Event.
	 */
	public Event()
	{
	}

	/**
	 * Returns the event type.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Sets the event type.
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Returns the event time in milliseconds.
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * Sets the event time in milliseconds.
	 */
	public void setTime(long time)
	{
		this.time = time;
	}

	/**
	 * Returns the user the event concerns.
	 */
	public String getUser()
	{
		return user;
	}

	/**
	 * Sets the user the event concerns.
	 */
	public void setUser(String user)
	{
		this.user = user;
	}

	/**
	 * Returns free text.
	 */
	public String getDetail()
	{
		return detail;
	}

	/**
	 * Sets free text.
	 */
	public void setDetail(String detail)
	{
		this.detail = detail;
	}
}
