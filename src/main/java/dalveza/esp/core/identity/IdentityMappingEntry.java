package dalveza.esp.core.identity;

import dalveza.esp.dto.DTO;
import dalveza.esp.util.UUID;
import dalveza.esp.util.XmlText;

import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

/**
 * This is a POJO supporting the Identity structures.
 * Code in here should not require a connection to a security manager,
 * and especially should NOT involve EJB calls. 
 */

public class IdentityMappingEntry extends DTO implements Comparable<Object>
  {
  private static final long serialVersionUID = 1L;

  /**
   * Codes stored in sourceType. compareTo sorts SOURCE_TYPE_USER entries ahead of the others, and
   * equals treats a null sourceType like SOURCE_TYPE_UNKNOWN.
   */
  public static final int SOURCE_TYPE_UNKNOWN = 0;
  public static final int SOURCE_TYPE_OU = 1;
  public static final int SOURCE_TYPE_GROUP = 2;
  public static final int SOURCE_TYPE_USER = 3;
  public static final int SOURCE_TYPE_USER_EXCLUSION = 4;
  public static final int SOURCE_TYPE_SAME_NAMED_GROUP = 5;

  String sourceDN;
  String sourceUUID;
  Integer sourceType = SOURCE_TYPE_UNKNOWN;
  String roleOverrideGuid;
  /**
   * Position within the mapping. Among non-user entries, lower values sort first. equals ignores
   * it.
   */
  Integer mappingOrder = 0;

  /**
   * Back-reference to the owning mapping. The copy constructor does not copy it, and it is left
   * out of XML binding.
   */
  private IdentityMapping mapping;

  // Default ctor
  public IdentityMappingEntry()
    {
    }

  @Override
  public String toString()
    {
    return toXML(0);
    }

  /**
   * With numTabs 1, "<entry" and "/>" get one tab and each attribute line gets two. sourceUUID and
   * roleOverrideGuid are written only when non-null, while an unset sourceDN or sourceType prints
   * as null. The sourceDN is XML-escaped.
   */
  public String toXML(int numTabs)
    {
    String tabString = "";
    for (int n = 0; n < numTabs; n++)
    	{
    	tabString += "\t";
    	}
    
    StringBuffer buf = new StringBuffer();
    
    buf.append(tabString);
    buf.append("<entry\n");
    buf.append(tabString);
    buf.append("\tsourceDN=\"" + XmlText.escape(sourceDN) + "\"\n");
    buf.append(tabString);
    buf.append("\tsourceType=\"" + sourceType + "\"\n");
    
    if (null != sourceUUID)
      {
      buf.append(tabString);
      buf.append("\tsourceUUID=\"" + sourceUUID + "\"\n");
      }
    
    if (roleOverrideGuid != null)
      {
      buf.append(tabString);
      buf.append("\troleOverrideGuid=\"" + roleOverrideGuid + "\"\n");
      }
    buf.append(tabString);
    buf.append("/>\n");
    
    return buf.toString();
    }

  /**
   * Copies the value fields only, so the copy starts with no owning mapping.
   */
  public IdentityMappingEntry(IdentityMappingEntry source)
    {
    sourceDN = source.sourceDN;
    sourceUUID = source.sourceUUID;
    sourceType = source.sourceType;
    roleOverrideGuid = source.roleOverrideGuid;
    mappingOrder = source.mappingOrder;
    }

  public String getSourceDN()
    {
    return sourceDN;
    }

  public void setSourceDN(String sourceDN)
    {
    this.sourceDN = sourceDN;
    }

  public String getSourceUUID()
    {
    return sourceUUID;
    }

  public void setSourceUUID(String sourceUUID)
    {
    this.sourceUUID = sourceUUID;
    }

  public Integer getSourceType()
    {
    return sourceType;
    }

  public void setSourceType(Integer sourceType)
    {
    this.sourceType = sourceType;
    }

  public Integer getMappingOrder()
    {
    return mappingOrder;
    }

  public void setMappingOrder(Integer mappingOrder)
    {
    this.mappingOrder = mappingOrder;
    }

  public String getRoleOverrideGuid()
    {
    return roleOverrideGuid;
    }

  public void setRoleOverrideGuid(String roleOverrideGuid)
    {
    // The GUID is validated before trimming and stored in trimmed form. Passing null clears the
    // override.
    if (roleOverrideGuid != null)
      {
      if (!UUID.isValidUUID(roleOverrideGuid))
        throw new IllegalArgumentException("Illegal role-override GUID.");
      this.roleOverrideGuid = roleOverrideGuid.trim();
      }
    else
      this.roleOverrideGuid = roleOverrideGuid;
    }

  @XmlTransient
  public IdentityMapping getMapping()
    {
    return mapping;
    }

  public void setMapping(IdentityMapping mapping)
    {
    this.mapping = mapping;
    }

  @Override
  public boolean equals(Object obj)
    {
    // Routes to the typed overload. A null argument or an object of another type yields false.
    return obj instanceof IdentityMappingEntry && equals((IdentityMappingEntry)obj);
    }

  public boolean equals(IdentityMappingEntry other)
    {
    // mappingOrder and mapping take no part in equality.
    boolean match = true;

    // Comparing the entries by sourceDN AND sourceUUID AND 
    // sourceType AND roleOverrideGuid (each of which can be null)

    if (match == true)
      {
      if (other == null)
        {
        match = false;
        }
      else
        {

        // For each field, null on either side also matches an empty string (or SOURCE_TYPE_UNKNOWN)
        // on the other side. Other values need an equal value. The first mismatch returns at once.
        if (sourceDN == null)
          {
          if (other.getSourceDN() != null && other.getSourceDN().length() != 0)
            { 
            match = false;
            return match;
            }
          }
        else
          {
          match = (other.getSourceDN() != null ? sourceDN.equals(other.getSourceDN()) : sourceDN.length() == 0);
          if (match == false)
            { 
            return match;
            }
          }
        if (sourceUUID == null)
          {
          if (other.getSourceUUID() != null && other.getSourceUUID().length() != 0)
            { 
            match = false;
            return match;
            }
          }
        else
          {
          match = (other.getSourceUUID() != null ? sourceUUID.equals(other.getSourceUUID()) : sourceUUID.length() == 0);
          if (match == false)
            { 
            return match;
            }
          }
        if (sourceType == null)
          {
          if (other.getSourceType() != null && other.getSourceType().intValue() != SOURCE_TYPE_UNKNOWN)
            { 
            match = false;
            return match;
            }
          }
        else
          {
          match = (other.getSourceType() != null ? sourceType.equals(other.getSourceType()) : sourceType.intValue() == SOURCE_TYPE_UNKNOWN);
          if (match == false)
            { 
            return match;
            }
          }
        if (roleOverrideGuid == null)
          {
          if (other.getRoleOverrideGuid() != null && other.getRoleOverrideGuid().length() != 0)
            { 
            //if role override guids both null, will return true, else will return false
            match = false; 
            }
          }
        else
          {
          match = (other.getRoleOverrideGuid() != null ? roleOverrideGuid.equals(other.getRoleOverrideGuid()) : roleOverrideGuid.length() == 0);
          }
        }
      }
    return match;
    }

  /**
   * compareTo - a route for sorting IdentityMappingEntry's. User entries
   * sort first, then entries are ordered by mapping order, then by source DN.
   * 
   * @param o
   *          - IdentityMappingEntry to be compared with
   * @return an integer < 0; 0; or an integer > 0 according to order
   */
  @Override
  public int compareTo(Object o)
    {
    // Entries that are equal under equals compare as 0. Otherwise a USER entry comes first, then
    // the lower mappingOrder, then sourceDN in lexicographic order. For example, a USER entry with
    // order 5 sorts before a GROUP entry with order 0.
    IdentityMappingEntry other = (IdentityMappingEntry)o;

    int comparison = 0;

    if (!equals(other))
      {
      if (!Objects.equals(sourceType, other.getSourceType()))
        {
        if (sourceType != null && sourceType.intValue() == SOURCE_TYPE_USER)
          {
          comparison = -1;
          return comparison;
          }
        if (other.getSourceType() != null && other.getSourceType().intValue() == SOURCE_TYPE_USER)
          {
          comparison = 1;
          return comparison;
          }
        }

      if (mappingOrder != null && !mappingOrder.equals(other.getMappingOrder()))
        {
        if (mappingOrder < other.getMappingOrder())
          {
          comparison = -1;
          }
        else
          {
          comparison = 1;
          }
        }
      else
        {
        // Reached when the mapping orders match or this order is null. Both sourceDN values must
        // be non-null here.
        comparison = sourceDN.compareTo(other.getSourceDN());
        }

      }
    return comparison;
    }

  }
