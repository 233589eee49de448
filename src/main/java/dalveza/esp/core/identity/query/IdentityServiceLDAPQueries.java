/*
 * Looks up users, groups, organizational units and untyped entries in an LDAP identity service and
 * turns each JNDI SearchResult into an IdentityServiceQueryResultItem that no longer depends on
 * the connection. Public query methods build a DN or filter and pass it to a private helper, which
 * calls the connection's fetchByDN or search with a fixed attribute list and scope. The helper
 * wraps any exception in an EspException. The public method reads the returned enumeration and
 * converts entries through createResultItemFromJndiSearchResult. Single-object lookups keep only
 * the first match and log a warning if more follow, while collection lookups convert every entry
 * through convertJndiResultsToItems.
 */
package dalveza.esp.core.identity.query;

import dalveza.esp.core.identity.IdentityServiceConnectionIF;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.HexByteString;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Utility class containing functions to perform LDAP queries of the identity service
 * and turn results into IdentityServiceQueryResultItem objects, which are independent
 * of the connection to the identity service. All the query functions are static.
 */
public class IdentityServiceLDAPQueries {
	/**
	 * Message text given to every EspException that the private query helpers raise when the
	 * connection call itself fails.
	 */
	public static final String IDENTITY_SERVICE_QUERY_EXCEPTION_STRING = "IdentityServiceQueryException";
	
	// Static locals
	private static final String USER_OR_GROUP_QUERY = "(|(&(objectClass=person)(!(objectClass=computer)))(objectClass=group))";
	
	// LDAP directory query functions
	public static IdentityServiceQueryResultItem queryForObjectBySourceUid(String sourceUid, String searchBase, IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem result = null;
	
		// The connection decides which directory flavour is in use, and each flavour stores its
		// unique id in a different attribute.
		if (connection.isActiveDirectory()) {
			result = queryADForObjectBySourceUid(sourceUid, searchBase, connection);
		}
		else {
			result = queryODForObjectBySourceUid(sourceUid, searchBase, connection);
		}
	
		return result;
	}
	
	private static IdentityServiceQueryResultItem queryADForObjectBySourceUid(String sourceUid, String searchBase, IdentityServiceConnectionIF connection) throws EspException {
		// Active Directory entries are matched on objectGUID, so sourceUid must already be in the
		// form an LDAP filter accepts for that attribute.
		return queryForLdapUnknownByGloballyUniqueAttribute("objectGUID", sourceUid, searchBase, connection);
	}
	
	private static IdentityServiceQueryResultItem queryODForObjectBySourceUid(String sourceUid, String searchBase, IdentityServiceConnectionIF connection) throws EspException {
		// Other directories are matched on apple-generateduid, searched under the caller's
		// searchBase with the untyped attribute list.
		return queryForLdapUnknownByGloballyUniqueAttribute("apple-generateduid", sourceUid, searchBase, connection);
	}
	
	public static IdentityServiceQueryResultItem queryForLdapGroupByDN(String sourceDN, IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;
	    NamingEnumeration<SearchResult> jndiResults = null;
	    NamingException ne = null;
	    // Each "/" becomes "\/", so "cn=a/b" is passed as "cn=a\/b"; the JNDI name string is then
	    // not split at the slash as a composite-name separator.
	    String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");
	    
	    // Object-scope fetch of the group entry itself, with the group attribute list; it yields
	    // null or an enumeration of at most the named entry.
	    jndiResults = queryForLdapGroup(jndiEscapedDN, connection);
	    
	    if (jndiResults != null) {
	      try {
		      if (jndiResults.hasMoreElements()) {
		        // Only the first entry is converted; if there are no entries, item stays null and
		        // null is returned.
		        item = IdentityServiceLDAPQueries.createResultItemFromJndiSearchResult(jndiResults.next());
		        
		        if (jndiResults.hasMoreElements()) {  // Should only contain a single matching entry.
		          CoreServiceLog.warn("Identity service returned more than one result for DN " + sourceDN);
		        }
		      }
		      jndiResults.close();
	      }
	      catch (NamingException e) {
	        // The NamingException is held and rethrown as an EspException below, so callers only
	        // ever see EspException.
	        ne = e;
	      }
	      
	      if (ne != null) {
	        throw new EspException("Exception scrolling through search results", ne);
	      }
	    }
	    
	    return item;
	}
	
	/**
	 * Builds the filter "(attrName=attrMatch)", for example "(objectGUID=X)", inserting attrMatch
	 * as given, so it must already be valid LDAP filter text.
	 */
	public static IdentityServiceQueryResultItem queryForLdapUnknownByGloballyUniqueAttribute(String attrName, String attrMatch, String searchBase, IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;
	    NamingEnumeration<SearchResult> jndiResults = null;
	    StringBuffer filterBuf = new StringBuffer();
	    NamingException ne = null;
	    
	    filterBuf.append("(");
	    filterBuf.append(attrName);
	    filterBuf.append("=");
	    filterBuf.append(attrMatch);
	    filterBuf.append(")");
	    
	    // Subtree search from the caller's searchBase, returning the attributes for an entry of
	    // unknown type.
	    jndiResults = queryForLdapUnknownWithFilter(filterBuf.toString(), searchBase, connection);
	    
	    if (jndiResults != null) {
	      try {
		      if (jndiResults.hasMoreElements()) {
		        item = IdentityServiceLDAPQueries.createResultItemFromJndiSearchResult(jndiResults.next());
		        
		        if (jndiResults.hasMoreElements()) {  // Should only contain a single matching entry.
		          CoreServiceLog.warn("Identity service returned more than one result for filter " + filterBuf.toString());
		        }
		      }
		      jndiResults.close();
	      }
	      catch (NamingException e) {
	        ne = e;
	      }
	      
	      if (ne != null) {
	        throw new EspException("Error scrolling through search results", ne);
	      }
	    }
	    
	    return item;
	}
	
	/**
	 * Same single-match pattern as the untyped lookup, but the search always starts at the
	 * connection's default search base and asks for the group attributes.
	 */
	public static IdentityServiceQueryResultItem queryForLdapGroupByGloballyUniqueAttribute(String attrName, String attrMatch, IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;
	    NamingEnumeration<SearchResult> jndiResults = null;
	    StringBuffer filterBuf = new StringBuffer();
	    NamingException ne = null;
	    
	    filterBuf.append("(");
	    filterBuf.append(attrName);
	    filterBuf.append("=");
	    filterBuf.append(attrMatch);
	    filterBuf.append(")");
	    
	    jndiResults = queryForLdapGroupWithFilter(filterBuf.toString(), connection);
	    
	    if (jndiResults != null) {
	      try {
		      if (jndiResults.hasMoreElements()) {
		        item = IdentityServiceLDAPQueries.createResultItemFromJndiSearchResult(jndiResults.next());
		        
		        if (jndiResults.hasMoreElements()) {  // Should only contain a single matching entry.
		          CoreServiceLog.warn("Identity service returned more than one result for filter " + filterBuf.toString());
		        }
		      }
		      jndiResults.close();
	      }
	      catch (NamingException e) {
	        ne = e;
	      }
	      
	      if (ne != null) {
	        throw new EspException("Error scrolling through search results", ne);
	      }
	    }
	    
	    return item;
	}
	
	/**
	 * Fetches only the named organizational-unit entry, with the OU attribute list, and returns
	 * its first match or null.
	 */
	public static IdentityServiceQueryResultItem queryForLdapOUByDN(String sourceDN, IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;
		NamingEnumeration<SearchResult> jndiResults = null;
		NamingException ne = null;
		// The DN is escaped here, and the escaped form is what the fetch receives.
		String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");
	    
		jndiResults = queryForLdapOU(jndiEscapedDN, connection);
	    
		if (jndiResults != null) {
			try {
				if (jndiResults.hasMoreElements()) {
					item = IdentityServiceLDAPQueries.createResultItemFromJndiSearchResult(jndiResults.next());
	        
					if (jndiResults.hasMoreElements()) {  // Should only contain a single matching entry.
						CoreServiceLog.warn("Identity service returned more than one result for DN " + sourceDN);
					}
				}
			}
			catch (NamingException e) {
				ne = e;
			}
      
			if (ne != null) {
			throw new EspException("Error scrolling through search results", ne);
			}
		}
	    
		return item;
	}
	
	/**
	 * Returns the user only when the entry's full name equals the unescaped sourceDN exactly; any
	 * other name gives null plus a warning.
	 */
	public static IdentityServiceQueryResultItem queryForLdapUserByDN(String sourceDN, IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;
		NamingEnumeration<SearchResult> jndiResults = null;
		String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");
	    
		// The escaped DN is sent to the directory, but the comparison below uses the caller's
		// original sourceDN.
		jndiResults = queryForLdapUser(jndiEscapedDN, connection);
	    
		if (jndiResults != null) {
			try {
				if (jndiResults.hasMoreElements()) {
		
		          SearchResult jndiResult = jndiResults.next();
		          
		          // Make sure the names match.
		          if (jndiResult != null && (jndiResult.getNameInNamespace().equals(sourceDN))) {
		            item = IdentityServiceLDAPQueries.createResultItemFromJndiSearchResult(jndiResult);
		          }
		          else {
		             CoreServiceLog.warn("Identity service did not return object with requested DN - oject may not exist.");
		          }
		          
		          if (jndiResults.hasMoreElements()) {  // Should only contain a single matching entry.
		            CoreServiceLog.warn("Identity service returned more than one result for DN " + sourceDN);
		          }
		        }
			}
			catch (NamingException e) {
				// Unlike the sibling methods, the NamingException is wrapped and thrown straight
				// from the catch block.
				throw new EspException("Error scrolling through search results", e);
			}
		}
	    
		return item;
	}
	
	/**
	 * Searches the whole default search base with the user attribute list and accepts the first
	 * match only if it has a non-empty full name.
	 */
	public static IdentityServiceQueryResultItem queryForLdapUserByGloballyUniqueAttribute(String attrName, String attrMatch, IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;
	    NamingEnumeration<SearchResult> jndiResults = null;
	    StringBuffer filterBuf = new StringBuffer();
	    
	    filterBuf.append("(");
	    filterBuf.append(attrName);
	    filterBuf.append("=");
	    filterBuf.append(attrMatch);
	    filterBuf.append(")");
	    
	    try {
	    	// The search is made here rather than through a helper, so a failure is wrapped
	    	// without the query-exception message.
	    	jndiResults = connection.search(connection.getDesc().getDefaultSearchBase(), filterBuf.toString(), userRestrictAttrs,
	    			SearchControls.SUBTREE_SCOPE);
	    }
	    catch (Exception searchExc) {
	        throw new EspException(searchExc);
	      }
	    
	    try {
			      if (jndiResults != null && jndiResults.hasMoreElements()) {
			      
			        SearchResult jndiResult = jndiResults.next();
			      
			        // Make sure a name was returned.
			        if (jndiResult != null && (jndiResult.getNameInNamespace().length() > 0)) {
			          item = IdentityServiceLDAPQueries.createResultItemFromJndiSearchResult(jndiResult);
			        }
			        else {
			             CoreServiceLog.warn("Identity service did not return object with requested filter - oject may not exist.");
			        }
			      
			        if (jndiResults.hasMoreElements()) { // Should only contain a single matching entry. 
			          CoreServiceLog.warn("Identity service returned more than one result for filter " + filterBuf.toString());
			        }
			      }
			      // The enumeration may be null when the connection returned nothing, so it is
			      // closed only when present.
			      if (jndiResults != null) jndiResults.close();
	    }
			      
	    catch (NamingException e) {
		    throw new EspException("Error scrolling through search results", e);
	    }
	    
	    return item;
	}

	/**
	 * Lists users and groups below the OU: shallow selects one-level scope (direct children only),
	 * otherwise the whole subtree is searched.
	 */
	public static Collection<IdentityServiceQueryResultItem> queryForOUChildUserOrGroupItems(String ouDN, IdentityServiceConnectionIF connection, boolean shallow) throws EspException {
		NamingEnumeration<SearchResult> childResults = null;
		String jndiEscapedDN = ouDN.replaceAll("/", "\\\\/");
	    
		childResults = queryForOUChildUsersOrGroups(jndiEscapedDN, connection, shallow);
	    
		// Every returned entry is converted, so the collection may be empty but is built from the
		// full enumeration.
		return convertJndiResultsToItems(childResults);
	}

	/**
	 * DN lookup for an entry of unknown type, fetched with the combined user and group attribute
	 * list so that either kind arrives complete.
	 */
	public static IdentityServiceQueryResultItem queryForLdapUnknownByDN(String sourceDN, IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;
	    NamingEnumeration<SearchResult> jndiResults = null;
	    NamingException ne = null;
	    String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");
	    
	    jndiResults = fetchLdapUnknownByDN(jndiEscapedDN, connection);
	    
	    if (jndiResults != null) {
	      try {
	        if (jndiResults.hasMoreElements()) {
	          item = IdentityServiceLDAPQueries.createResultItemFromJndiSearchResult(jndiResults.next());
	        
	          if (jndiResults.hasMoreElements()) {  // Should only contain a single matching entry.
	            CoreServiceLog.warn("Identity service returned more than one result for DN "+ sourceDN);
	          }
	        }
	      }
	      catch (NamingException e) {
	        ne = e;
	      }
	      
	      if (ne != null) {
	        throw new EspException("Error scrolling through search results", ne);
	      }
	    }
	    
	    return item;
	}

	/**
	 * Slash escaping is applied to the whole filter string, so a "/" anywhere in it, including
	 * inside values, gains a preceding backslash.
	 */
	public static Collection<IdentityServiceQueryResultItem> queryForLdapUnknownsBySearchFilter(String searchFilter, String searchBase, IdentityServiceConnectionIF connection) throws EspException {
		Collection<IdentityServiceQueryResultItem> items = null;
		NamingEnumeration<SearchResult> jndiResults = null;
		String jndiEscapedFilter = searchFilter.replaceAll("/", "\\\\/");
	    
		jndiResults = queryForLdapUnknownWithFilter(jndiEscapedFilter, searchBase, connection);
	    
		// If the search returned no enumeration, the method returns null rather than an empty
		// collection.
		if (jndiResults != null) {
			items = convertJndiResultsToItems(jndiResults);
		}
	    
	    return items;
	}
	
	// Conversion functions
	public static IdentityServiceQueryResultItem createResultItemFromJndiSearchResult(SearchResult jndiResult) throws NamingException {
		  // A null search result gives null. Otherwise the item gets the entry's full DN and one
		  // attribute per value: a "member" attribute with three values yields three attributes
		  // all named "member".
		  IdentityServiceQueryResultItem entry = null;
		    
		  if (jndiResult != null) {
		    entry = new IdentityServiceQueryResultItem();
		      
		    entry.setDn(jndiResult.getNameInNamespace());
		    
		    Attributes jndiAttrs = jndiResult.getAttributes();
		    // Only attributes the directory actually returned are visited, so the requested
		    // attribute lists cap what an item can contain.
		    NamingEnumeration<String> jndiAttrIds = jndiAttrs.getIDs();
		    
		    
	    	// Loop through all the attributes in the attribute object.
		    while (jndiAttrIds != null && jndiAttrIds.hasMoreElements()) {
		    	String attrId = jndiAttrIds.next();
		    	Attribute attr = jndiAttrs.get(attrId);
		      
		    	// An ID can map to no attribute or to one with zero values, and neither adds
		    	// anything to the item.
		    	if (attr == null) {
		    		continue;
		    	}
		    	
		    	int numValues = attr.size();
		    	
		    	if (numValues == 0) {
		    		continue;
		    	}
		      
	    	  for (int valueIndex = 0; valueIndex < numValues; valueIndex++) {
	    		  // Every value is first stringified; for objectGUID this text is replaced below.
	    		  String ldapValue = attr.get(valueIndex).toString();

	    		  // objectGUID is binary; store it as an escaped hex string.
	    		  if (attr.getID().equalsIgnoreCase("objectGUID")) {
	    			  // This cast requires the connection to deliver objectGUID as a byte array; a
	    			  // string value would throw ClassCastException.
	    			  byte[] guidBytes = (byte[]) attr.get(valueIndex);
	    			
	    			  HexByteString hexBytes = new HexByteString(guidBytes);
			  
	    			  ldapValue = hexBytes.getEscapedHexString("\\");
	    		  }
	      
	    		  entry.addAttribute(new dalveza.esp.dto.Attribute(attrId, ldapValue));
	    	  }
		    }
		  }
       
		  return entry;
	  }
    
  /**
   * The enumeration must not be null, since hasMoreElements is called on it directly. Null
   * conversions are skipped, and a NamingException part way through discards the items already
   * collected and surfaces as EspException.
   */
  public static Collection<IdentityServiceQueryResultItem> convertJndiResultsToItems(NamingEnumeration<SearchResult> jndiResults) throws EspException {
	  
	  Collection<IdentityServiceQueryResultItem> resultItems =  new ArrayList<IdentityServiceQueryResultItem>();
	  SearchResult jndiResult = null;
	  NamingException ne = null;
	  
	  try {
	      while (jndiResults.hasMoreElements()) {
	        jndiResult = jndiResults.next();
	        
	        IdentityServiceQueryResultItem item = IdentityServiceLDAPQueries.createResultItemFromJndiSearchResult(jndiResult);
	        
	        if (item != null) {
	          resultItems.add(item);
	        }
	        
	      }
	      
	  }
      
	  catch (NamingException e) {
	        ne = e;
	      }
	  
	  if (ne != null) {
		  throw new EspException("Error scrolling through search results", ne);
	  }
      
	  return resultItems;
  }

  // Private methods
	private static final String[] ouRestrictAttrs = new String[] {"distinguishedName", "objectGUID", "apple-generateduid", "name", "cn", "objectClass", "whenChanged", "modifyTimestamp"};
	/**
	 * OBJECT_SCOPE restricts the fetch to the entry named by ouDN, never its children. Any
	 * exception from the connection, checked or not, is wrapped.
	 */
	private static NamingEnumeration<SearchResult> queryForLdapOU(String ouDN, IdentityServiceConnectionIF connection) throws EspException {
		NamingEnumeration<SearchResult> result = null;
		
		try {
			result = connection.fetchByDN(ouDN, ouRestrictAttrs, SearchControls.OBJECT_SCOPE);
		}
		catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}
		
		return result;
	}
	
	/**
	 * Group attributes fetched for DN and filter lookups: membership lists under several attribute
	 * names, plus name, type and change-time fields.
	 */
	private static final String[] groupRestrictAttrs = new String[] {"distinguishedName", "objectGUID", "apple-generateduid", "name", "cn", "objectClass", "groupType", "member", "memberUid", "apple-group-memberguid", "apple-group-nestedgroup", "apple-group-realname", "whenChanged", "modifyTimestamp"};
	private static NamingEnumeration<SearchResult> queryForLdapGroup(String groupDN, IdentityServiceConnectionIF connection) throws EspException {
		NamingEnumeration<SearchResult> result = null;
		
		try {
			// Object-scope fetch, so the result holds at most the group named by groupDN.
			result = connection.fetchByDN(groupDN, groupRestrictAttrs, SearchControls.OBJECT_SCOPE);
		}
		catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}
		
		return result;
	}
	
	private static NamingEnumeration<SearchResult> queryForLdapGroupWithFilter(String filter, IdentityServiceConnectionIF connection) throws EspException {
		NamingEnumeration<SearchResult> result = null;
		
		try {
			// The filter search always starts at the connection's default search base; callers
			// cannot choose another base.
			result = connection.search(connection.getDesc().getDefaultSearchBase(),
					filter,
					groupRestrictAttrs,
					SearchControls.SUBTREE_SCOPE);
		}
		catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}
		
		return result;
	}

	/**
	 * User attributes shared by the DN fetch and by the unique-attribute search, which passes this
	 * array straight to connection.search.
	 */
	private static final String[] userRestrictAttrs = new String[] { "objectGUID", "apple-generateduid", "distinguishedName", "name", "cn", "objectClass", "sAMAccountName", "mail", "memberOf", "userPrincipalName", "apple-user-mailattribute", "authAuthority", "uid", "apple-generateduid", "whenChanged", "userAccountControl", "modifyTimestamp" };
	private static NamingEnumeration<SearchResult> queryForLdapUser(String userDN, IdentityServiceConnectionIF connection) throws EspException {
		NamingEnumeration<SearchResult> result = null;
		
		try {
			// Object-scope fetch of the user entry; queryForLdapUserByDN then checks the returned
			// name against the requested DN.
			result = connection.fetchByDN(userDN, userRestrictAttrs, SearchControls.OBJECT_SCOPE);
		}
		catch (Exception e){
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}
		
		return result;
	}

	/**
	 * Attribute list for entries of unknown type, covering both the user and the group fields; the
	 * DN fetch, the filter search and the OU child search all use it.
	 */
	private static final String[] unknownRestrictAttrs = new String[] { "distinguishedName", "objectGUID", "apple-generateduid", "name", "cn", "objectClass", "groupType", "member", "sAMAccountName", "mail", "memberOf", "userPrincipalName", "memberUid", "apple-group-realname", "apple-user-mailattribute", "authAuthority", "apple-group-memberguid", "apple-group-nestedgroup", "uid", "apple-generateduid", "whenChanged", "userAccountControl", "modifyTimestamp" };
	private static NamingEnumeration<SearchResult> fetchLdapUnknownByDN(String unknownDN, IdentityServiceConnectionIF connection) throws EspException {
		NamingEnumeration<SearchResult> result = null;
		
		try {
			// Object-scope fetch with the untyped attribute list, used when the caller does not
			// know whether the DN names a user, a group or something else.
			result = connection.fetchByDN(unknownDN, unknownRestrictAttrs, SearchControls.OBJECT_SCOPE);
		}
		catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}
		
		return result;
	}
	
	private static NamingEnumeration<SearchResult> queryForLdapUnknownWithFilter(String filter, String searchBase, IdentityServiceConnectionIF connection) throws EspException {
		NamingEnumeration<SearchResult> result = null;
		
		try {
			// Unlike the group and user searches, the base comes from the caller, and the subtree
			// below it is searched.
			result = connection.search(searchBase,
					filter,
					unknownRestrictAttrs,
					SearchControls.SUBTREE_SCOPE);
		}
		catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}
		
		return result;
	}
	
	private static NamingEnumeration<SearchResult> queryForOUChildUsersOrGroups(String ouDN, IdentityServiceConnectionIF connection, boolean shallow) throws EspException {
		NamingEnumeration<SearchResult> result = null;
		
		try {
			// The OU itself is the search base, and the fixed filter matches group entries and
			// person entries that are not computers, so machine accounts stay out of the children.
			result = connection.search(ouDN,
					USER_OR_GROUP_QUERY,
					unknownRestrictAttrs,
					(shallow ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE));
		}
		catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}
		
		return result;
	}
	
}
