package dalveza.esp.util;

import dalveza.esp.core.db.persistor.CanonicalNamesIF;

/**
 * Hands out the product's implementation of an interface that shared code names by id.
 */
public class ProductImplLookup
{
	/**
	 * The ids of the implementations that can be looked up.
	 */
	public enum ImplObjectID
	{
		CANONICAL_DEF_NAMES
	}

	/**
	 * Returns the implementation for the id.
	 */
	public static Object getInstance(ImplObjectID id)
	{
		switch (id)
		{
			case CANONICAL_DEF_NAMES:
				return new CanonicalNamesIF()
				{
					public String getCanonicalUserDefname()
					{
						return "font.user";
					}
				};
			default:
				throw new IllegalArgumentException("No implementation for " + id);
		}
	}
}
