package dalveza.esp.dto;

/**
 * A query: an operator (query.operator.AND / OR) over sub-terms, or a criterion (query.criterion.attribute.equals, query.criterion.relation.sources) on an entity definition.
 */
public class QueryTerm extends DTO
{
	private static final long serialVersionUID = 1L;

	private String operator;
	private String defName;
	private String entityDef;
	private String value;
	private QueryTerm[] subTerms;

	/**
	 * Creates an empty QueryTerm.
	 */
	public QueryTerm()
	{
	}

	/**
	 * Creates a criterion.
	 */
	public QueryTerm(String operator, String defName, String entityDef, String value)
	{
		this.operator = operator;
		this.defName = defName;
		this.entityDef = entityDef;
		this.value = value;
	}

	/**
	 * Creates an operator over sub-terms.
	 */
	public QueryTerm(String operator, String entityDef, QueryTerm[] subTerms)
	{
		this.operator = operator;
		this.entityDef = entityDef;
		this.subTerms = subTerms;
	}

	/**
	 * Returns the operator or criterion name.
	 */
	public String getOperator()
	{
		return operator;
	}

	/**
	 * Sets the operator or criterion name.
	 */
	public void setOperator(String operator)
	{
		this.operator = operator;
	}

	/**
	 * Returns the attribute or relation definition name of a criterion.
	 */
	public String getDefName()
	{
		return defName;
	}

	/**
	 * Sets the attribute or relation definition name of a criterion.
	 */
	public void setDefName(String defName)
	{
		this.defName = defName;
	}

	/**
	 * Returns the entity definition queried.
	 */
	public String getEntityDef()
	{
		return entityDef;
	}

	/**
	 * Sets the entity definition queried.
	 */
	public void setEntityDef(String entityDef)
	{
		this.entityDef = entityDef;
	}

	/**
	 * Returns the value a criterion matches.
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Sets the value a criterion matches.
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Returns the sub-terms of an operator.
	 */
	public QueryTerm[] getSubTerms()
	{
		return subTerms;
	}

	/**
	 * Sets the sub-terms of an operator.
	 */
	public void setSubTerms(QueryTerm[] subTerms)
	{
		this.subTerms = subTerms;
	}

	/**
	 * Returns the term in a readable form, sub-terms in parentheses.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer("[" + operator + " " + entityDef);
		if (subTerms != null)
		{
			for (QueryTerm term : subTerms)
			{
				buf.append(" (" + term + ")");
			}
		}
		else
		{
			buf.append(" " + defName + "=" + value);
		}
		return buf.append("]").toString();
	}
}
