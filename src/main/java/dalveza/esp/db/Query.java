package dalveza.esp.db;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;

/**
 * The names of the query terms and the return templates built from them.
 */
public class Query
{
	/** The name that stands for every attribute or relation in a return template. */
	public static final String ALL = "*";
	/** Operator: every sub-term matches. */
	public static final String OPERATOR_AND = "query.operator.AND";
	/** Operator: some sub-term matches. */
	public static final String OPERATOR_OR = "query.operator.OR";
	/** Criterion: the attribute defName equals the value ("*" for any value). */
	public static final String CRITERION_ATTRIBUTE_EQUALS = "query.criterion.attribute.equals";
	/** Criterion: the relation defName points at the GUID in the value. */
	public static final String CRITERION_RELATION_SOURCES = "query.criterion.relation.sources";

	/**
	 * Returns a template that asks for every attribute and / or every relation.
	 */
	public static Entity makeReturnTemplate(boolean attributes, boolean relations)
	{
		Entity template = new Entity();
		if (attributes)
		{
			template.addAttribute(new Attribute(ALL, ALL));
		}
		if (relations)
		{
			template.addRelation(new Relation(ALL, ALL));
		}
		return template;
	}
}
