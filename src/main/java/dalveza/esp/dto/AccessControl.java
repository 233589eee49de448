package dalveza.esp.dto;

/**
 * A grant or denial of an action to a subject, over a target scope.
 */
public class AccessControl extends DTO
{
	private static final long serialVersionUID = 1L;

	private String guid;
	private String subject;
	private String action;
	private String targetScope;
	private Integer targetScopeInt;
	private String targetDefName;
	private String targetGuid;
	private String targetGrantableAction;
	private boolean grant;

	/**
	 * Creates an empty AccessControl.
	 */
	public AccessControl()
	{
	}

	/**
	 * Returns the GUID.
	 */
	public String getGuid()
	{
		return guid;
	}

	/**
	 * Sets the GUID.
	 */
	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	/**
	 * Returns the GUID of the subject (a permission set).
	 */
	public String getSubject()
	{
		return subject;
	}

	/**
	 * Sets the GUID of the subject (a permission set).
	 */
	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	/**
	 * Returns the action.
	 */
	public String getAction()
	{
		return action;
	}

	/**
	 * Sets the action.
	 */
	public void setAction(String action)
	{
		this.action = action;
	}

	/**
	 * Returns the target scope name.
	 */
	public String getTargetScope()
	{
		return targetScope;
	}

	/**
	 * Sets the target scope name.
	 */
	public void setTargetScope(String targetScope)
	{
		this.targetScope = targetScope;
	}

	/**
	 * Returns the target scope number.
	 */
	public Integer getTargetScopeInt()
	{
		return targetScopeInt;
	}

	/**
	 * Sets the target scope number.
	 */
	public void setTargetScopeInt(Integer targetScopeInt)
	{
		this.targetScopeInt = targetScopeInt;
	}

	/**
	 * Returns the target definition name.
	 */
	public String getTargetDefName()
	{
		return targetDefName;
	}

	/**
	 * Sets the target definition name.
	 */
	public void setTargetDefName(String targetDefName)
	{
		this.targetDefName = targetDefName;
	}

	/**
	 * Returns the target GUID.
	 */
	public String getTargetGuid()
	{
		return targetGuid;
	}

	/**
	 * Sets the target GUID.
	 */
	public void setTargetGuid(String targetGuid)
	{
		this.targetGuid = targetGuid;
	}

	/**
	 * Returns the action the target may grant.
	 */
	public String getTargetGrantableAction()
	{
		return targetGrantableAction;
	}

	/**
	 * Sets the action the target may grant.
	 */
	public void setTargetGrantableAction(String targetGrantableAction)
	{
		this.targetGrantableAction = targetGrantableAction;
	}

	/**
	 * Returns whether the action is granted.
	 */
	public boolean getGrant()
	{
		return grant;
	}

	/**
	 * Sets whether the action is granted.
	 */
	public void setGrant(boolean grant)
	{
		this.grant = grant;
	}
}
