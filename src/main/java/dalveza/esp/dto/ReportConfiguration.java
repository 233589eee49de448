package dalveza.esp.dto;

/**
 * What a report counts: the events of a type within a time range.
 */
public class ReportConfiguration extends DTO
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String eventType;
	private long startTime;
	private long endTime;

	/**
	 * Creates an empty ReportConfiguration.
	 */
	public ReportConfiguration()
	{
	}

	/**
	 * Returns the report name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the report name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the event type, empty for all.
	 */
	public String getEventType()
	{
		return eventType;
	}

	/**
	 * Sets the event type, empty for all.
	 */
	public void setEventType(String eventType)
	{
		this.eventType = eventType;
	}

	/**
	 * Returns the start of the range in milliseconds.
	 */
	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * Sets the start of the range in milliseconds.
	 */
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * Returns the end of the range in milliseconds.
	 */
	public long getEndTime()
	{
		return endTime;
	}

	/**
	 * Sets the end of the range in milliseconds.
	 */
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}
}
