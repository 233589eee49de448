package dalveza.esp.core.manager;

import dalveza.esp.dto.Attribute;

import java.util.List;

/**
 * Merges the permissions of a user's seven permission-set sources into one list.
 */
public interface PermsCascadeStrategy
{
	/**
	 * Returns the cascaded permissions.
	 */
	List<Attribute> getCascadedPermissions(List<Attribute> userSpecificPerms,
		List<Attribute> globalUserRolePerms,
		List<Attribute> userInGroupContextPerms,
		List<Attribute> userInGroupContextRolePerms,
		List<Attribute> groupPerms,
		List<Attribute> groupRolePerms,
		List<Attribute> directoryRolePerms);
}
