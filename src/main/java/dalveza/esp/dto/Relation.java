package dalveza.esp.dto;

/**
 * A named relation from an entity to the entity with the target GUID.
 */
public class Relation extends DTO
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String target;

	/**
	 * Creates an empty Relation.
	 */
	public Relation()
	{
	}

	/**
	 * Creates a relation with a name and a target GUID.
	 */
	public Relation(String name, String target)
	{
		this.name = name;
		this.target = target;
	}

	/**
	 * Returns the relation definition name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the relation definition name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the GUID of the target entity.
	 */
	public String getTarget()
	{
		return target;
	}

	/**
	 * Sets the GUID of the target entity.
	 */
	public void setTarget(String target)
	{
		this.target = target;
	}
}
