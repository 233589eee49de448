/*
 * Writes entities, relations, the change log, access controls, identity mappings and identity
 * services as plain SQL through Sql. Entity writes first find the stored row through EntityTables,
 * check names against the schema, and change the definition's table and its relation tables. Each
 * then appends one change-log row that carries the resulting version. Boolean values are stored as
 * "T" or "F" by flag and read back by comparing with "T". Generated GUIDs and uuids are upper-case
 * random UUIDs. Identity mapping entries are rewritten whenever their mapping is written and
 * deleted before it.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.core.db.persistor.EntityTables.Row;
import dalveza.esp.core.db.persistor.Schema.EntityDef;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Creates, updates and deletes rows of the entity and identity tables; every change of an entity
 * is appended to the change log.
 */
public class HibernateCrud implements CrudIF
{
	@Override
	public Entity addEntity(Entity entity, Credentials creds) throws EspException
	{
		// Names are checked before anything is written, so an unknown attribute or relation stores
		// nothing. Relations are only checked here; setRelations stores them.
		EntityDef def = EntityTables.def(entity.getEntityDef());
		EntityTables.checkNames(def, entity.getAttributes(), entity.getRelations());
		// A supplied GUID is kept; only a null or empty one is replaced.
		if (entity.getGUID() == null || entity.getGUID().length() == 0)
		{
			entity.setGUID(UUID.randomUUID().toString().toUpperCase());
		}
		entity.setVersion(1);
		List<Object> values = new ArrayList<Object>();
		StringBuffer columns = new StringBuffer("id, guid, version");
		StringBuffer marks = new StringBuffer("?, ?, ?");
		// The numeric id comes from the "id" sequence and links relation rows, while the GUID is
		// the external key. Columns, placeholders and values grow in step: one of each per
		// attribute.
		values.add(Sql.nextValue("id"));
		values.add(entity.getGUID());
		values.add(1);
		if (entity.getAttributes() != null)
		{
			for (Attribute attr : entity.getAttributes())
			{
				columns.append(", ").append(Schema.toSqlName(attr.getName()));
				marks.append(", ?");
				// Boolean attributes become a flag: "true" (any case) gives "T", and any other
				// text, such as "yes", gives "F".
				values.add(toColumnValue(def, attr));
			}
		}
		Sql.update("INSERT INTO " + def.getTableName() + " (" + columns + ") VALUES (" + marks + ")", values.toArray());
		appendChange(entity.getGUID(), def.getName(), "add", 1);
		// The caller's entity is returned, now carrying its GUID and version 1.
		return entity;
	}

	@Override
	public void setRelations(Entity entity, Credentials creds) throws EspException
	{
		// A null array leaves all relations alone. Otherwise, only the names the array mentions
		// are replaced; other names keep their rows.
		if (entity.getRelations() == null)
		{
			return;
		}
		Row row = findRow(entity);
		// Names are collected without duplicates so that each relation table is cleared once,
		// before any insert. Clearing inside the insert loop would drop earlier targets of the
		// same name.
		Set<String> names = new LinkedHashSet<String>();
		for (Relation rel : entity.getRelations())
		{
			names.add(rel.getName());
		}
		for (String name : names)
		{
			Sql.update("DELETE FROM " + row.def.getRelationTableName(name) + " WHERE eid1 = ?", row.id);
		}
		for (Relation rel : entity.getRelations())
		{
			// The target is searched among the kinds of the relation's declared target definition.
			// A missing target throws after the deletes and earlier inserts have been issued.
			Row target = EntityTables.findByGuid(row.def.getRelationTarget(rel.getName()), rel.getTarget());
			if (target == null)
			{
				throw new EspException("The target " + rel.getTarget() + " of relation " + rel.getName() + " does not exist.");
			}
			Sql.update("INSERT INTO " + row.def.getRelationTableName(rel.getName()) + " (eid1, eid2) VALUES (?, ?)", row.id, target.id);
		}
	}

	@Override
	public Attribute updateEntity(Entity entity, Credentials creds) throws EspException
	{
		Row row = findRow(entity);
		EntityTables.checkNames(row.def, entity.getAttributes(), entity.getRelations());
		// Version -1 skips the check. For example, with stored version 3, only 3 or -1 is
		// accepted, and the update then stores 4.
		if (entity.getVersion() != -1 && entity.getVersion() != row.version)
		{
			throw new EspException("The entity " + row.guid + " is at version " + row.version + ", not " + entity.getVersion() + ".");
		}
		int version = row.version + 1;
		List<Object> values = new ArrayList<Object>();
		StringBuffer sets = new StringBuffer("version = ?");
		values.add(version);
		if (entity.getAttributes() != null)
		{
			for (Attribute attr : entity.getAttributes())
			{
				sets.append(", ").append(Schema.toSqlName(attr.getName())).append(" = ?");
				values.add(toColumnValue(row.def, attr));
			}
		}
		// The id goes last because it fills the WHERE placeholder after all the SET placeholders.
		values.add(row.id);
		Sql.update("UPDATE " + row.def.getTableName() + " SET " + sets + " WHERE id = ?", values.toArray());
		// Runs after the row update; setRelations looks the row up again by GUID.
		setRelations(entity, creds);
		appendChange(row.guid, row.def.getName(), "update", version);
		// The GUID is the attribute name and the new version its value, e.g. "4".
		return new Attribute(row.guid, Integer.toString(version));
	}

	@Override
	public List<Attribute> deleteAttributes(Entity entity, Credentials creds) throws EspException
	{
		Row row = findRow(entity);
		EntityTables.checkNames(row.def, entity.getAttributes(), entity.getRelations());
		List<Attribute> removed = new ArrayList<Attribute>();
		if (entity.getAttributes() != null)
		{
			for (Attribute attr : entity.getAttributes())
			{
				// Old values come from the row read at the start, so booleans are reported as
				// "true" or "false". Attributes that are already null are neither reported nor
				// written.
				String old = row.values.get(attr.getName());
				if (old != null)
				{
					removed.add(new Attribute(attr.getName(), old));
					Sql.update("UPDATE " + row.def.getTableName() + " SET " + Schema.toSqlName(attr.getName()) + " = NULL WHERE id = ?", row.id);
				}
			}
		}
		if (entity.getRelations() != null)
		{
			for (Relation rel : entity.getRelations())
			{
				// Each current target is reported as an Attribute named after the relation, with
				// the target GUID as its value. Then all of this entity's rows for that name are
				// deleted.
				for (String target : EntityTables.relationTargets(row, rel.getName()))
				{
					removed.add(new Attribute(rel.getName(), target));
				}
				Sql.update("DELETE FROM " + row.def.getRelationTableName(rel.getName()) + " WHERE eid1 = ?", row.id);
			}
		}
		// The version is incremented and logged even when nothing was removed; the caller's
		// version is not checked here.
		Sql.update("UPDATE " + row.def.getTableName() + " SET version = ? WHERE id = ?", row.version + 1, row.id);
		appendChange(row.guid, row.def.getName(), "update", row.version + 1);
		return removed;
	}

	@Override
	public void deleteEntity(String entityDef, String guid, Credentials creds) throws EspException
	{
		Row row = EntityTables.findByGuid(entityDef, guid);
		if (row == null)
		{
			throw new EspException("No entity with GUID " + guid);
		}
		Sql.update("DELETE FROM " + row.def.getTableName() + " WHERE id = ?", row.id);
		// Any definition may point at the entity, so every relation table is purged of rows with
		// its id as source or target.
		for (EntityDef def : Schema.getInstance().getEntityDefs())
		{
			for (String relation : def.getRelationNames())
			{
				Sql.update("DELETE FROM " + def.getRelationTableName(relation) + " WHERE eid1 = ? OR eid2 = ?", row.id, row.id);
			}
		}
		// The delete is logged with the last stored version, not an incremented one.
		appendChange(row.guid, row.def.getName(), "delete", row.version);
	}

	/**
	 * Used by the update paths; throws rather than returning null when the GUID is not found.
	 */
	private Row findRow(Entity entity) throws EspException
	{
		Row row = EntityTables.findByGuid(entity.getEntityDef(), entity.getGUID());
		if (row == null)
		{
			throw new EspException("No entity with GUID " + entity.getGUID());
		}
		return row;
	}

	private String toColumnValue(EntityDef def, Attribute attr)
	{
		if (attr.getValue() != null && def.isBooleanAttribute(attr.getName()))
		{
			return flag(Boolean.parseBoolean(attr.getValue()));
		}
		return attr.getValue();
	}

	private void appendChange(String guid, String entityDef, String changeType, int version)
	{
		// The "change" sequence orders the log for getChanges and bounds deleteChanges. The time
		// is in wall-clock milliseconds.
		Sql.update("INSERT INTO " + Sql.CHANGE_TABLE + " (change_sequence, guid, entity_def, change_type, version, change_time)"
				+ " VALUES (?, ?, ?, ?, ?, ?)", Sql.nextValue("change"), guid, entityDef, changeType, version, System.currentTimeMillis());
	}

	@Override
	public List<Change> getChanges(long afterSequence)
	{
		List<Change> changes = new ArrayList<Change>();
		// The bound is strict. After reading changes 5 to 9, getChanges(9) starts at 10, while
		// deleteChanges(9) removes 5 to 9 inclusive.
		for (Object result : Sql.list("SELECT change_sequence, guid, entity_def, change_type, version, change_time FROM "
				+ Sql.CHANGE_TABLE + " WHERE change_sequence > ? ORDER BY change_sequence", afterSequence))
		{
			Object[] cols = (Object[]) result;
			Change change = new Change();
			change.setSequence(Sql.toLong(cols[0]));
			change.setGuid(Sql.toStr(cols[1]));
			change.setEntityDef(Sql.toStr(cols[2]));
			change.setChangeType(Sql.toStr(cols[3]));
			change.setVersion((int) Sql.toLong(cols[4]));
			change.setTime(Sql.toLong(cols[5]));
			changes.add(change);
		}
		return changes;
	}

	@Override
	public void deleteChanges(long upToSequence)
	{
		Sql.update("DELETE FROM " + Sql.CHANGE_TABLE + " WHERE change_sequence <= ?", upToSequence);
	}

	@Override
	public void deleteEverything()
	{
		// Only entity, relation, change-log and access-control rows are cleared; identity mappings
		// and services stay.
		for (EntityDef def : Schema.getInstance().getEntityDefs())
		{
			Sql.update("DELETE FROM " + def.getTableName());
			for (String relation : def.getRelationNames())
			{
				Sql.update("DELETE FROM " + def.getRelationTableName(relation));
			}
		}
		Sql.update("DELETE FROM " + Sql.CHANGE_TABLE);
		Sql.update("DELETE FROM " + Sql.ACCESS_CONTROL_TABLE);
	}

	@Override
	public AccessControl[] addAccessControls(AccessControl[] acs, Credentials creds) throws EspException
	{
		for (AccessControl ac : acs)
		{
			// Any GUID the caller set is overwritten. The same objects are returned, carrying
			// their new GUIDs.
			ac.setGuid(UUID.randomUUID().toString().toUpperCase());
			Sql.update("INSERT INTO " + Sql.ACCESS_CONTROL_TABLE + " (subject, action, target_scope, target_scope_int, target_def_name,"
					+ " target_guid, target_grantable_action, grant_flag, guid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", accessControlValues(ac));
		}
		return acs;
	}

	@Override
	public void updateAccessControls(AccessControl[] acs, Credentials creds) throws EspException
	{
		for (AccessControl ac : acs)
		{
			// Rows are matched by GUID, which accessControlValues puts last for the WHERE
			// placeholder. A GUID with no stored row changes nothing.
			Sql.update("UPDATE " + Sql.ACCESS_CONTROL_TABLE + " SET subject = ?, action = ?, target_scope = ?, target_scope_int = ?,"
					+ " target_def_name = ?, target_guid = ?, target_grantable_action = ?, grant_flag = ? WHERE guid = ?",
					accessControlValues(ac));
		}
	}

	private Object[] accessControlValues(AccessControl ac)
	{
		// This order matches the column lists of both the insert and the update, with the GUID
		// last.
		return new Object[] { ac.getSubject(), ac.getAction(), ac.getTargetScope(), ac.getTargetScopeInt(), ac.getTargetDefName(),
				ac.getTargetGuid(), ac.getTargetGrantableAction(), flag(ac.getGrant()), ac.getGuid() };
	}

	@Override
	public void deleteAccessControls(String[] guids, Credentials creds) throws EspException
	{
		for (String guid : guids)
		{
			Sql.update("DELETE FROM " + Sql.ACCESS_CONTROL_TABLE + " WHERE guid = ?", guid);
		}
	}

	@Override
	public List<AccessControl> getAccessControlsForSubject(String subject, Credentials creds) throws EspException
	{
		List<AccessControl> acs = new ArrayList<AccessControl>();
		for (Object result : Sql.list("SELECT guid, subject, action, target_scope, target_scope_int, target_def_name, target_guid,"
				+ " target_grantable_action, grant_flag FROM " + Sql.ACCESS_CONTROL_TABLE + " WHERE subject = ?", subject))
		{
			Object[] cols = (Object[]) result;
			AccessControl ac = new AccessControl();
			ac.setGuid(Sql.toStr(cols[0]));
			ac.setSubject(Sql.toStr(cols[1]));
			ac.setAction(Sql.toStr(cols[2]));
			ac.setTargetScope(Sql.toStr(cols[3]));
			// A null scope integer stays null rather than becoming 0. Grant is true only for a
			// stored "T".
			ac.setTargetScopeInt(cols[4] == null ? null : Integer.valueOf((int) Sql.toLong(cols[4])));
			ac.setTargetDefName(Sql.toStr(cols[5]));
			ac.setTargetGuid(Sql.toStr(cols[6]));
			ac.setTargetGrantableAction(Sql.toStr(cols[7]));
			ac.setGrant("T".equals(Sql.toStr(cols[8])));
			acs.add(ac);
		}
		return acs;
	}

	@Override
	public List<String> getIdentityMappingTargetGroupGuids(Credentials creds) throws EspException
	{
		List<String> guids = new ArrayList<String>();
		for (Object result : Sql.list("SELECT target_group_guid FROM " + Sql.IDENTITY_MAPPING_TABLE))
		{
			guids.add(Sql.toStr(result));
		}
		return guids;
	}

	@Override
	public IdentityMapping[] createIdentityMappings(IdentityMapping[] mappings, Credentials creds) throws EspException
	{
		for (IdentityMapping mapping : mappings)
		{
			// Only a null or empty uuid is generated; supplied uuids are stored as given.
			if (mapping.getUuid() == null || mapping.getUuid().length() == 0)
			{
				mapping.setUuid(UUID.randomUUID().toString().toUpperCase());
			}
			Sql.update("INSERT INTO " + Sql.IDENTITY_MAPPING_TABLE + " (uuid, identity_service_uuid, target_group_guid, dirty) VALUES (?, ?, ?, ?)",
					mapping.getUuid(), mapping.getIdentityServiceUuid(), mapping.getTargetGroupGuid(), flag(mapping.isDirty()));
			insertEntries(mapping);
		}
		return mappings;
	}

	@Override
	public void updateIdentityMapping(IdentityMapping mapping, Credentials creds) throws EspException
	{
		Sql.update("UPDATE " + Sql.IDENTITY_MAPPING_TABLE + " SET identity_service_uuid = ?, target_group_guid = ?, dirty = ? WHERE uuid = ?",
				mapping.getIdentityServiceUuid(), mapping.getTargetGroupGuid(), flag(mapping.isDirty()), mapping.getUuid());
		// Entries are replaced as a whole: every entry row of the uuid is deleted and the current
		// entries are inserted, so dropped entries disappear.
		Sql.update("DELETE FROM " + Sql.IDENTITY_ENTRY_TABLE + " WHERE mapping_uuid = ?", mapping.getUuid());
		insertEntries(mapping);
	}

	@Override
	public void deleteIdentityMappings(String[] mappingUuids, Credentials creds) throws EspException
	{
		for (String uuid : mappingUuids)
		{
			// Entry rows go first so that none is left pointing at a deleted mapping.
			Sql.update("DELETE FROM " + Sql.IDENTITY_ENTRY_TABLE + " WHERE mapping_uuid = ?", uuid);
			Sql.update("DELETE FROM " + Sql.IDENTITY_MAPPING_TABLE + " WHERE uuid = ?", uuid);
		}
	}

	@Override
	public IdentityMapping getIdentityMapping(String mappingUuid, Credentials creds) throws EspException
	{
		IdentityMapping[] mappings = readMappings("uuid", mappingUuid);
		return mappings.length == 0 ? null : mappings[0];
	}

	@Override
	public IdentityMapping[] getIdentityMappingsForService(String serviceUuid, Credentials creds) throws EspException
	{
		return readMappings("identity_service_uuid", serviceUuid);
	}

	@Override
	public IdentityMapping[] getDirtyIdentityMappings(Credentials creds) throws EspException
	{
		// Dirty mappings are found by the stored flag "T".
		return readMappings("dirty", flag(true));
	}

	@Override
	public void createIdentityService(IdentityServiceDescription service, Credentials creds) throws EspException
	{
		if (service.getUuid() == null || service.getUuid().length() == 0)
		{
			service.setUuid(UUID.randomUUID().toString().toUpperCase());
		}
		Sql.update("INSERT INTO " + Sql.IDENTITY_SERVICE_TABLE + " (name, service_type, ldap_url, use_ldaps, login_dn, credential,"
				+ " kerberos_realm, default_search_base, delete_missing_users, uuid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", serviceValues(service));
	}

	@Override
	public void updateIdentityService(IdentityServiceDescription service, Credentials creds) throws EspException
	{
		Sql.update("UPDATE " + Sql.IDENTITY_SERVICE_TABLE + " SET name = ?, service_type = ?, ldap_url = ?, use_ldaps = ?, login_dn = ?,"
				+ " credential = ?, kerberos_realm = ?, default_search_base = ?, delete_missing_users = ? WHERE uuid = ?", serviceValues(service));
	}

	@Override
	public void deleteIdentityService(String serviceUuid, Credentials creds) throws EspException
	{
		// Deletes child rows before parents: the entries of the service's mappings, then the
		// mappings, then the service.
		Sql.update("DELETE FROM " + Sql.IDENTITY_ENTRY_TABLE + " WHERE mapping_uuid IN (SELECT uuid FROM " + Sql.IDENTITY_MAPPING_TABLE
				+ " WHERE identity_service_uuid = ?)", serviceUuid);
		Sql.update("DELETE FROM " + Sql.IDENTITY_MAPPING_TABLE + " WHERE identity_service_uuid = ?", serviceUuid);
		Sql.update("DELETE FROM " + Sql.IDENTITY_SERVICE_TABLE + " WHERE uuid = ?", serviceUuid);
	}

	@Override
	public IdentityServiceDescription getIdentityService(String serviceUuid, Credentials creds) throws EspException
	{
		IdentityServiceDescription[] services = readServices(" WHERE uuid = ?", serviceUuid);
		return services.length == 0 ? null : services[0];
	}

	@Override
	public IdentityServiceDescription[] getIdentityServices(Credentials creds) throws EspException
	{
		return readServices("");
	}

	private static String flag(boolean value)
	{
		return value ? "T" : "F";
	}

	private void insertEntries(IdentityMapping mapping)
	{
		// A null entry list would throw here. Each entry keeps its mappingOrder, which
		// readMappings sorts by.
		for (IdentityMappingEntry entry : mapping.getEntries())
		{
			Sql.update("INSERT INTO " + Sql.IDENTITY_ENTRY_TABLE + " (mapping_uuid, source_dn, source_uuid, source_type, role_override_guid,"
					+ " mapping_order) VALUES (?, ?, ?, ?, ?, ?)", mapping.getUuid(), entry.getSourceDN(), entry.getSourceUUID(),
					entry.getSourceType(), entry.getRoleOverrideGuid(), entry.getMappingOrder());
		}
	}

	// the mappings whose column (a fixed name) has the value, with their entries
	private IdentityMapping[] readMappings(String column, String value)
	{
		List<IdentityMapping> mappings = new ArrayList<IdentityMapping>();
		for (Object result : Sql.list("SELECT uuid, identity_service_uuid, target_group_guid, dirty FROM " + Sql.IDENTITY_MAPPING_TABLE
				+ " WHERE " + column + " = ?", value))
		{
			Object[] row = (Object[]) result;
			IdentityMapping mapping = new IdentityMapping();
			mapping.setUuid(Sql.toStr(row[0]));
			mapping.setIdentityServiceUuid(Sql.toStr(row[1]));
			mapping.setTargetGroupGuid(Sql.toStr(row[2]));
			// The raw column is compared with "T", so any other stored value, null included, reads
			// as false.
			mapping.setDirty(flag(true).equals(row[3]));
			for (Object entryResult : Sql.list("SELECT source_dn, source_uuid, source_type, role_override_guid, mapping_order FROM "
					+ Sql.IDENTITY_ENTRY_TABLE + " WHERE mapping_uuid = ? ORDER BY mapping_order", mapping.getUuid()))
			{
				Object[] entryRow = (Object[]) entryResult;
				IdentityMappingEntry entry = new IdentityMappingEntry();
				entry.setSourceDN(Sql.toStr(entryRow[0]));
				entry.setSourceUUID(Sql.toStr(entryRow[1]));
				// Nullable numeric columns stay null instead of defaulting to 0.
				entry.setSourceType(entryRow[2] == null ? null : (int) Sql.toLong(entryRow[2]));
				entry.setRoleOverrideGuid(Sql.toStr(entryRow[3]));
				entry.setMappingOrder(entryRow[4] == null ? null : (int) Sql.toLong(entryRow[4]));
				mapping.addEntry(entry);
			}
			mappings.add(mapping);
		}
		return mappings.toArray(new IdentityMapping[mappings.size()]);
	}

	// the values of the service columns in the order of the insert and update above, the uuid last
	private Object[] serviceValues(IdentityServiceDescription service)
	{
		return new Object[] { service.getName(), service.getServiceType(), service.getLdapURL(), flag(service.isUseLdaps()),
				service.getLoginDN(), service.getCredential(), service.getKerberosRealm(), service.getDefaultSearchBase(),
				flag(service.isDeleteMissingUsersOnUpdate()), service.getUuid() };
	}

	/**
	 * where is appended as given, so an empty string reads every service; values fill its
	 * placeholders in order.
	 */
	private IdentityServiceDescription[] readServices(String where, Object... values)
	{
		List<IdentityServiceDescription> services = new ArrayList<IdentityServiceDescription>();
		for (Object result : Sql.list("SELECT uuid, name, service_type, ldap_url, use_ldaps, login_dn, credential, kerberos_realm,"
				+ " default_search_base, delete_missing_users FROM " + Sql.IDENTITY_SERVICE_TABLE + where, values))
		{
			Object[] row = (Object[]) result;
			IdentityServiceDescription service = new IdentityServiceDescription();
			service.setUuid(Sql.toStr(row[0]));
			service.setName(Sql.toStr(row[1]));
			service.setServiceType(Sql.toStr(row[2]));
			service.setLdapURL(Sql.toStr(row[3]));
			service.setUseLdaps(flag(true).equals(row[4]));
			service.setLoginDN(Sql.toStr(row[5]));
			service.setCredential(Sql.toStr(row[6]));
			service.setKerberosRealm(Sql.toStr(row[7]));
			service.setDefaultSearchBase(Sql.toStr(row[8]));
			service.setDeleteMissingUsersOnUpdate(flag(true).equals(row[9]));
			services.add(service);
		}
		return services.toArray(new IdentityServiceDescription[services.size()]);
	}
}
