package dalveza.esp.dto;

import dalveza.esp.util.XmlText;

/**
 * A named value: an entity attribute, an option or a search criterion.
 */
public class Attribute extends DTO
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	/**
	 * Creates an empty Attribute.
	 */
	public Attribute()
	{
	}

	/**
	 * Creates an attribute with a name and a value.
	 */
	public Attribute(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * Returns the attribute definition name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the attribute definition name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the value.
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Sets the value.
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Returns the attribute as an XML attr element.
	 */
	@Override
	public String toString()
	{
		return "<attr defname=\"" + name + "\">" + XmlText.escape(value) + "</attr>\n";
	}
}
