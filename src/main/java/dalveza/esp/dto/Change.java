package dalveza.esp.dto;

/**
 * One entry of the change log.
 */
public class Change extends DTO
{
	private static final long serialVersionUID = 1L;

	private long sequence;
	private String guid;
	private String entityDef;
	private String changeType;
	private int version;
	private long time;

	/**
	 * Creates an empty Change.
	 */
	public Change()
	{
	}

	/**
	 * Returns the sequence number.
	 */
	public long getSequence()
	{
		return sequence;
	}

	/**
	 * Sets the sequence number.
	 */
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	/**
	 * Returns the GUID of the changed entity.
	 */
	public String getGuid()
	{
		return guid;
	}

	/**
	 * Sets the GUID of the changed entity.
	 */
	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	/**
	 * Returns the entity definition name.
	 */
	public String getEntityDef()
	{
		return entityDef;
	}

	/**
	 * Sets the entity definition name.
	 */
	public void setEntityDef(String entityDef)
	{
		this.entityDef = entityDef;
	}

	/**
	 * Returns add, update or delete.
	 */
	public String getChangeType()
	{
		return changeType;
	}

	/**
	 * Sets add, update or delete.
	 */
	public void setChangeType(String changeType)
	{
		this.changeType = changeType;
	}

	/**
	 * Returns the entity version after the change.
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * Sets the entity version after the change.
	 */
	public void setVersion(int version)
	{
		this.version = version;
	}

	/**
	 * Returns the change time in milliseconds.
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * Sets the change time in milliseconds.
	 */
	public void setTime(long time)
	{
		this.time = time;
	}
}
