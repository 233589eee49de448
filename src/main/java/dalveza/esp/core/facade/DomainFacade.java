package dalveza.esp.core.facade;

import dalveza.esp.core.db.persistor.Schema;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.exception.EspException;

import java.util.Collection;

/**
 * The schema's domains.
 */
public class DomainFacade
{
	/**
	 * Returns the named domains, all when none are named.
	 */
	public Collection<Domain> getDomains(String[] names, Credentials creds) throws EspException
	{
		return Schema.getInstance().getDomains(names);
	}
}
