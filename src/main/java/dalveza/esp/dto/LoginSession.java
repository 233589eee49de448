package dalveza.esp.dto;

/**
 * A login kept by the server, with the client information given at login.
 */
public class LoginSession extends DTO
{
	private static final long serialVersionUID = 1L;

	private String uuid;
	private String userName;
	private String userGuid;
	private long loginTime;
	private Attribute[] attributes;

	/**
	 * Creates an empty LoginSession.
	 */
	public LoginSession()
	{
	}

	/**
	 * Returns the login uuid.
	 */
	public String getUuid()
	{
		return uuid;
	}

	/**
	 * Sets the login uuid.
	 */
	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	/**
	 * Returns the user short name.
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Sets the user short name.
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * Returns the GUID of the user entity.
	 */
	public String getUserGuid()
	{
		return userGuid;
	}

	/**
	 * Sets the GUID of the user entity.
	 */
	public void setUserGuid(String userGuid)
	{
		this.userGuid = userGuid;
	}

	/**
	 * Returns the login time in milliseconds.
	 */
	public long getLoginTime()
	{
		return loginTime;
	}

	/**
	 * Sets the login time in milliseconds.
	 */
	public void setLoginTime(long loginTime)
	{
		this.loginTime = loginTime;
	}

	/**
	 * Returns the client information.
	 */
	public Attribute[] getAttributes()
	{
		return attributes;
	}

	/**
	 * Sets the client information.
	 */
	public void setAttributes(Attribute[] attributes)
	{
		this.attributes = attributes;
	}
}
