package dalveza.esp.core.manager;

import dalveza.esp.dto.AccessControl;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges the access controls of a user's seven permission-set sources, each a map of permission
 * set GUID to access controls.
 */
public interface AccessControlsCascadeStrategy
{
	/**
	 * Returns the merged access controls without duplicates.
	 */
	List<AccessControl> getCascadedAccessControls(Map<String, Set<AccessControl>> userSpecificAccessControls,
			Map<String, Set<AccessControl>> globalUserRoleAccessControls,
			Map<String, Set<AccessControl>> userInGroupContextAccessControls,
			Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls,
			Map<String, Set<AccessControl>> groupAccessControls,
			Map<String, Set<AccessControl>> groupRoleAccessControls,
			Map<String, Set<AccessControl>> ldapRoleUnionAccessControls);

	/**
	 * Returns the merged access controls in precedence order, duplicates kept.
	 */
	List<AccessControl> getUncascadedAccessControls(Map<String, Set<AccessControl>> userSpecificAccessControls,
			Map<String, Set<AccessControl>> globalUserRoleAccessControls,
			Map<String, Set<AccessControl>> userInGroupContextAccessControls,
			Map<String, Set<AccessControl>> userInGroupContextRoleAccessControls,
			Map<String, Set<AccessControl>> groupAccessControls,
			Map<String, Set<AccessControl>> groupRoleAccessControls,
			Map<String, Set<AccessControl>> ldapRoleUnionAccessControls);
}
