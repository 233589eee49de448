/*
 * Merges access controls from user, role, group and directory sources into one list and removes
 * duplicates, keeping the first copy of each. getCascadedAccessControls calls
 * getUncascadedAccessControls to concatenate the maps' sets in precedence order, then culls the
 * result in place with a six-field comparison. Directory-role controls are used only when their
 * map is non-empty and its first set holds entries. Otherwise the in-group context role controls
 * are added, but only if that map is non-empty.
 */
package dalveza.esp.core.manager;

import dalveza.esp.dto.AccessControl;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * A cascade strategy that only uses LDAP role access controls if the first LDAP set holds any;
 * otherwise the in-group context role access controls are used.
 * @see dalveza.esp.core.manager.DirectoryMultiRoleAccessCtlCascadeStrategy
 */
public class StandardAccessControlsCascadeStrategy implements AccessControlsCascadeStrategy
{
	@Override
	public List<AccessControl> getCascadedAccessControls(Map<String, Set<AccessControl>> userSpecificAccessControls,
			Map<String, Set<AccessControl>> globalUserRoleAccessControls,
			Map<String, Set<AccessControl>> userInGroupContextAccessControls,
			Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls,
			Map<String, Set<AccessControl>> groupAccessControls,
			Map<String, Set<AccessControl>> groupRoleAccessControls,
			Map<String, Set<AccessControl>> ldapRoleUnionAccessControls)
	{
		// The concatenation order fixes which of two matching controls survives: user-specific
		// entries come first and group-role entries come last.
		List<AccessControl> retList = getUncascadedAccessControls(userSpecificAccessControls, globalUserRoleAccessControls,
				userInGroupContextAccessControls, userInGroupContextRoleAccessControls,
				groupAccessControls, groupRoleAccessControls, ldapRoleUnionAccessControls);
		
		// Removal happens in place on the list just returned, so its size can only shrink.
		cullDuplicateAccessControls(retList);
		
		return retList;
	}
	
	@Override
	public List<AccessControl> getUncascadedAccessControls(Map<String, Set<AccessControl>> userSpecificAccessControls,
			Map<String, Set<AccessControl>> globalUserRoleAccessControls,
			Map<String, Set<AccessControl>> userInGroupContextAccessControls,
			Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls,
			Map<String, Set<AccessControl>> groupAccessControls,
			Map<String, Set<AccessControl>> groupRoleAccessControls,
			Map<String, Set<AccessControl>> ldapRoleUnionAccessControls)
	{
		List<AccessControl> retList = new ArrayList<AccessControl>();

		addAccessControlsToListFromMap(retList, userSpecificAccessControls);
		addAccessControlsToListFromMap(retList, globalUserRoleAccessControls);
		addAccessControlsToListFromMap(retList, userInGroupContextAccessControls);
		
		boolean hasLdapRoleACLs = false;
		if(null != ldapRoleUnionAccessControls && ldapRoleUnionAccessControls.size() > 0)
		{
			// peek into the set of the first key to see whether it holds any ACLs
			Set<AccessControl> ldapAclSet = ldapRoleUnionAccessControls.get(ldapRoleUnionAccessControls.keySet().iterator().next());
			// Only the first key's set, in the map's own iteration order, is checked. If that set
			// is null or empty, the whole map is skipped even when later keys hold controls.
			// Example: {k1: {}, k2: {c}} falls back to the in-group context role controls when k1
			// iterates first.
			hasLdapRoleACLs = (null != ldapAclSet && ldapAclSet.size() > 0);
		} 
		if(hasLdapRoleACLs)
		{
			// Every key's set is added here, not just the one that was inspected.
			addAccessControlsToListFromMap(retList, ldapRoleUnionAccessControls);
		} 
		else 
		{
			// no LDAP acls, so use the in-group context role ACLs instead
			if(null != userInGroupContextRoleAccessControls && userInGroupContextRoleAccessControls.size() > 0)
			{
				// Without the size guard an empty map would add nothing anyway; the null check is
				// what keeps a missing map from failing in keySet.
				addAccessControlsToListFromMap(retList, userInGroupContextRoleAccessControls);
			}
		}
		addAccessControlsToListFromMap(retList, groupAccessControls);
		addAccessControlsToListFromMap(retList, groupRoleAccessControls);
		
		return retList;
	}
	
	/**
	 * Needs a non-null map and a non-null set under each key. It is called with no guard for the
	 * user, global role and in-group context maps and for both group maps.
	 */
	private void addAccessControlsToListFromMap(List<AccessControl> list, Map<String, Set<AccessControl>> map)
	{
		Set<String> keySet = map.keySet();
		for (String key : keySet)
		{
			list.addAll(map.get(key));
		}
	}
	
	private void cullDuplicateAccessControls(List<AccessControl> accessControlsList)
	{
		// For each kept entry at x, later matches are removed by the iterator that starts at x +
		// 1, so indexes up to x stay stable while size() shrinks.
		for(int x  = 0; x < accessControlsList.size(); x++)
		{
			AccessControl acSource = accessControlsList.get(x);
			ListIterator<AccessControl> iterTarget = accessControlsList.listIterator(x + 1);
			while(iterTarget.hasNext())
			{
				AccessControl acTarget = iterTarget.next(); 
				if(isDuplicate(acSource, acTarget))
				{
					iterTarget.remove();
				}
			}
		}
	}
		
	/**
	 * The grant flag is not compared. A grant and a deny that agree on the six fields are
	 * duplicates, and the one earlier in precedence order wins.
	 */
	private boolean isDuplicate(AccessControl ac1, AccessControl ac2)
	{
		boolean isDup = false;
		
		if(ac1 == null || ac2 == null)
		{
			throw new IllegalArgumentException("ac1 and ac2 must both be non-null.");
		}
		
		boolean dupTargetScope = isDuplicateField(ac1.getTargetScope(), ac2.getTargetScope());
		boolean dupTargetDefname = isDuplicateField(ac1.getTargetDefName(), ac2.getTargetDefName());
		boolean dupTargetGuid = isDuplicateField(ac1.getTargetGuid(), ac2.getTargetGuid());
		boolean dupTargetGrantableAction = isDuplicateField(ac1.getTargetGrantableAction(), ac2.getTargetGrantableAction());
		boolean dupAction = isDuplicateField(ac1.getAction(), ac2.getAction());
		boolean dupSubject = isDuplicateField(ac1.getSubject(), ac2.getSubject());
		
		isDup = dupTargetScope && dupTargetDefname && dupTargetGuid && dupTargetGrantableAction && dupAction && dupSubject;
		
		return isDup;
	}
	/**
	 * Two nulls match, but a null never matches a non-null string.
	 */
	private boolean isDuplicateField(String f1, String f2)
	{
		// handle null string, if either or both are null
		if(f1 == f2) return true;
		if(f1 == null || f2 == null) return false;
		// compare
		return f1.equals(f2);
	}
}
