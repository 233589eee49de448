package dalveza.esp.constraint;

import dalveza.esp.db.Query;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.QueryTerm;

/**
 * Checks that a query term is well formed before it is run.
 */
public class QueryTermValidator
{
	/**
	 * Throws IllegalQuerySyntaxException for a null term, an unknown operator or criterion, a
	 * missing entity definition, an operator without sub-terms or a criterion without its
	 * definition name or value; sub-terms are checked the same way.
	 */
	public static void check(QueryTerm term) throws IllegalQuerySyntaxException
	{
		if (term == null)
		{
			throw new IllegalQuerySyntaxException("The query term is null.");
		}
		if (term.getEntityDef() == null || term.getEntityDef().length() == 0)
		{
			throw new IllegalQuerySyntaxException("The query term " + term + " names no entity definition.");
		}
		String op = term.getOperator();
		if (Query.OPERATOR_AND.equals(op) || Query.OPERATOR_OR.equals(op))
		{
			if (term.getSubTerms() == null || term.getSubTerms().length == 0)
			{
				throw new IllegalQuerySyntaxException("The operator " + op + " has no sub-terms.");
			}
			for (QueryTerm sub : term.getSubTerms())
			{
				check(sub);
			}
		}
		else if (Query.CRITERION_ATTRIBUTE_EQUALS.equals(op) || Query.CRITERION_RELATION_SOURCES.equals(op))
		{
			if (term.getDefName() == null || term.getValue() == null)
			{
				throw new IllegalQuerySyntaxException("The criterion " + op + " needs a definition name and a value.");
			}
		}
		else
		{
			throw new IllegalQuerySyntaxException("Unknown query operator or criterion: " + op);
		}
	}
}
