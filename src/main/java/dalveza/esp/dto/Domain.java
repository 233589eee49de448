package dalveza.esp.dto;

/**
 * A domain of the schema with the names of its definitions.
 */
public class Domain extends DTO
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String[] entityDefNames;
	private String[] attributeDefNames;
	private String[] relationDefNames;

	/**
	 * Creates an empty Domain.
	 */
	public Domain()
	{
	}

	/**
	 * Returns the domain name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the domain name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the entity definition names.
	 */
	public String[] getEntityDefNames()
	{
		return entityDefNames;
	}

	/**
	 * Sets the entity definition names.
	 */
	public void setEntityDefNames(String[] entityDefNames)
	{
		this.entityDefNames = entityDefNames;
	}

	/**
	 * Returns the attribute definition names.
	 */
	public String[] getAttributeDefNames()
	{
		return attributeDefNames;
	}

	/**
	 * Sets the attribute definition names.
	 */
	public void setAttributeDefNames(String[] attributeDefNames)
	{
		this.attributeDefNames = attributeDefNames;
	}

	/**
	 * Returns the relation definition names.
	 */
	public String[] getRelationDefNames()
	{
		return relationDefNames;
	}

	/**
	 * Sets the relation definition names.
	 */
	public void setRelationDefNames(String[] relationDefNames)
	{
		this.relationDefNames = relationDefNames;
	}
}
