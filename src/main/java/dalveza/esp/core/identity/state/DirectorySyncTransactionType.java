package dalveza.esp.core.identity.state;

/**
 * The kinds of work of a directory sync, one per transaction builder, in build order.
 */
public enum DirectorySyncTransactionType
{
	/** Deletes a mapping whose workgroup is gone. */
	DELETE_MAPPING,
	/** Updates, promotes and demotes ESP users from their directory entries. */
	UPDATE_USERS,
	/** Creates ESP users for new directory users. */
	ADD_USERS,
	/** Deletes ESP users whose directory entry is gone. */
	DELETE_USERS,
	/** Renames the workgroup and relates and unrelates its users. */
	UPDATE_GROUP,
	/** Sets the users' roles in the workgroup. */
	UPDATE_ROLES,
	/** Creates or extends the mappings of promoted users' other workgroups. */
	CREATE_MAPPINGS,
	/** Updates the esp.ldap-object entities of changed directory objects. */
	UPDATE_LDAP_OBJECTS,
	/** Deletes the esp.ldap-object entities of missing directory objects. */
	DELETE_LDAP_OBJECTS,
	/** Stores the synchronized mapping. */
	UPDATE_MAPPING
}
