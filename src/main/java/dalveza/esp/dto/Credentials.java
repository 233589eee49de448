package dalveza.esp.dto;

/**
 * Who makes a call: a user name and password, or the uuid of a live login.
 */
public class Credentials extends DTO
{
	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;
	private String loginUuid;

	/**
	 * Creates an empty Credentials.
	 */
	public Credentials()
	{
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
	 * Returns the password as the client sends it.
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Sets the password as the client sends it.
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Returns the uuid of the login session.
	 */
	public String getLoginUuid()
	{
		return loginUuid;
	}

	/**
	 * Sets the uuid of the login session.
	 */
	public void setLoginUuid(String loginUuid)
	{
		this.loginUuid = loginUuid;
	}
}
