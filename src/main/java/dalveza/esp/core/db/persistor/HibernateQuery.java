/*
 * Answers entity queries by scanning rows in memory. Each method takes the rows from
 * EntityTables.rowsOfKind, keeps those that pass a test, and hands them with the return template
 * to EntityTables.toEntities. queryForEntities applies its test recursively through AND/OR terms,
 * while queryByExample requires every attribute and relation of the template to match.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.core.db.persistor.EntityTables.Row;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.List;

/**
 * Query terms and query by example, evaluated over the rows of the queried definition and the
 * definitions that extend it.
 */
public class HibernateQuery implements QueryIF
{
	@Override
	public Entity[] queryForEntities(QueryTerm term, Entity returnTemplate, Attribute[] options, Credentials creds) throws EspException
	{
		List<Row> matches = new ArrayList<Row>();
		for (Row row : EntityTables.rowsOfKind(term.getEntityDef()))
		{
			if (matches(term, row))
			{
				matches.add(row);
			}
		}
		return EntityTables.toEntities(matches, returnTemplate).toArray(new Entity[0]);
	}

	private boolean matches(QueryTerm term, Row row)
	{
		String op = term.getOperator();
		// AND and OR short-circuit: AND returns false at its first non-matching sub-term and OR
		// returns true at its first match; an empty AND is true and an empty OR is false.
		if (Query.OPERATOR_AND.equals(op) || Query.OPERATOR_OR.equals(op))
		{
			boolean and = Query.OPERATOR_AND.equals(op);
			for (QueryTerm sub : term.getSubTerms())
			{
				if (matches(sub, row) != and)
				{
					return !and;
				}
			}
			return and;
		}
		if (Query.CRITERION_RELATION_SOURCES.equals(op))
		{
			// For a relation criterion, getDefName names the relation; a row whose definition
			// lacks that relation never matches, and otherwise the value must be one of the row's
			// targets.
			return row.def.getRelationTarget(term.getDefName()) != null
					&& EntityTables.relationTargets(row, term.getDefName()).contains(term.getValue());
		}
		// Any other operator compares the attribute named by getDefName with the term's value
		// through EntityTables.matches; the operator itself is not consulted on this path.
		return EntityTables.matches(row.values.get(term.getDefName()), term.getValue());
	}

	@Override
	public Entity[] queryByExample(Entity matchTemplate, Entity returnTemplate, Attribute[] options, Credentials creds)
			throws EspException
	{
		Schema.EntityDef def = EntityTables.def(matchTemplate.getEntityDef());
		// Null attributes or relations count as none, so a bare template matches every row of the
		// definition and its subtypes.
		Attribute[] attrs = matchTemplate.getAttributes() == null ? new Attribute[0] : matchTemplate.getAttributes();
		Relation[] rels = matchTemplate.getRelations() == null ? new Relation[0] : matchTemplate.getRelations();
		EntityTables.checkNames(def, attrs, rels);
		List<Row> matches = new ArrayList<Row>();
		for (Row row : EntityTables.rowsOfKind(def.getName()))
		{
			boolean match = true;
			for (Attribute attr : attrs)
			{
				// &= evaluates every condition even after one has failed.
				match &= EntityTables.matches(row.values.get(attr.getName()), attr.getValue());
			}
			for (Relation rel : rels)
			{
				match &= EntityTables.relationTargets(row, rel.getName()).contains(rel.getTarget());
			}
			if (match)
			{
				matches.add(row);
			}
		}
		return EntityTables.toEntities(matches, returnTemplate).toArray(new Entity[0]);
	}
}
