package dalveza.esp.core.identity;

import dalveza.esp.dto.DTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Maps directory objects (OUs, groups, users, excluded users) of an identity service onto one ESP
 * workgroup. A dirty mapping still has to be synchronized.
 */
public class IdentityMapping extends DTO
{
	private static final long serialVersionUID = 1L;

	private String uuid;
	private String identityServiceUuid;
	private String targetGroupGuid;
	private boolean dirty;
	private List<IdentityMappingEntry> entries = new ArrayList<IdentityMappingEntry>();

	/**
	 * Creates an empty mapping.
	 */
	public IdentityMapping()
	{
	}

	/**
	 * Copies the mapping; each entry is copied too and belongs to the copy.
	 */
	public IdentityMapping(IdentityMapping source)
	{
		uuid = source.uuid;
		identityServiceUuid = source.identityServiceUuid;
		targetGroupGuid = source.targetGroupGuid;
		dirty = source.dirty;
		if (null != source.entries)
		{
			for (IdentityMappingEntry entry : source.entries)
			{
				addEntry(new IdentityMappingEntry(entry));
			}
		}
	}

	/**
	 * Returns the uuid of the mapping.
	 */
	public String getUuid()
	{
		return uuid;
	}

	/**
	 * Sets the uuid of the mapping.
	 */
	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	/**
	 * Returns the uuid of the identity service the entries come from.
	 */
	public String getIdentityServiceUuid()
	{
		return identityServiceUuid;
	}

	/**
	 * Sets the uuid of the identity service the entries come from.
	 */
	public void setIdentityServiceUuid(String identityServiceUuid)
	{
		this.identityServiceUuid = identityServiceUuid;
	}

	/**
	 * Returns the GUID of the ESP workgroup the mapping fills.
	 */
	public String getTargetGroupGuid()
	{
		return targetGroupGuid;
	}

	/**
	 * Sets the GUID of the ESP workgroup the mapping fills.
	 */
	public void setTargetGroupGuid(String targetGroupGuid)
	{
		this.targetGroupGuid = targetGroupGuid;
	}

	/**
	 * Returns true when the mapping still has to be synchronized.
	 */
	public boolean isDirty()
	{
		return dirty;
	}

	/**
	 * Sets whether the mapping still has to be synchronized.
	 */
	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	/**
	 * Returns the entries.
	 */
	public List<IdentityMappingEntry> getEntries()
	{
		return entries;
	}

	/**
	 * Replaces the entries; each one then belongs to this mapping.
	 */
	public void setEntries(List<IdentityMappingEntry> entries)
	{
		this.entries = new ArrayList<IdentityMappingEntry>();
		if (null != entries)
		{
			for (IdentityMappingEntry entry : entries)
			{
				addEntry(entry);
			}
		}
	}

	/**
	 * Adds an entry and makes this mapping its owner.
	 */
	public void addEntry(IdentityMappingEntry entry)
	{
		entry.setMapping(this);
		entries.add(entry);
	}

	/**
	 * Removes every entry whose source uuid equals ldapUuid.
	 */
	public void removeEntryByLdapUUID(String ldapUuid)
	{
		Iterator<IdentityMappingEntry> it = entries.iterator();
		while (it.hasNext())
		{
			IdentityMappingEntry entry = it.next();
			if (null != entry.getSourceUUID() && entry.getSourceUUID().equals(ldapUuid))
			{
				it.remove();
			}
		}
	}

	/**
	 * Removes every entry whose source DN equals ldapDN.
	 */
	public void removeEntryByLdapDN(String ldapDN)
	{
		Iterator<IdentityMappingEntry> it = entries.iterator();
		while (it.hasNext())
		{
			IdentityMappingEntry entry = it.next();
			if (null != entry.getSourceDN() && entry.getSourceDN().equals(ldapDN))
			{
				it.remove();
			}
		}
	}
}
