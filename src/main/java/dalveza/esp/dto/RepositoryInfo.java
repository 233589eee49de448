package dalveza.esp.dto;

/**
 * Describes a file repository.
 */
public class RepositoryInfo extends DTO
{
	private static final long serialVersionUID = 1L;

	private String displayName;
	private String type;
	private String directory;

	/**
	 * Creates an empty RepositoryInfo.
	 */
	public RepositoryInfo()
	{
	}

	/**
	 * Returns the name shown to administrators.
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Sets the name shown to administrators.
	 */
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	/**
	 * Returns the repository type.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Sets the repository type.
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Returns the root directory.
	 */
	public String getDirectory()
	{
		return directory;
	}

	/**
	 * Sets the root directory.
	 */
	public void setDirectory(String directory)
	{
		this.directory = directory;
	}
}
