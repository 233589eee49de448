package dalveza.esp.core.manager;

import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Makes the access controls that a permission attribute stands for, from an XML map of
 * permission elements to the acl elements they hold.
 */
public class AclProducer
{
	private final Map<String, List<Element>> aclsByPermission = new HashMap<String, List<Element>>();

	/**
	 * Reads the permission to ACL map from the given XML stream.
	 */
	public AclProducer(InputStream in)
	{
		Document doc;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Could not read the permission to ACL map", e);
		}
		NodeList permissions = doc.getElementsByTagName("permission");
		for (int i = 0; i < permissions.getLength(); i++)
		{
			Element permission = (Element) permissions.item(i);
			List<Element> acls = aclsByPermission.computeIfAbsent(permission.getAttribute("name"), k -> new ArrayList<Element>());
			NodeList aclNodes = permission.getElementsByTagName("acl");
			for (int j = 0; j < aclNodes.getLength(); j++)
			{
				acls.add((Element) aclNodes.item(j));
			}
		}
	}

	/**
	 * Returns new access controls for the permission named by the attribute, with the permset
	 * GUID as subject and the attribute's value as grant unless the acl element fixes it; empty
	 * for an unknown permission.
	 */
	public Collection<AccessControl> makeACLsForPermission(Attribute permission, String permsetGuid)
	{
		Collection<AccessControl> result = new ArrayList<AccessControl>();
		List<Element> acls = aclsByPermission.get(permission.getName());
		if (acls == null)
		{
			return result;
		}
		boolean grant = Boolean.parseBoolean(permission.getValue());
		for (Element acl : acls)
		{
			AccessControl ac = new AccessControl();
			ac.setSubject(permsetGuid);
			ac.setAction(acl.getAttribute("action"));
			ac.setTargetScope(acl.getAttribute("targetScope"));
			ac.setTargetScopeInt(Integer.valueOf(acl.getAttribute("targetScopeInt")));
			ac.setTargetDefName(acl.getAttribute("targetDefName"));
			ac.setGrant(acl.hasAttribute("grant") ? Boolean.parseBoolean(acl.getAttribute("grant")) : grant);
			result.add(ac);
		}
		return result;
	}
}
