package dalveza.esp.core.manager;

import dalveza.esp.dto.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Does the 'traditional' union-with-overlay merges for permissions coming in from 
 * user, user-group specific, user's group role and group role.
 */
public class StandardPermsCascadeStrategy implements PermsCascadeStrategy
{
    private static final String PERMSET_NAME = "esp.permset.name";
    private static final String FALSE = "false";
    private static final String TRUE = "true";
    private static final String DENY_ALL = "deny-all";
    private static final String GRANT_ALL = "grant-all";
    private static final String DEFAULT_PERMISSION = "esp.permset.default-permission";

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
		/*
		 * Overlay the lists from lowest to highest precedence. A list carrying
		 * esp.permset.default-permission replaces everything overlaid before it.
		 */
		Map<String, Attribute> permissionsMap = new HashMap<String, Attribute>(89);
			
		// copy lists to map, then copy map out to list
		overlayPermissions(groupRolePerms, permissionsMap); 
		overlayPermissions(groupPerms, permissionsMap);
		// Unlike the multi-role strategy, the in-group context role list is always overlaid and
		// directoryRolePerms is not consulted.
		overlayPermissions(userInGroupContextRolePerms, permissionsMap);
		overlayPermissions(userInGroupContextPerms, permissionsMap);
		overlayPermissions(globalUserRolePerms, permissionsMap); 
		overlayPermissions(userSpecificPerms, permissionsMap); 
	
		// The permset name is not a permission, so it is left out of the result.
		if(permissionsMap.containsKey(PERMSET_NAME))
		{
			permissionsMap.remove(PERMSET_NAME);
		}
		
		List<Attribute> retVal = new ArrayList<Attribute>(permissionsMap.size());
		// The order follows HashMap iteration, so the result has no fixed order.
		for(Attribute attr: permissionsMap.values())
		{
			retVal.add(attr);
		}
		
		/*
		 * Look for a 'esp.permset.default-permission' record in the merged list. If it is grant-all or
		 * deny-all, drop the permissions that are redundant with it.
		 */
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
		
		if(null != permissionsList)
		{
			for(Attribute attr: permissionsList)
			{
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
		// Example: deny-all with a=true and b=false drops b and keeps a=true. The default entry
		// itself also stays.
		if(grantAll || denyAll)
		{
			// remove ones with value false or true
			Iterator<Attribute> iter = permissionsList.iterator();
			for(;iter.hasNext();)
			{							
				Attribute attr = iter.next();	
				// The loop above stops at the first match, so at most one flag is set and remove()
				// runs at most once per element.
				if(denyAll && attr.getValue().equalsIgnoreCase(FALSE))
				{
					iter.remove();
				}
				if(grantAll && attr.getValue().equalsIgnoreCase(TRUE))
				{
					iter.remove();
				}
			}						
		}
	}
}
