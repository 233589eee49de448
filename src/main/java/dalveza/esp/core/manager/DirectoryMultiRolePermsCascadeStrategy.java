package dalveza.esp.core.manager;

import dalveza.esp.dto.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Just returns a union (without dups) of all the perms passed in.
 */
public class DirectoryMultiRolePermsCascadeStrategy implements PermsCascadeStrategy
{
    private static final String PERMSET_NAME 		= "esp.permset.name";
    private static final String FALSE 				= "false";
    private static final String TRUE 				= "true";
    private static final String DENY_ALL 			= "deny-all";
    private static final String GRANT_ALL 			= "grant-all";
    private static final String DEFAULT_PERMISSION 	= "esp.permset.default-permission";

	/**
	 * Overlays replace entries by name, so the calls below run from lowest precedence (group role)
	 * to highest (user-specific).
	 */
	@Override
	public List<Attribute> getCascadedPermissions(List<Attribute> userSpecificPerms,
		List<Attribute> globalUserRolePerms,
		List<Attribute> userInGroupContextPerms,
		List<Attribute> userInGroupContextRolePerms,
		List<Attribute> groupPerms,
		List<Attribute> groupRolePerms,
		List<Attribute> directoryRolePerms)
	{
		List<Attribute> retVal = null;
		
		/*
		 * Overlay the lists from lowest to highest precedence. A list carrying
		 * esp.permset.default-permission replaces everything overlaid before it.
		 */
		Map<String, Attribute> permissionsMap = null;			
		// 89 is only an initial capacity and does not limit how many permissions the map can hold.
		permissionsMap = new HashMap<String, Attribute>(89);
		
		overlayPermissions(groupRolePerms, permissionsMap); 
		overlayPermissions(groupPerms, permissionsMap);
		
		// A non-empty directory role list replaces the in-group context role list rather than
		// adding to it. Null and empty are treated the same.
		if(null == directoryRolePerms || directoryRolePerms.size() == 0)
		{
			overlayPermissions(userInGroupContextRolePerms, permissionsMap);
		} 
		else
		{
			overlayPermissions(directoryRolePerms, permissionsMap);
		}
		
		overlayPermissions(userInGroupContextPerms, permissionsMap);
		overlayPermissions(globalUserRolePerms, permissionsMap); 
		overlayPermissions(userSpecificPerms, permissionsMap); 
	
		// The permset name is not a permission, so it is left out of the result.
		if(permissionsMap.containsKey(PERMSET_NAME))
		{
			permissionsMap.remove(PERMSET_NAME);
		}
		
		// The order follows HashMap iteration, so the result has no fixed order.
		retVal = new ArrayList<Attribute>(permissionsMap.size());
		Iterator<Attribute> iter = permissionsMap.values().iterator();
		while(iter.hasNext())
		{
			Attribute attr = iter.next();
			retVal.add(attr);
		}
		

		cullRedundantPermissions(retVal);
		
		return retVal;
	}
	
	/**
	 * Overlay all the permissions in permissionslist onto permissionsMap. This will remove an existing
	 * entry with same key and replace it.
	 * If a grant-all/deny-all cascade default attribute is encountered in the source permission list, all previous
	 * entries are removed. This will allow a 'grant-all' permission of group A to entirely override
	 * group B, the gets processed after group A and is present for another user.
	 * @param permissionsList
	 * @param permissionsMap
	 */
	private void overlayPermissions(List<Attribute> permissionsList, Map<String, Attribute> permissionsMap)
	{
		/*
		 * If permissions list has a 'grant-all' or 'deny-all' cascade default attribute in it, clear the previous
		 * entries.
		 */
		if(permissionsList == null) return;
		for(Attribute attr: permissionsList)
		{
			// Any default-permission entry clears the map, whatever its value. The clear runs
			// before this list's own entries are put, so those entries survive.
			if(attr.getName().equals(DEFAULT_PERMISSION))
			{
				permissionsMap.clear();
				break;
			}
		}
		for(Attribute attr: permissionsList)
		{
			// Within one list, a later entry with the same name overwrites an earlier one.
			permissionsMap.put(attr.getName(), attr);
		}
	}
	
	/**
	 * Cull entries from a list of permissions that are redundant, if the inheritance model set a 'grant-all'
	 * or 'deny-all' flag for the permissions.
	 * @param permissionsList list same as or derived from permissions coming from multiple sources in a cascading
	 * case. If this list defines a value of 'grant-all' or 'deny-all' and the set of permissions contains
	 * values that are redundant with the cascade type, remove them. E.g. if 'grant-all' is in the list,
	 * than all 'true'-valued entries be removed; if 'deny all', all the 'false'-value entries are removed.
	 */
	private void cullRedundantPermissions(List<Attribute> permissionsList)
	{
		boolean grantAll = false;
		boolean denyAll = false;
		
		Iterator<Attribute> iter;
		if(null != permissionsList)
		{
			iter = permissionsList.iterator();
			while(iter.hasNext())
			{
				Attribute attr = iter.next();
				if(attr.getName().equals(DEFAULT_PERMISSION))
				{
					// A value other than grant-all or deny-all leaves the list unchanged. A null
					// value throws NullPointerException.
					if(attr.getValue().equalsIgnoreCase(GRANT_ALL))
					{
						grantAll = true;
					} else if(attr.getValue().equalsIgnoreCase(DENY_ALL))
					{
						denyAll = true;
					}
					break;
				}
			}
		}	
		// Example: grant-all with a=true and b=false drops a and keeps b=false. The default entry
		// itself also stays, because its value is neither "true" nor "false".
		if(grantAll || denyAll)
		{
			// remove ones with value false or true
			for(Iterator<Attribute> removalIter = permissionsList.iterator(); removalIter.hasNext();)
			{							
				Attribute attr = removalIter.next();	
				// The first loop stops at the first match, so at most one flag is set and remove()
				// runs at most once per element.
				if(denyAll && attr.getValue().equalsIgnoreCase(FALSE))
				{
					removalIter.remove();
				}
				if(grantAll && attr.getValue().equalsIgnoreCase(TRUE))
				{
					removalIter.remove();
				}
			}						
		}
	}
}
