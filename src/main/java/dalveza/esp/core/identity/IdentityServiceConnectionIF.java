package dalveza.esp.core.identity;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

/**
 * What the LDAP queries and the directory sync state use of a connection to an identity service.
 */
public interface IdentityServiceConnectionIF
{
	/**
	 * Returns the description of the connected service.
	 */
	IdentityServiceDescription getDesc();

	/**
	 * Returns true when the service is an Active Directory server.
	 */
	boolean isActiveDirectory();

	/**
	 * Returns true when the service is an Open Directory server.
	 */
	boolean isOpenDirectory();

	/**
	 * Searches below searchBaseDN with the filter, returning the restrictAttrs (all when null) in
	 * the SearchControls scope; null when the search fails on its size limit or on the name.
	 */
	NamingEnumeration<SearchResult> search(String searchBaseDN, String searchFilter, String[] restrictAttrs,
			Integer searchScope) throws Exception;

	/**
	 * Fetches the object at the DN (and below it, as the scope says); null when it does not exist.
	 */
	NamingEnumeration<SearchResult> fetchByDN(String dn, String[] restrictAttrs, Integer searchScope) throws Exception;
}
