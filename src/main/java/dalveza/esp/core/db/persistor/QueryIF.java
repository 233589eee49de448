package dalveza.esp.core.db.persistor;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

/**
 * Queries by query term and by example.
 */
public interface QueryIF
{
	/**
	 * Returns the entities that match the query term.
	 */
	Entity[] queryForEntities(QueryTerm term, Entity returnTemplate, Attribute[] options, Credentials creds) throws EspException;

	/**
	 * Returns the entities of the match template's definition whose attributes and relations equal
	 * the template's.
	 */
	Entity[] queryByExample(Entity matchTemplate, Entity returnTemplate, Attribute[] options, Credentials creds)
			throws EspException;
}
