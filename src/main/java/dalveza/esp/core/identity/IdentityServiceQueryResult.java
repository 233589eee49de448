package dalveza.esp.core.identity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The items an identity service query found.
 */
public class IdentityServiceQueryResult
{
	private Collection<IdentityServiceQueryResultItem> items = new ArrayList<IdentityServiceQueryResultItem>();

	/**
	 * Creates a result with no items.
	 */
	public IdentityServiceQueryResult()
	{
	}

	/**
	 * Returns the items.
	 */
	public Collection<IdentityServiceQueryResultItem> getItems()
	{
		return items;
	}

	/**
	 * Sets the items.
	 */
	public void setItems(Collection<IdentityServiceQueryResultItem> items)
	{
		this.items = items;
	}
}
